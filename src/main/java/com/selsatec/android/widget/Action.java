/*
 * A named action: the name is the text of the button that fires it (WidgetUtils.areYouSure uses
 * it for the dialog's buttons; without a name the usual OK/Cancel text is used). actionPerformed
 * does nothing unless overridden.
 */
package com.selsatec.android.widget;

public class Action
{
	private String name = null;

	public Action()
	{
	}

	/**
	 * @param name 触发本动作的按钮文字
	 */
	public Action(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * 动作被触发时调用.
	 *
	 * @param obj 触发方传来的对象（可能为null）
	 */
	public void actionPerformed(Object obj)
	{
	}
}
