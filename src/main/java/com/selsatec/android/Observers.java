/*
 * Keeps an ordered list of java.util.Observer instances and pushes one data object to each of them
 * in the order they were added, passing null as the Observable argument.
 */
package com.selsatec.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * 一个观察者管理器。
 *
 */
public class Observers {
    private final static String TAG = Observers.class.getSimpleName();

    private final List<Observer> observers = new ArrayList<Observer>();

    public Observers() {
    }

    /**
     * 增加观察者。
     */
    public void add(Observer o) {
        if (o != null) {
            // Duplicates are kept, so an observer added twice is notified twice; remove drops only
            // one occurrence.
            observers.add(o);
        } else {
            Log.w(TAG, "无效的参数，o=null！");
        }
    }

    /**
     * 删除观察者。
     */
    public void remove(Observer o) {
        if (o != null) {
            observers.remove(o);
        } else {
            Log.w(TAG, "无效的参数，o=null！");
        }
    }

    /**
     * 清空观察者集合。
     */
    public void clear() {
        observers.clear();
    }

    /**
     * 通知所有观察者。
     *
     * @param datas 携带的业务数据
     */
    public void notifyAll(Object datas) {
        // Observers must not add or remove entries from inside update, because this loop iterates
        // the live list directly.
        for (Observer obs : observers) {
            if (obs != null)
                obs.update(null, datas);
        }
    }

    public List<Observer> getObservers() {
        return observers;
    }
}
