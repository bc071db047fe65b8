/*
 * Wraps runtime permission requests through XXPermissions behind static entry points, one per
 * feature group: location, notifications, media storage, camera and microphone. Each entry point
 * builds its IPermission array and hands it to requestPermission. Most of them also supply a
 * default denied handler, which logs and shows a warning toast, when the caller passes none.
 * requestPermission turns the permissions into readable names with PermissionConverter and starts
 * the request with PermissionInterceptor and PermissionDescription attached. It then sends the
 * outcome to one of two java.util.Observer callbacks, each getting a List<String> of names as its
 * update argument.
 */
package com.selsatec.chat.permission3;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

public class PermissionManager {
	private static final String TAG = PermissionManager.class.getSimpleName();
	

	/**
	 * 功能说明：动态权限申请-地理位置定位权限（粗略+精确）。
	 */
	public static void requestPermission_LOCATION(Activity activity
			, Observer obsOnGranted
			, Observer obsOnDenied) {
		// Coarse and fine location go in one request, so one result callback covers both, and both
		// must be granted for the granted observer to fire.
		IPermission[] pemmisions = new IPermission[] {
				PermissionLists.getAccessCoarseLocationPermission()
				, PermissionLists.getAccessFineLocationPermission()
		};
		// A null obsOnDenied is swapped for a lambda that warns with a toast, so the user always
		// sees a denial. showSettingIfNever is fixed to true here.
		requestPermission(activity
				, obsOnGranted
				, obsOnDenied==null
				? (o, permissionNamesObj) -> {
					// The cast holds because onDenied in requestPermission always passes the
					// List<String> of denied nicknames as the update argument.
					List<String> permissionNames = (List<String>) permissionNamesObj;
					// The whole list is passed as one format argument, so index 0 of the resource
					// pattern receives it as a single value.
					String message = MessageFormat.format(activity.getResources()
							.getString(R.string.rb_permission_fail_to_cancel),
							permissionNames);
					Log.w(TAG, "[动态权限onDenied]" + message);
					WidgetUtils.showToastLong(activity, message, WidgetUtils.ToastType.WARN);
				}
				: obsOnDenied,
				true,
				// 本次要申请的权限
				pemmisions);
	}

	/**
	 * 功能说明：动态权限申请-通知权限。
	 */
	public static void requestPermission_POST_NOTIFICATIONS(Context activity
			, Observer obsOnGranted
			, Observer obsOnDenied) {
		// Unlike its siblings this takes a Context, and the fallback toast and resource lookup use
		// that same Context.
		IPermission[] pemmisions = new IPermission[] {
				PermissionLists.getPostNotificationsPermission()
		};
		requestPermission(activity
				, obsOnGranted
				, obsOnDenied==null
				? (o, permissionNamesObj) -> {
					List<String> permissionNames = (List<String>) permissionNamesObj;
					String message = MessageFormat.format(activity.getResources()
							.getString(R.string.rb_permission_fail_to_cancel),
							permissionNames);
					Log.w(TAG, "[动态权限onDenied]" + message);
					WidgetUtils.showToastLong(activity, message, WidgetUtils.ToastType.WARN);
				}
				: obsOnDenied,
				true,
				// 本次要申请的权限
				pemmisions);
	}

	/**
	 * 功能说明：动态权限申请-存储权限（媒体图片、视频、音频及用户所选的媒体）。
	 */
	public static void requestPermission_STORAGE(Activity activity
			, Observer obsOnGranted
			, Observer obsOnDenied
			, boolean showSettingIfNever) {
		// All four media permissions go in one request, so a denial of any one of them sends the
		// call to the denied observer.
		IPermission[] pemmisions = new IPermission[] {
				PermissionLists.getReadMediaImagesPermission()
				, PermissionLists.getReadMediaVideoPermission()
				, PermissionLists.getReadMediaAudioPermission()
				// 用户仅允许访问所选照片/视频时的部分访问权限
				, PermissionLists.getReadMediaVisualUserSelectedPermission()
		};
		requestPermission(activity
				, obsOnGranted
				, obsOnDenied
				, showSettingIfNever
				// 本次要申请的权限
				, pemmisions);
	}

	/**
	 * The caller's denied observer is passed through as is, with no fallback toast, so a null one
	 * means a denial is only logged.
	 */
	public static void requestPermission_STORAGE_$_POST_NOTIFICATIONS(Activity activity
			, Observer obsOnGranted
			, Observer obsOnDenied
			, boolean showSettingIfNever) {
		IPermission[] pemmisions = new IPermission[] {
				PermissionLists.getReadMediaImagesPermission()
				, PermissionLists.getReadMediaVideoPermission()
				, PermissionLists.getReadMediaAudioPermission()
				, PermissionLists.getReadMediaVisualUserSelectedPermission()
				, PermissionLists.getPostNotificationsPermission()
		};
		requestPermission(activity
				, obsOnGranted
				, obsOnDenied
				, showSettingIfNever
				, pemmisions);
	}

