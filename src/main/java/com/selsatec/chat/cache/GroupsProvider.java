/*
 * Keeps the in-memory list of group chats the client belongs to and is the single place other code
 * reads group details from. The list lives in an ArrayListObservable, so UI code gets the instance
 * from getGroupsData and is told of bulk loads by putGroups and of removals by remove. A refresh
 * runs RefreshGroupsAsync, whose postData hands the fetched list to putGroups. The static helpers
 * reach the same cached instance through MyApplication to answer ownership and in-group nickname
 * questions. Group avatar timestamps kept here become the image signatures used by
 * ImageCacheLoader.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.network.http.async.RefreshGroupsAsync;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * 群聊功能的主要数据提供者（本类也起到类似缓存的作用）。
 */
public class GroupsProvider{
	private final static String TAG = GroupsProvider.class.getSimpleName();

	public static final String DEFAULT_GROUP_NAME_FOR_BBS = "世界频道";

	/**
	 * 群聊列表数据（本类也充当了它的缓存角色）
	 */
	private ArrayListObservable<GroupEntity> groupsListData = new ArrayListObservable<>();

	/**
	 * Changes the cached entity in place through GroupEntity.update and does not swap the object,
	 * so anyone holding that reference sees the change. A null argument or a g_id not in the cache
	 * is silently ignored, and no observer is notified.
	 */
	public void updateGroup(GroupEntity newGe){
		if(newGe != null){
			GroupEntity oldGe = getGroupInfoByGid(newGe.getG_id());
			if(oldGe != null){
				oldGe.update(newGe);
			}
		}
	}

	/**
	 * 将群聊信息放入本地内存缓存.
	 *
	 * @param index 放入的位置：如果该群聊原本不在本地缓存中，则将放入该位置
	 * @param group
	 */
	public void putGroup(int index, GroupEntity group){
		if(isInGroupList(group.getG_id())){
			// 该群已经在缓存中则放到其原有位置（替换原对象）
			int oldIndex = getIndex(group.getG_id());
			groupsListData.remove(oldIndex, false);
			groupsListData.add(oldIndex, group);
		}
		else{
			// 群聊g_id在本地缓存中不存在时，就要添加到缓存中
			groupsListData.add(index, group);
		}
	}

	/**
	 * @param group
	 * @see #putGroup(int, GroupEntity)
	 */
	public void putGroup(GroupEntity group){
		putGroup(0, group);	// 默认放在最顶部
	}

	/**
	 * 把群列表数据放入本地缓存，并通知观察者.
	 *
	 * @param newDatas
	 */
	public void putGroups(ArrayList<GroupEntity> newDatas){
		groupsListData.putDataList(newDatas, false);

		// Only a non-empty list is announced. The add notification carries the last element, so
		// with three groups loaded it carries index 2. On an empty list get(size - 1) would be
		// get(-1), so the guard skips both the lookup and the notification.
		if(groupsListData.getDataList().size() >0){
			GroupEntity lastObj = groupsListData.get(groupsListData.getDataList().size() -1);
			ArrayListObservable.UpdateDataToObserver uto = new ArrayListObservable.UpdateDataToObserver<>(
					ArrayListObservable.UpdateTypeToObserver.add, lastObj);
			groupsListData.notifyObservers(uto);	// 通知客户端去刷UI吧
		}
	}

	/**
	 * 从缓存中移除指定位置的群聊信息（通知会被触发）.
	 *
	 * @param index
	 * @return true表示删除成功，否则删除失败（一般是因为指定位置的索引不存在）.
	 * @see #remove(int, boolean)
	 */
	public boolean remove(int index) {
		return remove(index, true);
	}

	/**
	 * 从缓存中移除指定位置的群聊信息.
	 *
	 * @param index
	 * @param notifyObserver 是否在删除后通知观察者
	 * @return true表示删除成功，否则删除失败（一般是因为指定位置的索引不存在）.
	 */
	public boolean remove(int index, boolean notifyObserver) {
		// Bad indexes are caught here, before ArrayListObservable.remove is called. On an empty
		// list every index fails, so the method returns false and notifies no observer.
		boolean checkIndexValid = checkIndexValid(index);
		if(checkIndexValid)
			return (groupsListData.remove(index, notifyObserver) != null ? true:false);
		return false;
	}

