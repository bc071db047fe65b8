/*
 * Rate-limits sending for one chat: each send calls updateForSend, which counts sends inside a
 * window measured from the window's first send and, on the third, sets prohibit and starts a
 * countdown. DelayedHandler runs the countdown on the Looper of the thread that called
 * updateForSend, reporting the remaining seconds to the Observer once a second. When it runs out,
 * it clears all counters and reports the lift. Observers receive an int array of {type, value},
 * where value is -1 except on remaining-time ticks.
 */
package com.selsatec.chat.logic.chat_group.impl;

import android.os.Handler;

import java.util.Observer;

/**
 * <b>发消息</b>时的禁言检查器.
 * <p>
 * 当在某个时间间隔内（TIME_INTERVAL）发送消息的次数达到限定值（MAX_SEND_COUNT）时，
 * 会自动进入一小段时间的禁言状态，倒计时结束后自动解禁，各阶段通过Observer通知外部。
 */
public class ProhibitSpeechChecker
{
	/**
	 * 当前是否处于禁言进行中的标识.
	 * <p>
	 * 该属性与发送时间戳和发送的累加次数相关.
	 */
	private boolean prohibit = false;
	/**
	 * 发送的最后一条消息的时间戳.
	 */
	private long lastSendTime = DEFAULT_INIT_TIMESTAMP;
	/**
	 * 时间间隔之内的累加发送数.
	 * <p>
	 * 具体为调用<xmp>updateForSend()</xmp>方法的累加次数.
	 */
	private int accumulateCount = 0;
	/**
	 * 保存观察者的引用.
	 */
	private Observer prohibitObserver = null;
	
	/**
	 * 自动解禁倒计在各阶段发送给观察者对象的消息：禁言时.
	 */
	public final static int OBSERVER_NOTIFY_TYPE_PROHIBITNOW = 0;
	/**
	 * 自动解禁倒计在各阶段发送给观察者对象的消息：解禁时.
	 */
	public final static int OBSERVER_NOTIFY_TYPE_UNPROHIBITNOW = 1;
	/**
	 * 自动解禁倒计在各阶段发送给观察者对象的消息：剩余禁言时间（秒）时.
	 */
	public final static int OBSERVER_NOTIFY_TYPE_PROHOBITREMAIN = 2;
	
	/**
	 * Zero marks that no send is recorded, so the next updateForSend opens a new window instead of
	 * measuring against it.
	 */
	private final static int DEFAULT_INIT_TIMESTAMP = 0;
	/**
	 * updateForSend compares the count before incrementing against this value minus one, so the
	 * third send within one window is the one that triggers the prohibition.
	 */
	public final static int MAX_SEND_COUNT = 3;
	
	/**
	 * 发送次数累计达到限定值时自动启动禁言功能的时间间隔（单位：毫秒）。
	 */
	public final static int TIME_INTERVAL = 2 * 3000;
	
	/**
	 * 防暴发自动禁言在时间倒计时中，每次通知剩余时间的时间间隔（单位：毫秒）.
	 */
	public final static int AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND = 1000;
	/**
	 * 自动解禁时间倒计时的循环次数。
	 */
	public final static int AUTO_PROHIBIT_COUNTER_COUNT = 30;
	
	
	private String logTAG = "";
	
	public ProhibitSpeechChecker(String _logTAG)
	{
		logTAG = _logTAG;
	}
	
	public Observer getProhibitObserver()
	{
		return prohibitObserver;
	}
	
	public void setProhibitObserver(Observer prohibitObserver)
	{
		this.prohibitObserver = prohibitObserver;
	}
	
