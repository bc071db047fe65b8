/*
 * Holds the full gift catalogue as a map from gift ident to Gift, filled from the server by
 * loadDatas. Static helpers turn a gift's drawable name into a resource id and show it in an
 * ImageView. Loading follows the same clear, query, parse and mark-loaded steps as the package
 * data, but each row carries the text sent with the gift instead of a quantity.
 */
package com.selsatec.chat.logic.chat_friend.gift.model;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.selsatec.android.HelloR;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.GiftsPagerForSend;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.epc.common.util.MapNoHash;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Vector;

/**
 * 本类负责从服务端加载所有礼物的原始信息。
 * <p>
 *
 */
public class GiftsMeta
{
	private static final String TAG = GiftsMeta.class.getSimpleName();
	//# 本颗指定礼物的原始信息“数据”
	private MapNoHash<String, Gift> giftsData = new MapNoHash<String, Gift>();
	//# 本对象是否已被加载了数据
	private boolean hasLoaded = false;

	public GiftsMeta()
	{
	}

	/**
	 * 清空数据，并重新加载。
	 * 
	 * @return
	 */
	public GiftsMeta loadDatas()
	{
		// 先清空
		clearAll();

		// 去服务端请求获得数据
		DataFromServer dfs = queryGiftsData();
		// On failure the cleared map stays empty and hasLoaded stays false; only a warning is
		// logged.
		if(dfs.isSuccess())
		{
			@SuppressWarnings("unchecked")
			Vector<Vector> rows = new Gson().fromJson((String) dfs.getReturnValue(), new TypeToken<Vector<Vector>>(){}.getType());
			if(rows != null)
			{
				for (Vector r : rows)
				{
					// Columns are read by position: ident, name, price, drawable name, then the
					// dialogue text. A row with a null ident is dropped, and a later row with the
					// same ident replaces an earlier one.
					int index0 = 0;// 用于下面循环用的index，起到visual相对的解耦作用 
					//-----------
					String gift_ident = (String) r.get(index0++);//礼物标识
					String gift_name = (String) r.get(index0++);//满足条件的【礼物名称】
					String price = (String) r.get(index0++);//礼物单价（财富值）
					String res_drawable_id = (String) r.get(index0++);//礼物相关业务用到的图片资源ID标识（通过本R文件反射处理之）
					String res_dialogue = (String) r.get(index0++);//赠送此礼物时给对方发送的文字信息
					//-----------
					Gift g = new Gift();
					g.setGift_ident(gift_ident);
					g.setGift_name(gift_name);
					g.setPrice(price);
					g.setRes_drawable_id(res_drawable_id);
					g.setRes_dialogue(res_dialogue);
					//-----------
					if(gift_ident != null)
						giftsData.put(gift_ident, g);
				}
				hasLoaded = true;
			}
		}
		else
		{	
			Log.w(TAG, "礼品数据从服务端载入失败："+dfs.getReturnValue());
		}
		
		return this;
	}

	private static DataFromServer queryGiftsData()
	{
		return HttpRestHelper.queryGifsFromServer();
	}

	/** 清空所有数据。
	 */
	public void clearAll()
	{
		//-----
		giftsData.clear();
		//-----
		
		hasLoaded = false;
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
	 * 返回指定的 {@link Gift}对象。
	 * @param giftIdent
	 * @return
	 */
	public Gift getGift(String giftIdent)
	{
		if(giftIdent != null)
			return giftsData.get(giftIdent);
		return null;
	}

	/** getter for giftsData. */
	public MapNoHash<String, Gift> getGiftsData()
	{
		return giftsData;
	}

	/**
	 * 根据特定的 {@link Gift}对象的"Res_drawable_id"，来返回其对应的Android内置值（即，本app项目R.java里对应的数字值）。
	 * 
	 * @param res_drawable_id_str
	 * @return 找不到时返回-1
	 * @see #showGiftDrawable(Context, ImageView, String)
	 */
	public static int getGiftDrawableId(String res_drawable_id_str)
	{
		try
		{
			HelloR helloR = new HelloR();
			
			// HelloR looks the name up against the package that holds com.selsatec.chat.R, and any
			// exception from the lookup turns into -1.
			helloR.setDefaultRClassPath(com.selsatec.chat.R.class.getPackage().getName());
			// 根据R文件中值的字符串形式找到R文件中此String形式值对应到int形式值
			return helloR.drawable(res_drawable_id_str);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * 将指定的drawable资源填充到给定的 {@link ImageView}控件上（本方法内将自动解译
	 * Res_drawable_id的字符串值以填充到指定的 {@link ImageView}控件上）。
	 * 
	 * @param context
	 * @param viewImage
	 * @param res_drawable_id_str
	 */
	public static void showGiftDrawable(Context context, ImageView viewImage, String res_drawable_id_str)
	{
		try
		{
			// 从Android程序内置所有资源中根据字符串形式值找到其对应的int
			int drawable_id_int = getGiftDrawableId(res_drawable_id_str);
			// 将得到的id值贴到界面上
			viewImage.setImageDrawable(context.getResources().getDrawable(drawable_id_int));// 显示图标
		}
		catch (OutOfMemoryError e)
		{
			viewImage.setImageDrawable(context.getResources().getDrawable(R.drawable.gifts_1_default));// 显示图标
		}
		catch (Exception e)
		{
			// 因数据问题造成的崩溃等异常
			Log.w(GiftsPagerForSend.class.getSimpleName(), e);
			viewImage.setImageResource(R.drawable.gifts_1_default);
		}
	}
}
