/*
 * Shows a QR code card for either the signed-in user (add-user scheme) or a group (join-group
 * scheme), chosen by the scheme and id read from the launching intent. initDataFromIntent must run
 * before initViews, because refreshDatas and loadAvatar branch on those two fields to fill the
 * name, description, icons, title and hint, and to build and render the code. The card area can be
 * captured into the gallery from a button or the more menu. The scan button opens the scanner,
 * whose result comes back here under request code 1018 and is handed to
 * QRCodeScanActivity.processQRCodeScanResult.
 */
package com.selsatec.chat.logic.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.ChoiceItemPopWindow;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.more.AboutActivity;
import com.selsatec.chat.logic.qrcode.utils.QRCodeScheme;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.king.zxing.CameraScan;
import com.king.zxing.util.CodeUtils;

import java.util.ArrayList;

/**
 * 2维码生成界面的Activity实现类.
 *
 */
public class QRCodeGenerateActivity extends ActivityRoot {
	private final static String TAG = QRCodeGenerateActivity.class.getSimpleName();
	
	/** 用户id或群组id。 */
	private String idFromIntent = null;
	/** 生成2维码要关联的业务类型。 */
	private String schemeFromIntent = null; 
	
	private ImageView sexIconView;
	private ImageView groupIconView;
	private TextView nameTextView;
	private TextView descView;
	private Button btnScan;
	private Button btnSaveImg;
	private View btnParentLayout;
	private ViewGroup layoutContent = null;
	private ImageView viewAvatar = null;
	private ImageView viewAvatarLogo = null;
	private ImageView viewQrcode = null;
	private TextView viewQrBottomDesc = null;
	private View layoutQrLogo = null;
	private Button btnMore = null;
	/**
	 * Rebuilt on every showMenuWindow call; the click listener dismisses whichever popup this
	 * field holds at that moment.
	 */
	private MorePopWindow menuWindow = null; // 自定义的弹出框类   

	@Override
	protected void initDataFromIntent() {
		// The list is positional: index 0 must be the scheme and index 1 the user or group id, and
		// a shorter list throws here.
		ArrayList<String> intentDatas = IntentFactory.parseQRCodeGenerateIntent(this.getIntent());
		this.schemeFromIntent = intentDatas.get(0);
		this.idFromIntent = intentDatas.get(1);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		this.customeTitleBarResId = R.id.qrcode_generate_activity_titleBar;
		this.setContentView(R.layout.qrcode_generate_activity);
		
		// 将标题栏颜色更改为与主面板中灰色背景一致
		AboutActivity.setTitleBarColorToContentGrayBg(self(), this.getCustomeTitleBar());
		
		this.btnMore = (Button)this.getCustomeTitleBar().getRightGeneralButton(R.drawable.common_title_btn_more);  //初始化按钮上下文
	    this.layoutContent = (ViewGroup)this.findViewById(R.id.qrcode_generate_activity_contentLayout);
		this.nameTextView = (TextView)this.findViewById(R.id.qrcode_generate_activity_nickNameView);
		this.sexIconView = (ImageView)this.findViewById(R.id.qrcode_generate_activity_sexIconView);
		this.groupIconView = (ImageView)this.findViewById(R.id.qrcode_generate_activity_groupIconView);
		this.descView = (TextView)this.findViewById(R.id.qrcode_generate_activity_descView);
		this.viewAvatar = (ImageView)this.findViewById(R.id.qrcode_generate_activity_adavarIv);
		this.viewAvatarLogo = (ImageView)this.findViewById(R.id.qrcode_generate_activity_avartarLogoIv);	
		this.viewQrcode = (ImageView)this.findViewById(R.id.qrcode_generate_activity_qrIv);
		this.viewQrBottomDesc = (TextView)this.findViewById(R.id.qrcode_generate_activity_qrBottomDescTv);
		this.layoutQrLogo = (View)this.findViewById(R.id.qrcode_generate_activity_qrLogoLayout);
		this.btnScan = (Button)this.findViewById(R.id.qrcode_generate_activity_btnscan);
		this.btnSaveImg = (Button)this.findViewById(R.id.qrcode_generate_activity_btnsaveimg);
		this.btnParentLayout = (View)this.findViewById(R.id.qrcode_generate_activity_btn_parent);
		
		// Every view must be bound before these two calls because both write into them; with an
		// unknown scheme refreshDatas shows an error dialog and loadAvatar does nothing.
		this.refreshDatas();		
		this.loadAvatar();
		XToolKits.avoidNavigationBars(findViewById(R.id.qrcode_generate_activity_MainLL));
	}

	@Override
	protected void initListeners() {
		// Save and scan are reachable both from these on-screen buttons and from the popup menu,
		// and both routes end in doSaveQrcode or gotoQrCodeScan.
		btnMore.setOnClickListener(v -> showMenuWindow());

		btnScan.setOnClickListener(v -> QRCodeScanActivity.gotoQrCodeScan(self()));

		btnSaveImg.setOnClickListener(v -> doSaveQrcode());
	}
	