	/**
	 * 功能说明：动态权限申请-拍照+录音权限。
	 */
	public static void requestPermission_CAMERA_$_RECORD_AUDIO(Activity activity
			, Observer obsOnGranted
			, Observer obsOnDenied) { 
		IPermission[] pemmisions = new IPermission[] {
				PermissionLists.getCameraPermission()
				, PermissionLists.getRecordAudioPermission()
		};
		requestPermission(activity
				, obsOnGranted
				, obsOnDenied==null
				? (o, permissionNamesObj) -> {
					List<String> permissionNames = (List<String>) permissionNamesObj;
					String message = MessageFormat.format(activity.getResources()
							.getString(R.string.rb_permission_fail_to_cancel),
							permissionNames);
					Log.w(TAG, "[动态权限onDenied]" + message);
					WidgetUtils.showToastLong(activity, message, WidgetUtils.ToastType.WARN);
				}
				: obsOnDenied,
				true,
				// 本次要申请的权限
				pemmisions);
	}

	/**
	 * 功能说明：动态权限申请-拍照权限。
	 */
	public static void requestPermission_CARMERA(Activity activity
			, Observer obsOnGranted
			, Observer obsOnDenied) {
		IPermission[] pemmisions = new IPermission[] {
				PermissionLists.getCameraPermission()
		};
		requestPermission(activity
				, obsOnGranted
				, obsOnDenied==null
				? (o, permissionNamesObj) -> {
					List<String> permissionNames = (List<String>) permissionNamesObj;
					String message = MessageFormat.format(activity.getResources()
							.getString(R.string.rb_permission_fail_to_cancel),
							permissionNames);
					Log.w(TAG, "[动态权限onDenied]" + message);
					WidgetUtils.showToastLong(activity, message, WidgetUtils.ToastType.WARN);
				}
				: obsOnDenied,
				true,
				// 本次要申请的权限
				pemmisions);
	}
	
	/**
	 * 功能说明：动态权限申请-录音权限。
	 */
	public static void requestPermission_RECORD_AUDIO(Activity activity
			, Observer obsOnGranted
			, Observer obsOnDenied) {
		IPermission[] pemmisions = new IPermission[] {
				PermissionLists.getRecordAudioPermission()
		};
		requestPermission(activity
				, obsOnGranted
				, obsOnDenied==null
				? (o, permissionNamesObj) -> {
					List<String> permissionNames = (List<String>) permissionNamesObj;
					String message = MessageFormat.format(activity.getResources()
							.getString(R.string.rb_permission_fail_to_cancel),
							permissionNames);
					Log.w(TAG, "[动态权限onDenied]" + message);
					WidgetUtils.showToastLong(activity, message, WidgetUtils.ToastType.WARN);
				}
				: obsOnDenied,
				true,
				// 本次要申请的权限
				pemmisions);
	}

	/**
	 * 功能说明：动态权限申请（核心实现）。
	 */
	public static void requestPermission(Context activity
			, Observer obsOnGranted
			, Observer obsOnDenied
			// 当前实现中未使用
			, boolean showSettingIfNever, 
			IPermission... pemmisions) {
		// 转成人类可识别的权限名称，用于日志和回调
		List<String> permissionAllNames = PermissionConverter.getNickNameListByPermissions(
				activity, Arrays.asList(pemmisions), true);
		Log.i(TAG, "[动态权限requestPermission]权限"
				+ Arrays.toString(permissionAllNames.toArray()) 
				+ "正在请求中。。。");
		
		// The result comes back through the callback and not through a return value, so callers
		// must act inside their observers. A new interceptor and description object is made for
		// each request.
		XXPermissions.with(activity)
				        .permissions(pemmisions)
				        .interceptor(new PermissionInterceptor())
						.description(new PermissionDescription())
				        .request(new OnPermissionCallback() {

							@Override
							public void onResult(List<IPermission> grantedList
									, List<IPermission> deniedList) {
								// Only an empty denied list counts as success. A partial grant
								// goes to onDenied, and the granted observer is not called at all.
								boolean allGranted = deniedList.isEmpty();
								if (!allGranted) {
									// 失败
									onDenied(deniedList);
								}
								else {
									// 成功
									onGranted(grantedList, true);
								}
							}
							
							// 权限获取成功的回调
							private void onGranted(List<IPermission> grantedList
									, boolean allGranted) {
								Log.i(TAG, "[动态权限onGranted]【全部】"
										+ "权限" + permissionAllNames + "获取成功。");
								if (obsOnGranted != null) {
									// The observer gets permissionAllNames, meaning every
									// requested name rather than grantedList, and a null
									// Observable.
									obsOnGranted.update(null, permissionAllNames);
								}
					        }
							
							// 权限获取失败的回调
							private void onDenied(List<IPermission> deniedList) {
								// Names are rebuilt from deniedList alone. If camera is granted
								// and microphone denied, the observer receives only the
								// microphone's name.
								List<String> deniedPermissionNames = PermissionConverter
										.getNickNameListByPermissions(activity
												, deniedList
												, true);
								Log.e(TAG, "[动态权限onDenied]权限"
										+ Arrays.toString(deniedPermissionNames.toArray())
										+ "获取失败！");
								
								if (obsOnDenied != null) {
									obsOnDenied.update(null, deniedPermissionNames);
								}
							}
				        
				        });
	}
}