	/**
	 * 从缓存中移除指定的群聊id的信息（通知会被触发）.
	 *
	 * @param gid 要删除的群聊id
	 * @return true表示删除成功，否则删除失败（一般是因为指定位置的索引不存在）.
	 * @see #remove(String, boolean)
	 */
	public boolean remove(String gid) {
		return remove(gid, true);
	}

	/**
	 * 从缓存中移除指定的群聊信息.
	 *
	 * @param gid 要删除的群聊id
	 * @param notifyObserver 是否在删除后通知观察者
	 * @return true表示删除成功，否则删除失败（一般是因为指定位置的索引不存在）.
	 */
	public boolean remove(String gid, boolean notifyObserver) {
		// An unknown gid gives -1, which checkIndexValid rejects, so removing a group that is not
		// cached returns false and has no side effects.
		int index = getIndex(gid);
		return remove(index, notifyObserver);
	}

	/**
	 * 如果群id在本地缓存中则返回true，否则返回false.
	 *
	 * @param gid 要查找的群id
	 * @return true表示在本地缓存中存在，否则表示不存在
	 * @see #getGroupInfoByGid(String)
	 * @see #getIndex(String)
	 */
	public boolean isInGroupList(String gid){
		return getGroupInfoByGid(gid) != null;
	}

	/**
	 * 到本地缓存中查找给定id的群信息对象。
	 *
	 * @param gid 群id
	 * @return 代表一个群聊的对象，找不到时返回null
	 */
	public GroupEntity getGroupInfoByGid(String gid) {
		if (groupsListData != null) {
			for (GroupEntity ge : groupsListData.getDataList()) {
				// Does a linear scan and returns the first entity whose g_id equals gid. A null
				// gid never matches, so the result is null.
				if (ge.getG_id().equals(gid)) {
					return ge;
				}
			}
		}
		return null;
	}

	/**
	 * 查找本地缓存中群聊的索引位置.
	 *
	 * @param gid 群聊id
	 * @return -1表示群聊没有在缓存中找到，否则表示对应的索引位置
	 */
	public int getIndex(String gid) {
		int r = -1;
		if (groupsListData != null) {
			// Scans by position so it can return the index. With cached g_ids ["5","9"] and gid
			// "9", the result is 1, and for "7" it stays -1.
			for (int i = 0; i < groupsListData.getDataList().size(); i++) {
				GroupEntity group = groupsListData.get(i);
				if (group.getG_id().equals(gid)) {
					r = i;
					break;
				}
			}
		}
		return r;
	}

	/**
	 * 查找本地缓存中群聊的索引位置.
	 *
	 * @param group 群聊数据对象
	 * @return -1表示群聊没有在缓存中找到，否则表示对应的索引位置
	 */
	public int getIndex(GroupEntity group) {
		return getIndex(group.getG_id());
	}

	/**
	 * 检查本地缓存中根据指定索引位置能否取到一个有效的群聊信息.
	 *
	 * @param index 要查找的数据的索引
	 * @return true表示能取到一个有效的对象，否则表示取不到
	 */
	public boolean checkIndexValid(int index) {
		// The valid range is 0 to size - 1 inclusive. With size 3, indexes 0, 1 and 2 pass, while
		// 3 and -1 fail.
		if (index >= 0 && index <= groupsListData.getDataList().size() - 1) {
			return true;
		}
		return false;
	}

	/**
	 * 返回本地内存缓存的群聊信息列表大小.
	 *
	 * @return
	 */
	public int size(){
		return groupsListData.getDataList().size();
	}

	public void refreshGroupsAsync(Context context) {
		// The anonymous subclass sends the fetched list into putGroups, so a finished refresh
		// updates the cache and notifies observers just as a direct call would.
		RefreshGroupsAsync refreshGroupsAsync = new RefreshGroupsAsync(context) {
			@Override
			protected void postData(ArrayList<GroupEntity> newDatas) {
				putGroups(newDatas);
			}
		};

		// Execution starts here, and the cache changes only once postData is invoked with the
		// result.
		refreshGroupsAsync.execute();
	}

	/**
	 * Returns the live observable itself, so callers register observers on it and see every later
	 * change made through this provider.
	 */
	public ArrayListObservable<GroupEntity> getGroupsData() {
		return groupsListData;
	}

	/**
	 * 生成一个内存对象，专门用于表达聊天系统中默认的"世界频道"，
	 * 使其能像群聊一样去处理。G_id约定为“-1”。
	 *
	 * @return
	 */
	public static GroupEntity getDefaultWordChatEntity(){
		GroupEntity ge = new GroupEntity();
		ge.setG_id("-1");
		ge.setG_name(DEFAULT_GROUP_NAME_FOR_BBS);

		return ge;
	}


