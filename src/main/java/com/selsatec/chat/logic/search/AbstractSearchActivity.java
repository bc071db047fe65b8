/*
 * Base screen for the search feature. It reads a keyword, a show-all flag and an auto-focus flag
 * from the launching intent, builds the layout, and hosts a SearchImplFragment that displays
 * results. Subclasses only fill the list of SearchableContent modules. This class gives each
 * module the show-all flag, joins the modules' categories into the hint text, and passes every
 * query typed into the SearchInputView to the fragment together with that module list. The focus
 * and auto-search steps read the intent fields, so initDataFromIntent has to have filled them
 * before initViews runs.
 */
package com.selsatec.chat.logic.search;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.SearchInputView;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.content.SearchableContent;
import com.selsatec.chat.logic.search.impl.SearchImplFragment;
import com.selsatec.epc.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局搜索界面基类。
 * 
 */
public abstract class AbstractSearchActivity extends ActivityRoot
{
	/**
	 * 界面参数key：“搜索关键字”的key。
	 */
	final static public String INTENT_KEY_KEYWORD = "keyword";
	/**
	 * 界面参数key：“是否展示全部结果”的key。
	 */
	final static public String INTENT_KEY_SHOWALLRESULT = "showAllResult";
	/**
	 * 界面参数key：“搜索框是否自动聚焦”的key。
	 */
	final static public String INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW = "autoFocusSearchInputView";

	/** 搜索页面的fragment实现类 */
	private SearchImplFragment searchImplFragment = null;
	/** 搜索输入框，由于它是输入联想词界面的一部分，所以放到本Activity中 */
	private SearchInputView searchInputView = null;
	/** 记录所有的可搜索内容定义（好友、群组、聊天记录，等等） */
	private List<SearchableContent> searchableModules = new ArrayList<>();
	/** 当前界面的搜索关键词 */
	protected String keywordFromIntent = null;
	/** 当前界面是否强制展示指定结果集的全部数据 */
	protected boolean showAllResultFromIntent = false;
	/** 当前界面的搜索结果出来后是否自动聚焦搜索框 */
	protected boolean autoFocusFromIntent = true;

	//--------------------------------------------------- methods
	public AbstractSearchActivity()
	{
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Drops focus and hides the soft keyboard whenever the screen leaves the foreground, so
		// the keyboard does not stay up.
		focusSearchView(false);
	}

	@Override
	protected void initDataFromIntent()
	{
		// 取得当前Activity的界面参数
		this.keywordFromIntent = getIntent().getStringExtra(INTENT_KEY_KEYWORD);
		// Defaults to false, so only a launch that sets this extra gets the wider result set; the
		// modules' "more" links set it. A null keyword skips the automatic search.
		this.showAllResultFromIntent = getIntent().getBooleanExtra(INTENT_KEY_SHOWALLRESULT, false);
		// 本界面的参数可能未定义，默认优先让用户其输入
		this.autoFocusFromIntent = getIntent().getBooleanExtra(INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, true);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		setContentView(R.layout.search_activity);

		// Must be found before setupSearchView, which attaches the query listener and sets focus
		// on it.
		this.searchInputView = (SearchInputView) findViewById(R.id.search_input_toolbar_search_input_view);
		setupSearchView();
		// The fragment is created before the modules are set up because the hint update posted
		// there dereferences searchImplFragment.
		setupSearchFragment();
		setupSearchableContents(this.searchableModules);
		
		/**
		 * 初始化界面参数：如果有需要则立即搜索（通常在全文搜索中的搜索结果列表，单击更多搜索结果时用到）
		 */
		layzyAutoSearch();

		// 适配虚拟功能按钮
		XToolKits.avoidSystemBar(findViewById(R.id.search_activity_root));
	}

	@Override
	protected void initListeners()
	{
		// Tapping empty space in the root layout hides the soft keyboard.
		findViewById(R.id.search_activity_root).setOnClickListener((view)->{
			ToolKits.hideInputMethod(self(), getCurrentFocus());
		});

		findViewById(R.id.search_input_toolbar_cancel_input).setOnClickListener((v)->{

			// The cancel button closes the whole screen rather than just clearing the input.
			finish();
		});
	}

