/*
 * Runs the camera QR scanner on top of CaptureActivity, set up for QR-only, full-area decoding,
 * and adds a popup for decoding a code from a gallery photo instead. Photo decoding runs on a
 * background task, and a decoded string is returned to the caller through setResult with the
 * CameraScan result extra before the screen finishes. The static gotoQrCodeScan starts this screen
 * for result once camera permission is granted. The static processQRCodeScanResult, called by the
 * receiving activity, splits the text into scheme and value and opens the matching friend-info or
 * join-group screen.
 */
package com.selsatec.chat.logic.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.AppManager;
import com.selsatec.android.PhotoHelper;
import com.selsatec.android.widget.ChoiceItemPopWindow;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.x.StatusBarUtils;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.qrcode.utils.QRCodeScheme;
import com.selsatec.chat.logic.sns_group.JoinGroupActivity;
import com.selsatec.chat.network.http.async.QueryFriendInfo;
import com.selsatec.chat.permission3.PermissionManager;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.epc.common.util.CommonUtils;
import com.king.zxing.CameraScan;
import com.king.zxing.CaptureActivity;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;
import com.king.zxing.util.CodeUtils;

import java.io.IOException;

/**
 * 2维码扫码界面的Activity实现类.
 *
 */
public class QRCodeScanActivity extends CaptureActivity {
	private final static String TAG = QRCodeScanActivity.class.getSimpleName();
	