	public static DataFromServer getGroupsListFromServer(Context context){
		// A request needs the local user's uid. Without a logged-in user the method shows the
		// fatal-error alert and returns a default failed result, and no HTTP call is made.
		UserEntity u = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(u == null) {
			ToolKits.fetalErrorAlert(context);
			return DataFromServer.createDefaultFailed();
		}

		return HttpRestHelper.submitGetGroupsListFromServer(u.getUser_uid());
	}

	/**
	 * 当前群聊是不是我的创建的。
	 * @param gid
	 * @return
	 */
	public static boolean isThisGroupOwner(String gid){
		// Reads the cache held by the application's IM client manager rather than any particular
		// instance. A group that is not cached counts as not owned.
		GroupEntity ge = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
		if (ge != null)
		{
			return isGroupOwner(ge.getG_owner_user_uid());
		}
		return false;
	}

	/**
	 * 判断群主uid是不是我。
	 * @return 如果群聊（创建者）uid是我自己则返回true，否则返回false
	 */
	public static boolean isGroupOwner(String g_owner_user_uid){
		return MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid().equals(g_owner_user_uid);
	}

	public static String getMyNickNameInGroupEx(Context context, String groupId){
		String result = null;
		// Any exception on the lookup path is logged as a warning, and the method then returns
		// null instead of a nickname.
		try
		{
			// 获取该群聊在本地缓存中的信息
			GroupEntity groupInfo = MyApplication.getInstance2().getIMClientManager()
					.getGroupsProvider()
					.getGroupInfoByGid(groupId);
			if(groupInfo != null)
				result = getMyNickNameInGroup(context,groupInfo.getNickname_ingroup());
			else
				result = getMyNickNameInGroup(context,null);
		}
		catch(Exception e)
		{
			Log.w(TAG, e);
		}
		return result;
	}

	public static String getMyNickNameInGroup(Context context, String nickname_ingroup){
		// Falls back to the local user's nickname when the group nickname is null or blank. With
		// no local user it returns an empty string. So a group nickname of "  " with user nickname
		// "Tom" yields "Tom".
		if(CommonUtils.isStringEmpty(nickname_ingroup, true)){
			UserEntity u = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
			return u != null?u.getNickname():"";
		}

		return nickname_ingroup;
	}

	public static String getNickNameInGroup(String nickName, String nickname_ingroup){
		// Same fallback rule as getMyNickNameInGroup, except the fallback name is passed in. This
		// lets it resolve any member's display name.
		if(CommonUtils.isStringEmpty(nickname_ingroup, true)){
			return nickName;
		}

		return nickname_ingroup;
	}

	/**
	 * 刷新群头像之后应该做的处理（准确说是更新本地缓存的一些键值而已）。
	 */
	public void refreshGroupImageUpdateTimestamp(String gid){
		if (gid != null){
			GroupEntity ge = getGroupInfoByGid(gid);
			refreshGroupImageUpdateTimestamp(ge);
		}
	}

	/**
	 * 刷新群头像之后应该做的处理（准确说是更新本地缓存的一些键值而已）。
	 */
	public void refreshGroupImageUpdateTimestamp(GroupEntity ge){
		if(ge != null){
			// Setting the current time changes the string that getGroupImageUpdateTimestampS
			// returns. That string is the Glide signature, so the next avatar load skips the old
			// cached image.
			ge.setGroupImageUpdateTimestamp(System.currentTimeMillis());
			Log.v(TAG, "注意：正在刷新群id=" + ge.getG_id() + ", gname=" + ge.getG_name() + " 的GroupImageUpdateTimestamp！");
		}
	}

	/**
	 * 返回群头像最近更新时间戳的字符串形式（可用作图片加载的签名）。
	 *
	 * @param gid 群id
	 * @return 群不在缓存中或时间戳未设置时返回null
	 */
	public String getGroupImageUpdateTimestampS(String gid){
		String result = null;
		GroupEntity ge = getGroupInfoByGid(gid);

		if(ge != null) {
			// A timestamp of zero or less means it was never refreshed, so null is returned and
			// the image load gets no signature.
			if(ge.getGroupImageUpdateTimestamp() > 0)
				result = String.valueOf(ge.getGroupImageUpdateTimestamp());
		}

		return result;
	}
}