	/**
	 * Puts the intent keyword into the search box on a later pass of the main thread's message
	 * queue, so the screen is drawn first. With a null or empty keyword nothing is posted.
	 */
	private void layzyAutoSearch()
	{
		/**
		 * 初始化界面参数：如果有需要则立即搜索（通常全文搜索中的结果列表，单击更多搜索结果时用到）
		 */
		if (!TextUtils.isEmpty(this.keywordFromIntent))
		{
			// 此处不用太急，有一定的延迟，可以让界面平滑地显示（否则一进界面就马上被切到“加载中”界面体验不爽）
			new Handler().post(()->{
				this.searchInputView.setKeyword(this.keywordFromIntent);
			});
		}
	}

	private void setupSearchView()
	{
		// 设置监听器
		this.searchInputView.setOnQueryTextListener((String keywordInputed, Editable keywordOfEditable)->{
			
			// Every text change goes through doSearch, which decides between searching and
			// clearing.
			doSearch(keywordInputed, keywordOfEditable);
		});

		// 焦点设置，用于保证终端用户尽快输入内容
		focusSearchView(this.autoFocusFromIntent);
	}

	/**
	 * 添加用于全局搜索过程结果显示的fragment.
	 */
	protected void setupSearchFragment()
	{
		// Keeps the new fragment in searchImplFragment so doSearch and the hint update can reach
		// it; replace swaps out whatever sits in contentLayout.
		getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, this.searchImplFragment = new SearchImplFragment()).commit();
	}

	/** 注册可支持的搜索内容模块到list中 */
	protected abstract void setupSearchableContentsImpl(List<SearchableContent> contends);
	
	/** 以便把搜索提示内容组声明放到{@link #setupSearchableContents(List)} 里以便调用，
	 * 其含义是方便只能搜索某一项内容的子类改变实现用的 */
	protected final void setupSearchableContents(List<SearchableContent> contends)
	{
		// Subclasses append their modules here, and the list order is the order in which
		// categories are joined into the hint.
		setupSearchableContentsImpl(contends);
		
		// 把搜索内容组信息添加到搜索提示条里
		if(contends != null && contends.size() > 0)
		{
			StringBuilder hintContent = new StringBuilder("");
			for (int i = 0; i < contends.size(); i++)
			{
				SearchableContent c = contends.get(i);
				
				// Every module gets the same show-all flag from the intent.
				c.setShowAllResult(this.showAllResultFromIntent);
				
				hintContent.append(c.getCategory());
				// Example: the categories 好友, 群组 and 聊天记录 give the hint 支持搜索好友、群组、聊天记录, with no
				// separator after the last one.
				if(i != contends.size()-1)
					// 如果不是最后1个就追加分隔符
					hintContent.append("、");
			}
			// 此处不用太急，有一定的延迟，可以让界面平滑地显示
			new Handler().post(()->{
				searchImplFragment.updateHint("支持搜索" + hintContent);
			});
		}
	}

	/**
	 * 模块各自实现其实的搜索方法：关键词为空时清空搜索结果
	 *
	 * @param keywordInputed
	 *            输入的关键词
	 * @param keywordOfEditable
	 *            输入框中的关键词内容
	 */
	protected void doSearch(String keywordInputed, Editable keywordOfEditable)
	{
		// A non-empty keyword searches all registered modules; an empty one clears the result list
		// instead.
		if (!CommonUtils.isStringEmpty(keywordInputed))
			this.searchImplFragment.doSearch(keywordInputed, this.searchableModules);
		else
			this.searchImplFragment.clearResult();
	}

	/**
	 * 控制搜索框是否处于聚焦状态
	 */
	private void focusSearchView(boolean b)
	{
		if (b)
		{
			// Focus is requested at once, but the keyboard is shown 200 ms later through a post on
			// the decor view.
			this.searchInputView.getEditView().requestFocus();
			// 延迟弹出软键盘
			getWindow().getDecorView().postDelayed(()->
								ToolKits.showInputMethod(AbstractSearchActivity.this, 
										this.searchInputView.getEditView()),
			        200);
		}
		else
		{
			// hide the keyboard
			WidgetUtils.hideInputMethod(this, getCurrentFocus());
			this.searchInputView.getEditView().clearFocus();
		}
	}
}
