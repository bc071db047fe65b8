/*
 * One row of the flattened search result list: the row's view type (a provider's own type, or the
 * shared "see more" type), whether it is the first row of its provider's block (shows the category
 * header), the provider's result object, and for a "see more" row the view type of the provider
 * it belongs to.
 */
package com.selsatec.chat.logic.search.model;

public class ListViewItemData
{
	private final int viewType;
	private final boolean showCategory;
	private final Object contentData;
	/** For "see more" rows only: view type of the provider whose block this row closes. */
	private int parentViewType;

	public ListViewItemData(int viewType, boolean showCategory, Object contentData)
	{
		this.viewType = viewType;
		this.showCategory = showCategory;
		this.contentData = contentData;
	}

	public int getViewType()
	{
		return viewType;
	}

	public boolean isShowCategory()
	{
		return showCategory;
	}

	public Object getContentData()
	{
		return contentData;
	}

	public int getParentViewType()
	{
		return parentViewType;
	}

	public void setParentViewType(int parentViewType)
	{
		this.parentViewType = parentViewType;
	}
}
