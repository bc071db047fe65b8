/*
 * Process-wide registry of ProhibitSpeechChecker objects keyed by an id string, so each group
 * keeps its own send counter and countdown for as long as the registry holds it.
 */
package com.selsatec.chat.logic.chat_group.impl;

import java.util.HashMap;

/**
 * 发言禁言（检查）器容器.
 * <p>
 * 该类的说明见具体的静态成员属性的说明.
 *
 */
public class ProhibitSpeechCheckerProvider
{
	/**
	 * 禁言检查器（ProhibitSpeechChecker）缓存（<b>key</b>=关联标识，可以是<b>群id</b>
	 * 或<b>用户id</b>,用于彼此面的禁言检查器放置在本Map中时互不干扰; <b>value</b>=具体的禁言检查器对象.
	 * <p>
	 * 举例：在本类中，对应的<b>key</b>值被用于标识<b>群id</b>，用于对其中<b>某群</b>进行防暴力发压或其它<b>具名</b>或<b>系统</b>内的禁言操作.
	 */
	private HashMap<String, ProhibitSpeechChecker> checkerList = new HashMap<String, ProhibitSpeechChecker>();
	
	/**
	 * 本类的单例实例.
	 */
	private static ProhibitSpeechCheckerProvider instance = null;
	
	/**
	 * Created lazily on the first call and reused afterwards.
	 */
	public static ProhibitSpeechCheckerProvider getInstance()
	{
		if(instance == null)
			instance = new ProhibitSpeechCheckerProvider();
		return instance;
	}
	
	/**
	 * 取得指定入参群id关联的禁言检查器实例（单例）.
	 *
	 * @param keyCode 关联标识，比如本类中它是群id
	 * @return idKey相关联的禁言检查器实例
	 */
	public ProhibitSpeechChecker getChecker(String keyCode)
	{
		// A miss creates and stores a checker whose log tag is "群" plus the key; later calls with
		// the same key return that same object.
		ProhibitSpeechChecker c = checkerList.get(keyCode);
		if(c == null)
		{
			c = new ProhibitSpeechChecker("群"+keyCode);
			checkerList.put(keyCode, c);
		}
		return c;
	}
	
	/**
	 * 清除所有已方的禁言管理实例.
	 */
	public void clear()
	{
		checkerList.clear();
	}
}
