/*
 * Loads network images into ImageViews through Glide, with optional cache-busting signature,
 * rounded corners, placeholder and error images, and cache bypass. Overloads that take a Context
 * or Fragment only obtain a RequestManager and delegate to the RequestManager variant, which
 * builds RequestOptions. The avatar and group variants first work out the download URL, and the
 * group variant also derives its signature from the GroupsProvider timestamp. Cache bypass flags
 * are applied only while the IM connection is up, so cached images still show offline.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.avatar.AvatarHelper;
import com.selsatec.chat.logic.sns_group.GroupsFragment;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

public class ImageCacheLoader{
	public static void loadImgWithGlide(Context context
			, String url
			, String signatureKey
			, ImageView imgCover
			, int roundCornerWidth	// 0表示无圆角
			, int defaultImageId	// -1表示不显示默认图片
			, int errorImageId	// -1表示不显示错误图片
			, boolean dontDiskCache
			, boolean skipMemoryCache
			){
		RequestManager rm = Glide.with(context);
		loadImgWithGlide(rm, url, signatureKey, imgCover, roundCornerWidth, defaultImageId, errorImageId, dontDiskCache, skipMemoryCache);
	}

	public static void loadImgWithGlide(androidx.fragment.app.Fragment fragment
			, String url
			, String signatureKey
			, ImageView imgCover
			, int roundCornerWidth	// 0表示无圆角
			, int defaultImageId	// -1表示不显示默认图片
			, int errorImageId	// -1表示不显示错误图片
			, boolean dontDiskCache
			, boolean skipMemoryCache
	){
		// Glide.with(fragment) ties the request to the fragment's lifecycle, so loads pause or
		// cancel with it.
		RequestManager rm = Glide.with(fragment);
		loadImgWithGlide(rm, url, signatureKey, imgCover, roundCornerWidth, defaultImageId, errorImageId, dontDiskCache, skipMemoryCache);
	}

	public static void loadImgWithGlide(RequestManager rm
			, String url
			, String signatureKey
			, ImageView imgCover
			, int roundCornerWidth	// 0表示无圆角
			, int defaultImageId	// -1表示不显示默认图片
			, int errorImageId	// -1表示不显示错误图片
			, boolean dontDiskCache
			, boolean skipMemoryCache
	){

		RequestOptions requestOptions = new RequestOptions();
		if(signatureKey != null) {
			// 为什么要加签名：因为Glide要借助它来判断某个具体的图片资源
			// 是否被更新了（即：如果同样url的图片在服务端更新了，那
			// 本地因为Glide缓存的问题，是不会及时反馈最新的图片资源文
			// 件到界面上的，所以必须借助此签名来判断是否有更新）。也可以
			// 理解为：此签名的更新将导致Glide强制重新加载前面url给定的资源哦！
			requestOptions = requestOptions.signature(new ObjectKey(signatureKey));
		}

		// The width is in dp and is converted to pixels here. CenterCrop runs before
		// RoundedCorners so the corners are cut on the cropped image.
		if (roundCornerWidth > 0) {
			requestOptions = requestOptions.optionalTransform(new MultiTransformation(
					new CenterCrop()
					, new RoundedCorners(WidgetUtils.dip2px(MyApplication.getInstance2(), roundCornerWidth)))
			);
		}

		// Only positive resource ids are applied, so both -1 and 0 mean no placeholder. The error
		// image below follows the same rule.
		if (defaultImageId > 0) {
			requestOptions = requestOptions.placeholder(defaultImageId);
		}

		if (errorImageId > 0) {
			requestOptions = requestOptions.error(errorImageId);
		}

		// 在当前未连接上服务器的时候，图片的下载将肯定失败，此时缓存加载就有意义了哦
		boolean requiredCache = ClientCoreSDK.getInstance().isConnectedToServer();

		// Offline, both bypass flags are ignored. For example, dontDiskCache true while
		// disconnected still reads the disk cache.
		if (dontDiskCache && requiredCache) {
			requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
		}

		if (skipMemoryCache && requiredCache) {
			requestOptions = requestOptions.skipMemoryCache(true);
		}

		// The cross-fade transition blends the placeholder into the loaded image instead of
		// swapping it abruptly.
		rm
				.load(url)
				.transition(DrawableTransitionOptions.with(new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
				.apply(requestOptions)
				.into(imgCover);
	}

	public static void loadAvatarImgWithGlide(RequestManager rm
			, String uid
			, String signatureKey
			, ImageView imgCover
			, int roundCornerWidth	// 0表示无圆角
			, int defaultImageId	// -1表示不显示默认图片
			, boolean dontDiskCache
			, boolean skipMemoryCache
	){
		// The avatar URL is built from the uid alone, so a changed avatar at the same URL needs a
		// new signatureKey to show.
		String url = AvatarHelper.getUserAvatarDownloadURL2022(uid);

		// One resource id serves as both placeholder and error image, so a failed avatar load
		// keeps showing the default.
		loadImgWithGlide(rm, url, signatureKey, imgCover, roundCornerWidth, defaultImageId, defaultImageId, dontDiskCache, skipMemoryCache);
	}

	public static void loadAvatarImgWithGlide(Context context
			, String uid
			, String signatureKey
			, ImageView imgCover
			, int roundCornerWidth	// 0表示无圆角
			, int defaultImageId	// -1表示不显示默认图片
			, boolean dontDiskCache
			, boolean skipMemoryCache
	){
		RequestManager rm = Glide.with(context);
		loadAvatarImgWithGlide(rm, uid, signatureKey, imgCover, roundCornerWidth, defaultImageId, dontDiskCache, skipMemoryCache);
	}

	public static void loadAvatarImgWithGlide(Fragment fragment
			, String uid
			, String signatureKey
			, ImageView imgCover
			, int roundCornerWidth	// 0表示无圆角
			, int defaultImageId	// -1表示不显示默认图片
			, boolean dontDiskCache
			, boolean skipMemoryCache
	){
		RequestManager rm = Glide.with(fragment);
		loadAvatarImgWithGlide(rm, uid, signatureKey, imgCover, roundCornerWidth, defaultImageId, dontDiskCache, skipMemoryCache);
	}

	public static void loadGroupImgWithGlide(RequestManager rm
			, String gid
			, ImageView imgCover
			, int roundCornerWidth	// 0表示无圆角
			, boolean skipMemoryCache
			, int defaultImageId	// -1表示使用默认群头像
			){
		// Only -1 is replaced with the default group icon. Any other value, 0 included, passes
		// through, and loadImgWithGlide ignores non-positive ids.
		if(defaultImageId == -1)
			defaultImageId = R.drawable.groupchat_groups_icon_default;

		// 在当前未连接上服务器的时候，图片的下载将肯定失败，此时缓存加载就有意义了哦
		boolean requiredCache = ClientCoreSDK.getInstance().isConnectedToServer();

		// 以本地缓存的群头像更新时间戳作为签名
		GroupsProvider gp = MyApplication.getInstance2().getIMClientManager().getGroupsProvider();
		String signatureKey = null;
		// Without a provider or a timestamp the signature stays null, and the URL alone keys the
		// cache.
		if(gp != null)
			signatureKey = gp.getGroupImageUpdateTimestampS(gid);
		// The connection state is passed as dontDiskCache, so while connected group images never
		// use the disk cache, and while offline the cached copy is used.
		loadImgWithGlide(rm, GroupsFragment.getGroupAvatarDownloadURL(gid), signatureKey, imgCover
				, roundCornerWidth, defaultImageId, defaultImageId
				, requiredCache, skipMemoryCache && requiredCache);
	}
}
