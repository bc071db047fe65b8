/*
 * Shows the contact list: a RecyclerView whose adapter holds fixed header rows (friend requests,
 * add friend, groups), then the sorted friend rows, then a friend-count footer, with an optional
 * letter index bar for jumping through it. Two activity-scoped view models feed the list. Their
 * LiveData, observed in initDatas, replaces the friend rows, refreshes visible rows or updates the
 * request-count header. Reloads are started on resume and whenever the page becomes visible to the
 * user. The view models must be set in onCreateAfter before initViews runs, because header setup
 * and the observers read them. While the view exists, a gift observer is registered with the IM
 * client, and a lazily created gift popup is resumed and paused along with the view.
 */
package com.selsatec.chat.logic.contact;

import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.android.widget.LetterIndexBar;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.GiftsToolsPopupWindow;
import com.selsatec.chat.logic.chat_friend.utils.ObserverFactory;
import com.selsatec.chat.logic.contact.model.FooterItemValue;
import com.selsatec.chat.logic.contact.model.FriendItemValue;
import com.selsatec.chat.logic.contact.model.FriendRequestHeaderItemValue;
import com.selsatec.chat.logic.contact.model.HeaderItemValue;
import com.selsatec.chat.logic.contact.viewholder.foot.FooterItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.foot.FriendCountItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.AddFriendItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.FriendRequestItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.GroupItemViewHolder;
import com.selsatec.chat.logic.contact.viewholder.head.HeaderItemViewHolder;
import com.selsatec.chat.logic.contact.viewmodel.FriendsReqViewModel;
import com.selsatec.chat.logic.contact.viewmodel.FriendsViewModel;
import com.selsatec.chat.network.http.async.QueryFriendInfo;
import com.selsatec.chat.utils.IntentFactory;

import java.util.List;
import java.util.Observer;

/**
 * 用户通讯录列表Fragment实现。
 */