	private View ivMore = null;
	private MorePopWindow menuWindow = null; // 自定义的弹出框类   
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The parent's onCreate runs first, then the activity is registered with AppManager; the
		// removal in onDestroy must stay paired with it.
		super.onCreate(savedInstanceState);
		// add the activity to lists
		AppManager.getAppManager().addActivity(this);
		this.initViews();
	}
	
	private void initViews() {
		StatusBarUtils.immersiveStatusBar(this, this.findViewById(R.id.toolbar), 0);
		TextView tvTitle = (TextView)this.findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.qrcode_scan_activity_title);
		// The right toolbar view is made visible and becomes the entry to the select-from-album
		// popup.
		this.ivMore = (View)this.findViewById(R.id.ivRight);
		this.ivMore.setVisibility(View.VISIBLE);
		this.ivMore.setOnClickListener(v -> showMenuWindow());
		
		XToolKits.avoidNavigationBars(this.findViewById(R.id.qrcode_scan_activity_bottom_root));
	}
	
	/**
	 * A new popup is created on each call, and its listener reacts only to the select-from-photo
	 * button, passing no view to onFromPhoto.
	 */
	public void showMenuWindow() {
		// 弹出框中各按钮的点击事件
        View.OnClickListener itemsOnClick = new View.OnClickListener(){
              
            public void onClick(View v) {
            	menuWindow.dismiss();
                if (v.getId() == R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto) {  // 从相册选择
                	onFromPhoto(null);
                }
            }
        };
        menuWindow = new MorePopWindow(QRCodeScanActivity.this, itemsOnClick);
        menuWindow.showAtLocationA15(this.findViewById(R.id.qrcode_scan_activity_MainLL));	
	}
	
	@Override
	protected void onDestroy() {
		// remove the activity from lists
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public int getLayoutId() {
		return R.layout.qrcode_scan_activity;
	}

	@Override
	public void initCameraScan() {
		// The parent's setup runs first; the scanner from getCameraScan then gets vibration, beep,
		// auto-zoom and a MultiFormatAnalyzer built from decodeConfig.
		super.initCameraScan();
		//全区域识别，建议保留，有特殊需求可以自行关闭
		DecodeConfig decodeConfig = new DecodeConfig();
		decodeConfig.setHints(DecodeFormatManager.QR_CODE_HINTS)//如果只有识别二维码的需求，这样设置效率会更高，不设置默认为DecodeFormatManager.QR_CODE_HINTS
			.setFullAreaScan(true)//设置是否全区域识别，默认false
			.setAreaRectRatio(0.8f)//设置识别区域比例，默认0.8，设置的比例最终会在预览区域裁剪基于此比例的一个矩形进行扫码识别
			.setAreaRectVerticalOffset(0)//设置识别区域垂直方向偏移量，默认为0，为0表示居中，可以为负数
			.setAreaRectHorizontalOffset(0);//设置识别区域水平方向偏移量，默认为0，为0表示居中，可以为负数
		getCameraScan().setVibrate(true)//设置是否震动，默认为false
			.setPlayBeep(true)//设置是否播放音效，默认为false
			.setNeedAutoZoom(true)//二维码太小时可自动缩放
			.setAnalyzer(new MultiFormatAnalyzer(decodeConfig));
	}
	
	/**
	 * Finishes without setting a result, so the caller receives no scan text.
	 */
	public void onBackClick(View v) {
		this.finish();
	}
	
	/**
	 * 显示我的2维码名片。
	 */
	public void onShowMyCard(View v) {
		// When the factory returns null, nothing is started.
		Intent i = IntentFactory.createQRCodeGenerateMyIntent(this);
		if(i != null)
			startActivity(i);
	}
	/**
	 * 从相册选择2维码图片后识别之。
	 */
	public void onFromPhoto(View v) {
		// Request code 1019 is matched in onActivityResult, which loads the chosen image and
		// passes it to parseQRCodeFromPhoto.
		PhotoHelper.choosePhoto3(this, 1019);
	}
	private void parseQRCodeFromPhoto(final Bitmap bitmap) {
		// A null bitmap is only logged, with no dialog, and the screen stays open.
		if(bitmap == null) {
			Log.w(TAG, "无效的参数：bitmap=null!");
			return;
		}
		(new DataLoadingAsyncTask2<Object, Integer, String>(this, this.getString(R.string.qrcode_scan_activity_scaning)) {
			@Override
			protected String doInBackground(Object[] objects) {
				// 从位图中解析2维码
				return CodeUtils.parseQRCode(bitmap);
			}

			@Override
			protected void onPostExecuteImpl(Object resultObj) {
				String result = (String)resultObj;
				
				// On failure the error dialog is shown and the scanner stays open for another try.
				if (result == null) {
					Log.w(TAG, "二维码识别失败，识别从相册中选择的图片后result=null!");
					WidgetUtils.showWithDialog(QRCodeScanActivity.this
							, QRCodeScanActivity.this.getString(R.string.general_error)
							, QRCodeScanActivity.this.getString(R.string.qrcode_scan_activity_distinguish_fail));
					return;
				}
				
				/* 有些二维码（如果名片二维码）是“分享”性质，因扫码者还可以再次把名片作为分享发给其它人，所以扫码后需要给扫码结果一个反馈
				 * 此时，如果直接把后面的业务流程放到这里显示，会导致结果页面覆盖此页面，这样的话扫码器就没意义了（扫器是一扫就得，想再扫就得再次显式打开，不符合扫码的产品习惯）
				 * 此处改使用系统推荐的接口：通过setResult系列把结果返回上级activity来解决此问题 */
    			Intent intent = new Intent();
                // This is the same extra key that CameraScan.parseScanResult reads in the caller,
                // so a photo result is handled exactly like a camera scan.
                intent.putExtra(CameraScan.SCAN_RESULT, result);
                QRCodeScanActivity.this.setResult(Activity.RESULT_OK, intent);
                QRCodeScanActivity.this.finish();
			}
		}).execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//处理从相册选择的图片
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Only request 1019 is handled; other codes, a cancelled pick or a null intent fall
            // through with nothing done.
            switch (requestCode) {
			case 1019: 
				try {
					// An IOException while loading the image is logged and shown to the user in a
					// dialog.
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
					if(bitmap == null) {
						Log.w(TAG, "二维码识别失败，从相册中选择的图片bitmap=null!");
						WidgetUtils.showWithDialog(this
								, getString(R.string.general_error)
								, getString(R.string.qrcode_scan_activity_distinguish_fail));
						return;
					}
					
					parseQRCodeFromPhoto(bitmap);
				} catch (IOException e) {
					Log.w(TAG, e);
					WidgetUtils.showWithDialog(this
							, getString(R.string.general_error)
							, getString(R.string.qrcode_scan_activity_distinguish_fail));
				}
                return;
            }
        }
	}
	
	/**
	 * 自定义的弹出框类 
	 */
	private class MorePopWindow extends ChoiceItemPopWindow {
		private Button btnSelectFromPhoto, btnCancel;   // 从相册选择、取消对应的按钮
		
		/** 构造方法. */
		public MorePopWindow(Activity context, View.OnClickListener itemsOnClick) {
			super(context, itemsOnClick, R.layout.qrcode_scan_activity_popmenu_dialog
					, R.id.qrcode_scan_activity_popmenu_dialog_pop_layout);
		}

		/**
		 * Cancel gets the base class's cancel listener, and the photo button uses the shared
		 * listener built in showMenuWindow.
		 */
		@Override
		protected void initContentViewComponents(View menuView) {
			// 从相册选择、取消对应的按钮都初始化
	        btnSelectFromPhoto = (Button) menuView.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto);
	        btnCancel = (Button) menuView.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_cancel);
	        
	        // 取消按钮
	        btnCancel.setOnClickListener(createCancelClickListener());
	        // 设置其它按钮监听
	        btnSelectFromPhoto.setOnClickListener(mItemsOnClick);
		}
	}
	
	/**
	 * 打开2维码扫描界面.
	 * 
	 * @param parentActivity 调用此方法的父Activity
	 */
	public static void gotoQrCodeScan(Activity parentActivity) {
		// The scanner starts only inside the permission callback, for result with request code
		// 1018, so the text returns to parentActivity's onActivityResult. If the start throws, an
		// error dialog is shown, and a failure while showing it is just logged.
		PermissionManager.requestPermission_CARMERA(parentActivity, (observable, arg) -> {
			try {
				ActivityCompat.startActivityForResult(parentActivity, IntentFactory.createQRCodeScanIntent(parentActivity), 1018
						, null);
			} catch (Exception e) {
				Log.w(TAG, e);

				try {
					WidgetUtils.showWithDialog(parentActivity, parentActivity.getString(R.string.general_error)
							, parentActivity.getString(R.string.qrcode_scan_activity_not_surpport_camera));
				} catch (Exception ee) {
					Log.w(TAG, ee);
				}
			}
		}, null);
	}
	
	/**
	 * 2维码扫描结果处理.
	 * 本方法由具体2维码业务来定义每一种scheme types类型要作哪些处理。
	 * 
	 * @param activity 扫描结果接收处activity
	 * @param originalQrcodeStr 扫2维码得到的原始字符串
	 */
	public static void processQRCodeScanResult(Activity activity, String originalQrcodeStr) {
		// A null string shows the invalid-code toast. Otherwise the text is parsed into scheme and
		// value, and both must be non-blank before dispatch.
		if(originalQrcodeStr != null) {
			try {
				// 按照scheme通信协议约定，解析出数据对象
				QRCodeScheme.QRCodeData dto = QRCodeScheme.parseCodeData(originalQrcodeStr);
				// 余下的判断，将判断，如果是成员userid号则展示出来，如果是群id号则也给与对应显示
				String scheme = dto.getScheme();
				String value = dto.getValue();
				if(!CommonUtils.isStringEmpty(scheme, true) 
						&& !CommonUtils.isStringEmpty(value, true)) {
					// Matching is exact string equality on the full scheme prefix. Add-user opens
					// the user info screen with the value as user id, and join-group opens the
					// join screen with the value as group id. Any other scheme shows the
					// unsupported-content toast.
					switch (scheme) {
					// 扫2维码交友
					case "52im_rainbowchat://add_user/":
						QueryFriendInfo.gotoWatchUserInfo(activity, value, null);
						break;
					// 扫2维码加群
					case "52im_rainbowchat://join_group/":
						// 2维码扫码群加入处理
						activity.startActivity(IntentFactory.createJoinGroupIntent(activity, value, JoinGroupActivity.JOIN_BY_SCAN_QRCODE));
						break;
					// 其它(暂未支持或非本应用内容的)
					default:
						WidgetUtils.showToastLong(activity, activity.getString(R.string.qrcode_scan_activity_not_surpport_qrcontent)
								, WidgetUtils.ToastType.INFO);
						break;
					}
				}
				else {
					WidgetUtils.showToastLong(activity, activity.getString(R.string.qrcode_scan_activity_not_invalid_qrcode)
							, WidgetUtils.ToastType.INFO);
				}
			}
			catch (Exception e) {
				// Any parse or navigation exception is only logged, and the user sees no toast in
				// that case.
				Log.w(TAG, e);
			}
		}
		else {
			WidgetUtils.showToastLong(activity, activity.getString(R.string.qrcode_scan_activity_not_invalid_qrcode)
					, WidgetUtils.ToastType.INFO);
		}
	}
}
