/*
 * Builds a paged "more functions" panel whose items come from a subclass: refreshUI asks
 * createChatFunctionsData for every element, cuts the list into grids of columns × rows items,
 * makes one dot indicator per grid and hands both lists to the pager through putDatas. Each
 * element's click action carries an actionId that is routed back to the subclass through
 * fireChatFunctionsAction. Showing and hiding only changes the visibility of the parent
 * FrameLayout that the panel fills. Because the constructor already calls refreshUI,
 * createChatFunctionsData runs before a subclass constructor body, so subclass fields set there
 * are still unassigned at that point.
 */
package com.selsatec.chat.logic.chat_root.impl;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.content.res.AppCompatResources;

import com.selsatec.android.widget.SimpleGridView;
import com.selsatec.android.widget.SimpleGridView.DefaultElementDTO;
import com.selsatec.android.widget.SimpleGridView.DefaultItemAction;
import com.selsatec.android.widget.SimpleViewPager;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.Config;
import com.selsatec.chat.R;
import com.selsatec.epc.common.util.CommonUtils;

import java.util.ArrayList;

/**
 * 更多面板的相关操作.
 * 此模块不关心具体人，表现的是一个通用的、功能明确、相对独立的扩展面板.
 * 所有有关功能的实现请交给各个extends类。
 */
public abstract class AbstractMoreUIWrapper extends SimpleViewPager
{
	// ** 功能相关实现請不要添加到下面！！
	protected Activity parentActivity = null;
	// 隐藏/显示的对象
	protected FrameLayout layoutbottomContentOfParent = null;

	public AbstractMoreUIWrapper(Activity context,
			FrameLayout layoutbottomContent)
	{
		super(context, R.layout.chatting_plus_functions_viewpager,
				R.id.chatting_plus_functions_viewpager_layoutBottom,
				R.id.chatting_plus_functions_viewpager_viewPager);

		// Both fields must be set before refreshUI, because createDefaultElementDTO and getViews
		// read parentActivity.
		this.parentActivity = context;
		this.layoutbottomContentOfParent = layoutbottomContent;

		// Builds the pages once during construction; calling refreshUI again rebuilds them from
		// fresh data.
		refreshUI();
		// -1 for both sizes is MATCH_PARENT, so the panel fills the parent container whose
		// visibility show and hide change.
		layoutbottomContentOfParent.addView(this,
				new FrameLayout.LayoutParams(-1, -1));
	}

	/**
	 * The fallback of 8 keeps getViews from dividing by zero when the configured columns or rows
	 * are not positive.
	 */
	public void refreshUI()
	{
		// 每页的功能数量 = 列数 * 行数
		final int num_per_page = (Config.MORE_FUNCTIONS_PAGER_EVERY_PAGE_COLUMNS)
				* (Config.MORE_FUNCTIONS_PAGER_EVERY_PAGE_LINES);
		// 实时校正一页的功能数量（做特殊校正，避免实际为负数就坑爹了，最少也不能为0啊）
		final int _num_per_page = num_per_page > 0 ? num_per_page : 8;
		// 列表数据【生成更多功能面板数据（所需的图片、文字、子功能数据都在此）】
		final ArrayList<DefaultElementDTO> listDatas = createChatFunctionsData();

		// 列表数据【已根据n-m列的num_per_page并转换成适当的子视图view】
		ArrayList<View> listViews = getViews(parentActivity, listDatas,
				_num_per_page);

		// 列表页指示器（这些darwable的小点点）
		ArrayList<PaggerIndicator> pis = getPagerIndicators(parentActivity,
				listDatas.size(), _num_per_page);

		// 初始化完成
		putDatas(listViews, pis);
	}

	/**
	 * 将参数listDatas重新切分为n页m列的viewpager所需要的|listViews|中的每一个list子viewItem（Grid）
	 * .
	 * 
	 * @param context
	 * @param listDatas
	 *            |DefaultElementDTO|的全部数据
	 * @param num_per_page
	 *            |DefaultElementDTO|中的数据一页n-m列时，每一页应包含的元素个数
	 * @return
	 */
	protected ArrayList<View> getViews(Activity context,
			ArrayList<DefaultElementDTO> listDatas, int num_per_page)
	{
		// With 9 per page and 20 elements, i=9 closes page 1 (items 0–8), i=18 closes page 2, and
		// i=19 is the last item, so page 3 holds 2 items; an empty input list gives an empty
		// result.
		ArrayList<View> datas = new ArrayList<View>();
		ArrayList<DefaultElementDTO> childListDatas = null;
		for (int i = 0; i < listDatas.size(); i++)
		{
			// 是整数页就创建新的GridView（1,3*3（1～9） ;2,3*3（10～18） ;3,3*3（19～27））
			if ((i % num_per_page == 0))
			{
				// 上一页（一页装满一个grid）的数据|childListDatas|都已经加完了，
				// 才将其做成grid添加到数据list中
				if (childListDatas != null)
				{
					// 新gridview
					SimpleGridView thisGridView = createGridViewObj(context,
							childListDatas);
					// 添加到数据list中去
					datas.add(thisGridView);
				}

				// 新建这一页的数据
				childListDatas = new ArrayList<DefaultElementDTO>();
			}

			// 向这页中添加元素数据
			childListDatas.add(listDatas.get(i));

			// 最后收尾
			if (i == listDatas.size() - 1)
			{
				// 新gridview
				SimpleGridView thisGridView = createGridViewObj(context,
						childListDatas);
				// 添加到数据list中去
				datas.add(thisGridView);
			}
		}
		return datas;
	}