public class FriendListFragment extends DataLoadableFragment implements LetterIndexBar.OnLetterIndexSlectionListener
    ,FriendListAdapter.OnItemClickListener
{
    private static final String TAG = FriendListFragment.class.getSimpleName();

    /**
     * Kept so that letter-index jumps and visible-row refreshes can address adapter positions.
     */
    private LinearLayoutManager layoutManager;
    private LetterIndexBar viewLetterIndexBar;
    private TextView viewLetter4CurrentIndex;
    private RecyclerView recyclerView4Friends;
    private FriendListAdapter listAdapter4Friends;
    /**
     * Defaults to false, so the bar stays hidden unless requested; showLetterIndexBar may set it
     * before the view exists, and initSubViews reads it once.
     */
    private boolean showLetterIndexBar;

    /** 好友列表、好友请求数据和未读消息的ViewModel */
    private FriendsViewModel viewModel4Friends;
    private FriendsReqViewModel viewModel4FriendsReq;

    /** 兼用于列表界面的礼物弹出交互界面的成员变量 */
    private GiftsToolsPopupWindow giftsToolsPopupWindow = null;
    /**
     * Holds the same instance that initSubViews hands to the IM transfer listener; onDestroyView
     * clears that listener slot by passing null rather than this field.
     */
    private Observer receivedGiftObserverForCommonUI = null;

    /**
     * 当前Fragment的界面内容可见时的回调。
     *
     * @param isVisibleToUser true表示当前Fragment的界面内容被用户看到，false表示当前Fragment的界面内容不对用户可见。
     * */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // A non-null adapter means initSubViews has already run, so the observers exist to receive
        // the reload results; visibility changes before the view is built are ignored here and
        // left to onResume.
        if(listAdapter4Friends != null && isVisibleToUser) {
            Log.i(TAG, "@@@@ AA-setUserVisibleHint已被调用，马上开始 reloadFriendsData()、reloadUnreadCountData()... "+System.currentTimeMillis());
            viewModel4Friends.reloadFriendsData();
            viewModel4FriendsReq.reloadUnreadCountData();
        }
    }

    @Override
    public void onCreateAfter() {
        // Scoped to the host activity, so other fragments of the same activity share these
        // instances and their data; this must run before initViews, since initDatas and
        // initHeaderViewHolders dereference both fields.
        viewModel4Friends = ViewModelProviders.of(getActivity()).get(FriendsViewModel.class);
        viewModel4FriendsReq = ViewModelProviders.of(getActivity()).get(FriendsReqViewModel.class);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "@@@@ AA-onResume已被调用，马上开始 reloadFriendsData()、reloadUnreadCountData()... "+System.currentTimeMillis());
        // Reloads on every resume; results arrive only through the observers registered in
        // initDatas, not as return values.
        viewModel4Friends.reloadFriendsData();
        viewModel4FriendsReq.reloadUnreadCountData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 好友礼物处理类，取消本界面设置的观察者
        MyApplication.getInstance2().getIMClientManager().getTransDataListener()
                .setReceivedGiftObserverForCommonUI(null);
        // Pairs with forParentResume in initSubViews, so a popup that outlives the view stays
        // paused until a new view is built.
        if(giftsToolsPopupWindow != null)
            giftsToolsPopupWindow.forParentPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 重点提醒：一定要检查requestCode，否则可能会影响到其它交互的fragment中的onActivityResult()调用效果！
        if(requestCode == 1003 && giftsToolsPopupWindow != null) {
            // Forwarded only for that request code, and only when showGiftsToolsPopupWindow has
            // already created the popup.
            giftsToolsPopupWindow.forParentAvtivityResult();
        }
    }

    @Override
    protected int contentLayout() {
        return R.layout.contact_list_fragment;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container) {
        // initSubViews reads contentView, so it runs only after the superclass has built the view.
        View resultView = super.initViews(inflater, container);

        initSubViews();
        // Order matters: initDatas observes LiveData that updates listAdapter4Friends and
        // layoutManager, and initSubViews is what creates them.
        initDatas();

        return resultView;
    }

    private void initSubViews() {
        recyclerView4Friends = contentView.findViewById(R.id.usersRecyclerView);
        viewLetterIndexBar = contentView.findViewById(R.id.quickIndexBar);
        viewLetter4CurrentIndex = contentView.findViewById(R.id.indexLetterTextView);

        // Created through an overridable factory so a subclass can supply its own adapter.
        listAdapter4Friends = onCreateUserListAdapter();
        listAdapter4Friends.setOnItemClickListener(this);
        // Headers and footers are registered before the adapter is attached. Registration order
        // fixes header indices 0, 1 and 2, which onHeaderItemClick and updateHeader(0, ...) in
        // initDatas rely on.
        initHeaderViewHolders();
        initFooterViewHolders();
        recyclerView4Friends.setAdapter(listAdapter4Friends);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView4Friends.setLayoutManager(layoutManager);

        if(showLetterIndexBar)
        {
            viewLetterIndexBar.setVisibility(View.VISIBLE);
            viewLetterIndexBar.setOnLetterIndexSelectionListener(this);
        }
        else
        {
            viewLetterIndexBar.setVisibility(View.GONE);
        }

        // 兼用于联系人界面的礼物相关的UI处理实现类
        receivedGiftObserverForCommonUI = new ObserverFactory.ReceivedGiftObserverForCommonUI(getActivity());
        // 好友礼物处理类，将(本类中)观察者，根据业务需要设置进去
        MyApplication.getInstance2().getIMClientManager().getTransDataListener()
                .setReceivedGiftObserverForCommonUI(receivedGiftObserverForCommonUI);

        // When the view is recreated, this resumes a popup that onDestroyView paused.
        if(giftsToolsPopupWindow != null)
            giftsToolsPopupWindow.forParentResume();
    }

    /** 本方法中逻辑依赖于{@link #initSubViews()}，故定义之 */
    private void initDatas()
    {
        // 给最新好友数据ViewModel.数据reload方法增加结果观察实现
        viewModel4Friends.getFriendsDataReloadLiveData().observe(getViewLifecycleOwner(), userInfos -> {
            // Only non-null data calls showContent and replaces the adapter's rows; a null result
            // leaves the current rows untouched.
            if(userInfos != null) {
                showContent();
                listAdapter4Friends.setUsers(userInfos);
            }
            else {
                Log.w(TAG, "【TODO Fix】FriendListFragment.viewModel4Friends.getFriendsDataReloadLiveData().observe()方法中收到的userInfos==null!");
            }

            // for debug
            Log.i(TAG, "@@@@【FriendListFragment】收到reload完成的postValue！");
        });

        // 给最新好友数据ViewModel.数据变更回调方法增加结果观察实现
        viewModel4Friends.getFriendsDataChangedLiveData().observe(getViewLifecycleOwner(), friendUid -> {
            // 通知当前可见的item项刷新界面
            notifyVisibleDataSetChanged(layoutManager, listAdapter4Friends);

            // for debug
            Log.i(TAG, "@@@@【FriendListFragment】收到dataChanged完成的postValue！");
        });

        // 给添加朋友请求的未读数变化增加观察实现
        viewModel4FriendsReq.getUnreadCountChangedLiveData().observe(getViewLifecycleOwner(), unreadreqCount -> {
            // 更新"添加朋友请求"界面上显示的未读数（头部显示headView时会读取）
            listAdapter4Friends.updateHeader(0, new FriendRequestHeaderItemValue(unreadreqCount));
            // Header 0 is the friend-request row, registered first in initHeaderViewHolders.
            // Because headers come first, adapter position 0 is that same row, so only it is
            // rebound.
            listAdapter4Friends.notifyItemChanged(0);

            // for debug
            Log.i(TAG, "@@@@【FriendListFragment】收到unreadreqCount变动的postValue！");
        });
    }

    /**
     * Subclasses may override this to return a different FriendListAdapter; the fragment registers
     * itself as the click listener afterwards.
     */
    protected FriendListAdapter onCreateUserListAdapter()
    {
        return new FriendListAdapter(this);
    }

    /**
     * 将要在通讯录界面头部中显示的Items的ViewHolder、UI相关信息等初始化和注册。
     * <p>
     * 本方法在定义时有个规定，就是你要按在在列表中要显示在"从上往下"展现列表的次序，
     * 正常代添加就好。也就是说，本方法中添加的第一个头item将显示在列表的最顶端哦，
     * 第二个就会显示在第一个的下面，以此类推。
     * */
    public void initHeaderViewHolders()
    {
        // Registered first so it sits at position 0, and seeded with the view model's current
        // unread count so it is correct before the first change event.
        addHeaderViewHolder(FriendRequestItemViewHolder.class, R.layout.contact_item_header_friendreq, new FriendRequestHeaderItemValue(viewModel4FriendsReq.getUnreadCount()));

        addHeaderViewHolder(AddFriendItemViewHolder.class, R.layout.contact_item_header_addfriend, new HeaderItemValue());
        addHeaderViewHolder(GroupItemViewHolder.class, R.layout.contact_item_header_groups, new HeaderItemValue());
    }

    /**
     * 将要在通讯录界面尾部中显示的Items的ViewHolder、UI相关信息等初始化和注册。
     *<p>
     * 本方法在定义时也有个规定，就是你要按在在列表中要显示在"从上往下"展现列表的次序，
     * 正常代添加就好。也就是说，本方法中添加的第一个尾item将显示在列表的最上方哦，
     * 第二个就会显示在第一个的下面，以此类推。
     */
    public void initFooterViewHolders()
    {
        // The only footer, so it is footer index 0.
        addFooterViewHolder(FriendCountItemViewHolder.class, R.layout.contact_item_footer, new FooterItemValue());
    }


    /**
     * 将一个["头Item"的ViewHolder类]添加到列表项中去。
     *
     * @param clazz 要添加到列表项中的"头Item"的["头Item"的ViewHolder类]
     * @param itemLayoutId 与"头Item"的["头Item"的ViewHolder类]相对应的"头Item"界面布局ID
     * @param itemData "头Item"显示用的数据
     */
    protected void addHeaderViewHolder(Class<? extends HeaderItemViewHolder> clazz, int itemLayoutId, HeaderItemValue itemData) {
        listAdapter4Friends.addHeaderViewHolder(clazz, itemLayoutId , itemData);
    }

    /**
     * 将一个["脚Item"的ViewHolder类]添加到列表项中去。
     *
     * @param clazz 要添加到列表项中的"脚Item"的["脚Item"的ViewHolder类]
     * @param itemLayoutId 与"脚Item"的["脚Item"的ViewHolder类]相对应的"脚Item"界面布局ID
     * @param itemData "脚Item"显示用的数据
     */
    protected void addFooterViewHolder(Class<? extends FooterItemViewHolder> clazz, int itemLayoutId , FooterItemValue itemData) {
        listAdapter4Friends.addFooterViewHolder(clazz, itemLayoutId , itemData);
    }

    public void  showGiftsToolsPopupWindow(){
        // The popup is created once and kept for the fragment's lifetime, and forParentResume is
        // called here only on creation; after that, onDestroyView and initSubViews pause and
        // resume it. Gift data is reloaded on every show.
        if(giftsToolsPopupWindow == null){
            giftsToolsPopupWindow = new GiftsToolsPopupWindow(true, getActivity(), null);
            giftsToolsPopupWindow.forParentResume();
        }
        giftsToolsPopupWindow.loadGiftsData();
        // Anchored to the fragment's root view at bottom centre with no offset; getView() is
        // non-null only while the view exists.
        giftsToolsPopupWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onLetterIndexSelected(String letter) {
        // The letter bubble is shown even when there is no data to scroll to.
        viewLetter4CurrentIndex.setVisibility(View.VISIBLE);
        viewLetter4CurrentIndex.setText(letter);

        List<FriendItemValue> data = listAdapter4Friends.getUsers();
        // With no friends loaded there is no target row, so only the bubble changes.
        if(data == null || data.isEmpty())
            return;

        // '↑' jumps to the very top, headers included; '☆' jumps to the first friend row just
        // below the headers.
        if("↑".equalsIgnoreCase(letter))
            layoutManager.scrollToPositionWithOffset(0, 0);
        else if("☆".equalsIgnoreCase(letter)) {
            // 定位到头部之后的第一行,可滚动到此行最上方
            layoutManager.scrollToPositionWithOffset(listAdapter4Friends.headerCount(), 0);
        }
        else if("#".equalsIgnoreCase(letter)) {
            // fromUserInfos sorts '#' entries after all lettered names, so this finds the start of
            // that tail; if no such entry exists, nothing scrolls.
            for (int i = 0; i < data.size(); i++) {
                FriendItemValue friend = data.get(i);
                if (friend.getCategory().equals("#")) {
                    // Adapter positions count the header rows first, so data index i is offset by
                    // headerCount().
                    layoutManager.scrollToPositionWithOffset(listAdapter4Friends.headerCount() + i, 0);
                    break;
                }
            }
        }
        else {
            // Scrolls to the first friend whose category is not before the letter. Example:
            // categories A, A, C with letter 'B' match at index 2 ('C'), so with 3 headers the
            // target position is 5. '#' and empty categories never match because they compare
            // before 'A'; when no category reaches the letter, the list stays where it is.
            for (int i = 0; i < data.size(); i++) {
                FriendItemValue friend = data.get(i);
                if (friend.getCategory().compareTo(letter) >= 0) {
                    layoutManager.scrollToPositionWithOffset(listAdapter4Friends.headerCount() + i, 0);
                    break;
                }
            }
        }
    }

    @Override
    public void onLetterIndexUnselected() {
        viewLetter4CurrentIndex.setVisibility(View.GONE);
    }

    /**
     * Usable before the view exists, in which case it only stores the flag for initSubViews to
     * apply. Once the views exist, it changes visibility at once and registers the listener even
     * when hiding. Returns this for chaining.
     */
    public FriendListFragment showLetterIndexBar(boolean show){
        showLetterIndexBar = show;
        if(viewLetterIndexBar != null)
        {
            viewLetterIndexBar.setVisibility(show?View.VISIBLE:View.GONE);
            viewLetterIndexBar.setOnLetterIndexSelectionListener(this);
            viewLetterIndexBar.invalidate();
        }

        return this;
    }

    /**
     * Needs the views from initSubViews; it hides the bubble and resets the bar's touched
     * position.
     */
    public void clearLetterIndexSelected() {
        viewLetter4CurrentIndex.setVisibility(View.GONE);
        viewLetterIndexBar.resetTouchIndex();
    }

    @Override
    public void onFriendItemClick(FriendItemValue userInfo) {
        // Opens the profile by the friend's uid; the third argument is passed as null.
        QueryFriendInfo.gotoWatchUserInfo(getActivity(), userInfo.getFriendInfo().getUser_uid(), null);
    }

    @Override
    public void onHeaderItemClick(int index) {
        Log.i(TAG, "点击了头item，index="+index+"!!!!!!!");

        // Indices follow registration order in initHeaderViewHolders: 0 requests, 1 add friend, 2
        // groups. Reordering the headers means updating this mapping; any other index does
        // nothing.
        if(index == 0) {
            // 打开验证提醒界面
            startActivity(IntentFactory.createVerificationRemindersActivityIntent(getActivity()));
        } else if(index == 1) {
            // 查找好友
            startActivity(IntentFactory.createFindFriendIntent(getActivity()));
        } else if(index == 2) {
            // 打开群组列表页面
            startActivity(IntentFactory.createGroupsIntent(getContext(), false));
        }
    }

    /**
     * Footer clicks are ignored.
     */
    @Override
    public void onFooterItemClick(int index) {
    }
}