	/**
	 * 新业务产生消息时，请调用本方法，以供检测发送频率是否超过本机设置值，
	 * 如果超过，则自动启动禁言功能.
	 */
	public void updateForSend()
	{
		long current = System.currentTimeMillis();
		System.out.println("["+this.logTAG+"]》》【禁言[检查]程序运行中】标识更新[前]，prohibit="+prohibit+", lastSendTime="+lastSendTime+", currentTimestamp="+current
				+", 时间差："+(current - lastSendTime)+", accumulateCount="+accumulateCount);
		if(this.lastSendTime == DEFAULT_INIT_TIMESTAMP)
		{
			this.lastSendTime = System.currentTimeMillis();
			this.accumulateCount = 1;//默认为第一次
		}
		else
		{
			// The window runs from lastSendTime, which is set only when a window opens and not on
			// every send; a send more than 6000 ms after it starts a new window with a count of 1.
			if(current - this.lastSendTime > ProhibitSpeechChecker.TIME_INTERVAL)
			{
				this.lastSendTime = System.currentTimeMillis();
				this.accumulateCount = 1;//自动重置为1
				this.prohibit = false;
			}
			else
			{
				if(current - this.lastSendTime <= ProhibitSpeechChecker.TIME_INTERVAL)
				{
					// Trace: send 1 at t=0 sets the count to 1, send 2 at t=2000 raises it to 2,
					// and send 3 at t=4000 finds 2 >= 2 and prohibits.
					if(this.accumulateCount >= MAX_SEND_COUNT -1)//达到限定次数则自动禁言
					{
						this.notifyProhibitNow();
						this.prohibit = true;//启动禁言倒计时
						// Countdown: the first tick comes 1000 ms after construction, the counter
						// is reported from 29 down to 0 over 30 ticks, and one more tick calls
						// runOver, so the prohibition lasts about 31 seconds.
						new DelayedHandler()
						{
							@Override
							protected void runOver()
							{
								System.out.println("["+ProhibitSpeechChecker.this.logTAG+"]【禁言自动解禁程序运行中】已经解禁了（交给界面处理之！）....");
								// Resetting lastSendTime to zero makes the next send start a fresh
								// window with a count of 1.
								ProhibitSpeechChecker.this.lastSendTime = ProhibitSpeechChecker.DEFAULT_INIT_TIMESTAMP;
								ProhibitSpeechChecker.this.accumulateCount = 0;
								ProhibitSpeechChecker.this.prohibit = false;
								notifyUnprohibitNow();
							}
						};
					}
					else
					{
						this.accumulateCount ++;
					}
				}
			}
		}
		
		System.out.println("["+this.logTAG+"]》》【禁言[检查]程序运行中】标识更新[后]，prohibit="+prohibit+", lastSendTime="+lastSendTime+", accumulateCount="+accumulateCount);
	}
	
	/**
	 * 禁言检查器的禁言标识.
	 * <p>
	 * 该标识将用于各发消息UI功能模块的运行时状态.
	 *
	 * @return 禁言标识true表示禁言进行中，否则为解禁状态
	 */
	public boolean isProhibit() { return prohibit; }
	
	private void notifyProhibitNow()
	{
		System.out.println("["+this.logTAG+"]【禁言[检查]程序运行中】您已被禁言了，禁言自动启动程序马上启动！");
		if(prohibitObserver != null)
		{
			int[] o = {ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_PROHIBITNOW, -1};
			prohibitObserver.update(null, o);// deal with sth through the notification
		}
	}
	
	private void notifyUnprohibitNow()
	{
		System.out.println("["+this.logTAG+"]【禁言[检查]程序运行中】禁言已经解除了！");
		if(prohibitObserver != null)
		{
			int[] o = {ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_UNPROHIBITNOW, -1};
			prohibitObserver.update(null, o);// deal with sth through the notification
		}
	}
	
	/**
	 * The second array element carries the seconds left instead of -1.
	 */
	protected void notifyProhobitRemain(int remainSec)
	{
		System.out.println("["+this.logTAG+"]【禁言自动解禁程序运行中】当前解禁倒计时："+remainSec);
		if(prohibitObserver != null)
		{
			int[] o = {ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_PROHOBITREMAIN, remainSec};
			prohibitObserver.update(null, o);// deal with sth through the notification
		}
	}
	
	private abstract class DelayedHandler extends Handler
	{
		public DelayedHandler()
		{
			// Posting from the constructor works because the runnable and counter field
			// initializers run before the constructor body.
			this.postDelayed(runnable, AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND);
		}
		
		private int counter = AUTO_PROHIBIT_COUNTER_COUNT;
		private Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if(counter > 0)
				{
					counter -- ;
					notifyProhobitRemain(counter);
					DelayedHandler.this.postDelayed(this, AUTO_PROHIBIT_DELAY_TIME_WITH_MILLISECOND);
				}
				else
				{
					runOver();
				}
			}
		};
		
		public void stop()
		{
			removeCallbacks(runnable);
		}
		
		protected abstract void runOver();
	}


}