	/**
	 * 获取更多功能面板（viewpager的原点指示器）.
	 * 这些原点指示器在更多功能面板的视图中间</br>
	 * ▼ 更多功能面板<br>
	 * ▼ |▉▉▉|...|▉▉▉|<br>
	 * ▼ |▉▉▉|...|▉▉▉|<br>
	 * ▼      o o o○○ ○ &lt;-此原点指示器<br>
	 * 
	 * @param context
	 * @param num_per_page
	 *            a page total count.
	 * @return
	 */
	protected ArrayList<PaggerIndicator> getPagerIndicators(
			final Activity context, int allFaceCount,
			final int num_per_page)
	{
		final ArrayList<PaggerIndicator> datas = new ArrayList<PaggerIndicator>();
		// One indicator per page; the count is taken from the total element count and must match
		// the number of grids getViews built for the same per-page value.
		int indicatorCount = CommonUtils.getLikePageNum(
				allFaceCount, num_per_page);
		for (int i = 0; i < indicatorCount; i++)
		{
			// Each dot swaps between the selected and unselected drawable when the pager marks it.
			DefaultPaggerIndicatorImageView pi = new DefaultPaggerIndicatorImageView(context)
			{
				@Override
				public void setIndicatorSelected(boolean selected)
				{
					if (selected)
						setImageResource(R.drawable.chatting_morefunc_pager_indicator_selected_icon);
					else
						setImageResource(R.drawable.chatting_morefunc_pager_indicator_unselected_icon);
				}
			};
			// 5dp of horizontal space between dots, no vertical padding, converted to pixels for
			// this screen.
			pi.setPadding(WidgetUtils.dip2px(context, 5.0F), WidgetUtils.dip2px(
					context, 0.0F), WidgetUtils.dip2px(context, 5.0F),
					WidgetUtils.dip2px(context, 0.0F));
			datas.add(pi);
		}
		return datas;
	}

	/**
	 * 创建一个新的展现更多功能面板下的可访问的功能列表.新的列表展现为gridview列表视图.
	 * 
	 * @param context
	 * @param childListDatas
	 * @return
	 */
	protected SimpleGridView createGridViewObj(Activity context,
			ArrayList<DefaultElementDTO> childListDatas)
	{
		// One grid page shows exactly the items passed in, laid out with the configured column
		// count.
		SimpleGridView thisGridView = new SimpleGridView(
				context,
				R.layout.chatting_plus_functions_gridview,
				R.id.chatting_plus_functions_gridview_id,
				R.layout.chatting_plus_functions_gridview_item,
				R.id.chatting_plus_functions_gridview_item_nameView,
				R.id.chatting_plus_functions_gridview_item_imageView, childListDatas);

		// 去掉点击控件时的选中背景
		thisGridView.getGridview().setSelector(new ColorDrawable(0));
		// 每行列数由配置决定
		thisGridView.getGridview().setNumColumns(
				Config.MORE_FUNCTIONS_PAGER_EVERY_PAGE_COLUMNS);

		return thisGridView;
	}

	/**
	 * 构造一个action.
	 * 
	 * @param context
	 * @param actionId
	 * @return
	 */
	protected DefaultItemAction createChatFunctionsAction(
			Activity context, final int actionId)
	{
		// The click ignores the clicked object and forwards only the captured actionId to the
		// subclass.
		DefaultItemAction dia = new DefaultItemAction(actionId)
		{
			@Override
			public void actionPerformed(Object obj)
			{
				// 发送相应更多功能项的点击事件
				AbstractMoreUIWrapper.this.fireChatFunctionsAction(actionId);
			}
		};
		return dia;
	}

	/**
	 * 实现类将根据这个返回值显示相应内容.
	 * 
	 * @return
	 */
	protected abstract ArrayList<DefaultElementDTO> createChatFunctionsData();

	/**
	 * 基础的ElementDTO数据对象构造。如有特殊业务，请override之。
	 * 
	 * @param actionId
	 * @param nameStr
	 * @param imageResId
	 *            drawable资源id
	 * @return
	 */
	protected DefaultElementDTO createDefaultElementDTO(int actionId,
			String nameStr, int imageResId)
	{
		// The icon is resolved through AppCompatResources against parentActivity, so this must not
		// run before the constructor has assigned it.
		DefaultElementDTO ede = new DefaultElementDTO(
				createChatFunctionsAction(parentActivity, actionId),
				nameStr,
				AppCompatResources.getDrawable(parentActivity,  
						imageResId));
		return ede;
	}

	/**
	 * 动作被激发时用哪个actionId来激发.
	 * 
	 * @param actionId
	 */
	protected abstract void fireChatFunctionsAction(int actionId);

	/**
	 * 显示或隐藏自已（真正控制此面板显示与隐藏的是父布局{@link #layoutbottomContentOfParent}）.
	 */
	public void auto()
	{
		// The choice depends only on the parent container's visibility, as read by isShowing.
		if (isShowing())
			hide();
		else
			show();
	}

	/**
	 * 显示自已（真正控制此面板显示与隐藏的是父布局{@link #layoutbottomContentOfParent}）.
	 */
	public void show()
	{
		layoutbottomContentOfParent.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏自已（真正控制此面板显示与隐藏的是父布局{@link #layoutbottomContentOfParent}）.
	 */
	public void hide()
	{
		// GONE also gives back the container's layout space, unlike INVISIBLE.
		layoutbottomContentOfParent.setVisibility(View.GONE);
	}

	/**
	 * 是否正在显示中.
	 * 
	 * @return true表示正在显示，否则表示隐藏中.
	 */
	public boolean isShowing()
	{
		// The panel's own visibility is never checked; only the parent container counts.
		return layoutbottomContentOfParent.getVisibility() == View.VISIBLE;
	}
}
