/*
 * Looks up resource ids by name through reflection on the app's R class (the gift list names its
 * drawables by string).
 */
package com.selsatec.android;

public class HelloR
{
	private String defaultRClassPath = null;

	/**
	 * @param rClassPackage R类所在的包名，如 "com.selsatec.chat"
	 */
	public void setDefaultRClassPath(String rClassPackage)
	{
		this.defaultRClassPath = rClassPackage;
	}

	/**
	 * 取得名为name的drawable资源id。
	 *
	 * @throws Exception 没有设置包名或没有这个资源时
	 */
	public int drawable(String name) throws Exception
	{
		if(defaultRClassPath == null)
			throw new IllegalStateException("R class package not set");
		Class<?> c = Class.forName(defaultRClassPath + ".R$drawable");
		return c.getField(name).getInt(null);
	}
}
