/*
 * Holds the current user's gift package as a map from gift ident to GiftInPackage. loadDatas
 * empties the map, queries the server for the logged-in user's gifts and rebuilds the map from the
 * JSON rows, and hasLoaded records whether that rebuild happened. receivedNewGift then updates
 * counts in place as gifts arrive. getGiftsInPackageData exposes the same live map, so callers see
 * and can change this state directly.
 */
package com.selsatec.chat.logic.chat_friend.gift.model;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.epc.common.util.MapNoHash;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Vector;

/**
 * 本类负责从服务端加载当前用户包袱中的礼物信息。
 * <p>
 *
 */
@SuppressWarnings({"unused","rawtypes"})
public class GiftInPackageMeta
{
	private static final String TAG = GiftInPackageMeta.class.getSimpleName();
	//# 包袱里的“礼物数据”
	private MapNoHash<String, GiftInPackage> giftsInPackageData = new MapNoHash<String, GiftInPackage>();
	//# 本对象是否已被加载了数据
	private boolean hasLoaded = false;
	
	public GiftInPackageMeta()
	{
	}
	
	//=============================================================== Methods START
	/**
	 * 清空数据，并重新加载。
	 * 
	 * @param context
	 * @return
	 */
	public GiftInPackageMeta loadDatas(Context context)
	{
		// 先清空
		clearAll();

		// 去服务端请求获得数据
		DataFromServer dfs = queryGiftsInPackageData(context);
		// A failed or skipped query leaves the map empty and hasLoaded false, because clearAll
		// already ran; only a warning is logged.
		if(dfs.isSuccess())
		{
			@SuppressWarnings("unchecked")
			Vector<Vector> rows = new Gson().fromJson((String) dfs.getReturnValue(), new TypeToken<Vector<Vector>>(){}.getType());
			if(rows != null)
			{
				for (Vector r : rows)
				{
					// Each row has five string columns in fixed order: ident, name, price,
					// drawable name, quantity. For example, a row of g1, Rose, 10, rose_img, 3
					// becomes a GiftInPackage keyed g1 with quantity 3.
					int index0 = 0;// 用于下面循环用的index，起到visual相对的解耦作用 
					//-----------
					String gift_ident = (String) r.get(index0++);//礼物标识
					String gift_name = (String) r.get(index0++);//满足条件的【礼物名称】
					String price = (String) r.get(index0++);//礼物单价（财富值）
					String res_drawable_id = (String) r.get(index0++);//礼物相关业务用到的图片资源ID标识（通过本R文件反射处理之）
					String quantity = (String) r.get(index0++);//礼物总数量
					//-----------
					GiftInPackage g = new GiftInPackage();
					g.setGift_ident(gift_ident);
					g.setGift_name(gift_name);
					g.setPrice(price);
					g.setRes_drawable_id(res_drawable_id);
					g.setQuantity(CommonUtils.getIntValue(quantity));
					//-----------
					if(gift_ident != null)
						giftsInPackageData.put(gift_ident, g);
				}
				// This is set whenever the row list parsed, even if it was empty. Rows with a null
				// ident were skipped, and a repeated ident kept its last row.
				hasLoaded = true;
			}
		}
		else
		{	
			Log.w(TAG, "礼品数据从服务端载入失败："+dfs.getReturnValue());
		}
		
		return this;
	}

	private static DataFromServer queryGiftsInPackageData(Context context)
	{
		MyApplication myApplication = MyApplication.getInstance(context);
		UserEntity localRee = myApplication.getIMClientManager().getLocalUserInfo();

		// With no logged-in user no request is sent, and a failed result is returned so loadDatas
		// takes its warning path.
		if(localRee == null)
			return new DataFromServer().setSuccess(false);
		return HttpRestHelper.queryUserGifsFromServer(localRee.getUser_uid());
	}

	/** 清空所有数据。
	 */
	public GiftInPackageMeta clearAll()
	{
		//-----
		giftsInPackageData.clear();
		//-----
		
		hasLoaded = false;
		
		return this;
	}
	
	/**
	 * 返回是否已装载了数据。
	 * @return
	 */
	public boolean isHasLoaded()
	{
		return hasLoaded;
	}

	/**
	 * 接收到一个新的礼物。
	 * 
	 * @param g
	 */
	public void receivedNewGift(Gift g)
	{
		if(g !=  null && g.getGift_ident() != null)
		{
			GiftInPackage gip = getGiftInPackage(g.getGift_ident());
			// The first gift of an ident enters the package with count 1 and each later one adds
			// 1, so receiving g1 twice leaves quantity 2. A null gift or null ident is ignored.
			if(gip == null)
			{
				gip = GiftInPackage.cloneFromGift(g);
				gip.setQuantity(1);
				// 将新收到的礼物放入“包袱”
				giftsInPackageData.put(g.getGift_ident(), gip);
			}
			else
			{
				gip.setQuantity(gip.getQuantity() + 1);
			}
		}
	}
	
	/**
	 * 
	 * @param giftIdent
	 * @return
	 */
	public GiftInPackage getGiftInPackage(String giftIdent)
	{
		if(giftIdent != null)
			return giftsInPackageData.get(giftIdent);
		return null;
	}

	/** getter for giftsInPackageData. */
	public MapNoHash<String, GiftInPackage> getGiftsInPackageData()
	{
		return giftsInPackageData;
	}

}