	/**
	 * 显示相应的用户名、userid号（或群ID, 目前都用一个id字段来表示）和性别/头像等信息。
	 */
	private void refreshDatas() {
		// All views are first reset to empty or hidden, so a missing user or group leaves blank
		// fields; the logo is shown by default and hidden only for groups.
		this.nameTextView.setText("");
		this.descView.setText("");
		this.sexIconView.setVisibility(View.GONE);
		this.groupIconView.setVisibility(View.GONE);
		this.layoutQrLogo.setVisibility(View.VISIBLE);
		
		if(QRCodeScheme.isAddUserQRCode(this.schemeFromIntent)) {
			// The user card always describes the local user; idFromIntent is used only for the
			// code content further down.
			UserEntity localUserInfo = lu();
			if(localUserInfo != null) {
				this.nameTextView.setText(localUserInfo.getNickname());
				this.descView.setText(ToolKits.i18n(self(), R.string.qrcode_generate_activity_user_id, localUserInfo.getUser_uid()));
				int resId = localUserInfo.isMan()? R.drawable.sns_friend_list_form_item_male_img : R.drawable.sns_friend_list_form_item_female_img;
				this.sexIconView.setVisibility(View.VISIBLE);
				this.sexIconView.setImageResource(resId);
			}
			
			setTitle($$(R.string.qrcode_generate_activity_title1));
			this.viewQrBottomDesc.setText($$(R.string.qrcode_generate_activity_generate_hint1));
		}
		else if(QRCodeScheme.isJoinGroupQRCode(this.schemeFromIntent)) {
			this.groupIconView.setVisibility(View.VISIBLE);
			
			// Group details come from the locally held groups provider; if the group is not found,
			// the name and description stay empty but the code is still built from idFromIntent.
			GroupEntity groupEntity = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(this.idFromIntent);
			if(groupEntity != null) {
				this.nameTextView.setText(groupEntity.getG_name());
				this.descView.setText(ToolKits.i18n(self(), R.string.qrcode_generate_activity_group_create_since, groupEntity.getCreate_time()));
			}
			
			// 目前群聊二维码的样式不需要logo，隐藏之
			this.layoutQrLogo.setVisibility(View.GONE);
			
			setTitle($$(R.string.qrcode_generate_activity_title2));
			this.viewQrBottomDesc.setText($$(R.string.qrcode_generate_activity_generate_hint2));
		}
		else {
			// An unrecognised scheme stops here: no QR bitmap is built, and pressing OK finishes
			// the activity.
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.general_error))
			.setMessage("无效的schemeFromIntent="+this.schemeFromIntent)
			.setPositiveButton(getResources().getString(R.string.general_ok), (dialog, which) -> self().finish()).show();
			return;
		}
		
		try
    	{
			// 构造要生成2维码的内容（将是别人扫码此二维码时能识别的内容）
    		String qrCodeStr = null;
    		// The join-group code also carries the current user's uid, or an empty value when lu()
    		// returns null; every other scheme that gets this far is add-user and encodes only
    		// scheme plus id.
    		if(QRCodeScheme.isJoinGroupQRCode(this.schemeFromIntent)) {
    			// 群聊的二维码内容由群id和加群链接产生者的用户id构成
    			qrCodeStr = QRCodeScheme.constructJoinGroupCodeStr(this.idFromIntent, (lu()!=null?lu().getUser_uid():""));
    		}
    		else {
    			qrCodeStr = QRCodeScheme.constructCodeStr(this.schemeFromIntent, this.idFromIntent);
    		}
    		
    		/** 生成2维码的宽度和高度 */
    		int qrWidth = WidgetUtils.dip2px(this, 230);
    		// The side length is 230 dp in pixels, e.g. about 690 px on a density-3.0 screen, and
    		// the null third argument passes no logo bitmap. A null result leaves the image view
    		// unchanged.
    		Bitmap bitmap = CodeUtils.createQRCode(qrCodeStr, qrWidth, null);
            if (bitmap != null)
            	this.viewQrcode.setImageBitmap(bitmap);
    	}
    	catch (Exception e)
    	{
    		// Any failure while building or rendering the code is only logged, and the QR image
    		// view then stays empty.
    		Log.w(TAG, e);
    	}
	}
	
	public void loadAvatar() {
		if(QRCodeScheme.isAddUserQRCode(this.schemeFromIntent)) {
			UserEntity userInfo = this.lu();
			if(userInfo != null 
					&& !CommonUtils.isStringEmpty(userInfo.getUserAvatarFileName(), true)) {
				// The same user avatar is loaded twice, into the large avatar view and into the
				// small logo view, each with its own size argument and placeholder. Nothing is
				// loaded when the file name is blank.
				ImageCacheLoader.loadAvatarImgWithGlide(this
						, userInfo.getUser_uid()
						, userInfo.getUserAvatarFileName()
						, this.viewAvatar
						, 30
						, R.drawable.default_avatar_yuan_70_3x
						, false
						, false);	
				
				ImageCacheLoader.loadAvatarImgWithGlide(this
						, userInfo.getUser_uid()
						, userInfo.getUserAvatarFileName()
						, this.viewAvatarLogo
						, 7
						, R.drawable.default_avatar_for_contact_40dp_21pxround
						, false
						, false);
			}
		}
		else if(QRCodeScheme.isJoinGroupQRCode(this.schemeFromIntent)) {
			// 2维码中显示头像
			ImageCacheLoader.loadGroupImgWithGlide(Glide.with(this)
					, this.idFromIntent
					, this.viewAvatar
					, 7
					, false, R.drawable.groupchat_groups_icon_default_r21px);
		}
	}
	
	/**
	 * Its listener dismisses the popup first, then dispatches on the clicked view id to save or
	 * scan and ignores any other id.
	 */
	public void showMenuWindow() {
		// 弹出框中各按钮的点击事件
        View.OnClickListener itemsOnClick = new View.OnClickListener(){
              
            public void onClick(View v) {
            	menuWindow.dismiss();
            	
                int id = v.getId();
                if (id == R.id.qrcode_generator_activity_popmenu_dialog_btn_save) {  // 保存
                	doSaveQrcode();
                }
                else if (id == R.id.qrcode_generator_activity_popmenu_dialog_btn_scan) {  // 扫一扫
                	// 启动扫2维码界面
                	QRCodeScanActivity.gotoQrCodeScan(self());
                }
            }
        };
        menuWindow = new MorePopWindow(QRCodeGenerateActivity.this, itemsOnClick);
        menuWindow.showAtLocationA15(this.findViewById(R.id.qrcode_generate_activity_MainLL));	
	}
	
	/**
	 * Captures layoutContent as drawn and writes it to the system gallery, with a toast for each
	 * outcome. INVISIBLE keeps the button bar's space, so the layout is not reflowed before
	 * capture. The bar is shown again on every path.
	 */
	private void doSaveQrcode() {
		// 准备生成bmp对象，先暂时隐藏业务按钮所在布局
		btnParentLayout.setVisibility(View.INVISIBLE);
		
		// 从view生成一个bitmap
		Bitmap bmp = WidgetUtils.generateBitmap(this.layoutContent);
		if(bmp != null) {
			// 保存到系统相册
			boolean result = ToolKits.saveBmp2Gallery(self(), bmp);
	        // A false result from saveBmp2Gallery gets the save-failed toast, which is distinct
	        // from the bitmap-generation failure below.
	        if(result)
	            WidgetUtils.showToastLong(self(), $$(R.string.qrcode_generate_activity_qr_save_sucess), WidgetUtils.ToastType.OK);
	        else
	            WidgetUtils.showToastLong(self(), $$(R.string.qrcode_generate_activity_qr_save_fail), WidgetUtils.ToastType.WARN);
		}
		else {
			Log.w(TAG, "将2维码保存到相册时失败了，从view生成Bitmap对象失败，生成后的bmp=null!");
			WidgetUtils.showToastLong(self(), $$(R.string.qrcode_generate_activity_qr_generate_fail), WidgetUtils.ToastType.WARN);
		}
		// 准备生成bmp对象完成，显示回业务按钮所在布局
		btnParentLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1018 is handled, the one gotoQrCodeScan uses when the scanner is
		// started from here; cancelled scans and null intents are ignored.
		if(resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
				// 二维码扫描的回调
				case 1018:
					// The raw text is read from the CameraScan result extra, which
					// QRCodeScanActivity also fills after decoding a photo, so both scan routes
					// end here.
					String result = CameraScan.parseScanResult(data);
					
					// 得到2维码扫描结果
	    			Log.v(TAG, "2维码扫码结果："+result);
	    			 
	    			// 对二维码内容进行解析并作对应的处理
	    			QRCodeScanActivity.processQRCodeScanResult(this, result);   		
					break;
				default:
					break;
			}
		}
	}
		
	/**
	 * 自定义的弹出框类 
	 */
	private class MorePopWindow extends ChoiceItemPopWindow {
		/**
		 * These belong to the popup, and btnScan here shadows the activity's own scan button.
		 */
		private Button btnSave, btnCancel;   // 保存、取消对应的按钮
		private Button btnScan;
		
		/** 构造方法. */
		public MorePopWindow(Activity context, View.OnClickListener itemsOnClick) {
			super(context, itemsOnClick, R.layout.qrcode_generate_activity_popmenu_dialog
					, R.id.qrcode_generator_activity_popmenu_dialog_pop_layout);
		}

		/**
		 * Cancel gets the base class's cancel listener, while save and scan share the activity's
		 * listener, which tells them apart by view id.
		 */
		@Override
		protected void initContentViewComponents(View menuView) {
			//保存、扫一扫、取消对应的按钮都初始化
	        btnSave = (Button) menuView.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_save);
	        btnScan = (Button) menuView.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_scan);
	        btnCancel = (Button) menuView.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_cancel);
	        
	 		//取消按钮
	 		btnCancel.setOnClickListener(createCancelClickListener());

	 		// 设置按钮监听
	        btnSave.setOnClickListener(mItemsOnClick);
	        btnScan.setOnClickListener(mItemsOnClick);
		}
	}
}
