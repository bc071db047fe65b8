/*
 * A list that tells its observers about every change: the data providers keep their friends,
 * groups, alarms and chat messages in it and the screens observe it. Each change with notify on
 * calls Observer.update(this, UpdateDataToObserver) carrying the kind of change and the element
 * concerned; notifyObservers(Object) lets a provider send its own notice.
 */
package com.selsatec.android;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ArrayListObservable<T> extends Observable
{
	private ArrayList<T> dataList = new ArrayList<T>();

	public ArrayListObservable()
	{
	}

	/**
	 * 数据集合本身（修改它不会通知观察者）。
	 */
	public ArrayList<T> getDataList()
	{
		return dataList;
	}

	/**
	 * 替换整个数据集合。
	 */
	public void putDataList(ArrayList<T> newDataList, boolean notifyObserver)
	{
		this.dataList = newDataList != null ? newDataList : new ArrayList<T>();
		if(notifyObserver)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.set, null));
	}

	public T get(int index)
	{
		return dataList.get(index);
	}

	/**
	 * 添加到末尾并通知观察者。
	 */
	public void add(T element)
	{
		dataList.add(element);
		notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.add, element));
	}

	/**
	 * 添加到指定位置并通知观察者。
	 */
	public void add(int index, T element)
	{
		add(index, element, true);
	}

	public void add(int index, T element, boolean notifyObserver)
	{
		dataList.add(index, element);
		if(notifyObserver)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.add, element));
	}

	/**
	 * 删除指定位置的元素。
	 *
	 * @return 被删除的元素，位置无效时返回null
	 */
	public T remove(int index, boolean notifyObserver)
	{
		if(index < 0 || index >= dataList.size())
			return null;
		T removed = dataList.remove(index);
		if(notifyObserver)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.remove, removed));
		return removed;
	}

	public void clear(boolean notifyObserver)
	{
		dataList.clear();
		if(notifyObserver)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.clear, null));
	}

	/**
	 * 移除一个观察者。
	 */
	public void removeObserver(Observer o)
	{
		deleteObserver(o);
	}

	/**
	 * 通知所有观察者（每次调用都会通知，不需要先标记为已改变）。
	 */
	@Override
	public void notifyObservers(Object data)
	{
		setChanged();
		super.notifyObservers(data);
	}

	/**
	 * 数据改变的类型。
	 */
	public enum UpdateTypeToObserver
	{
		/** 添加了元素 */
		add,
		/** 删除了元素 */
		remove,
		/** 清空了集合 */
		clear,
		/** 替换了整个集合 */
		set,
		/** 未指明的改变 */
		unknow
	}

	/**
	 * 通知观察者时携带的数据：改变的类型和相关的元素（可为null）。
	 */
	public static class UpdateDataToObserver<T>
	{
		private final UpdateTypeToObserver updateType;
		private final T extraData;

		public UpdateDataToObserver(UpdateTypeToObserver updateType, T extraData)
		{
			this.updateType = updateType;
			this.extraData = extraData;
		}

		public UpdateTypeToObserver getUpdateType()
		{
			return updateType;
		}

		public T getExtraData()
		{
			return extraData;
		}
	}
}
