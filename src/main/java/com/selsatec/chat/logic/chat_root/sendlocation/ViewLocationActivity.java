/*
 * Shows a location that arrives through the Intent as a LocationMeta: its title and description go
 * in the text views, and a pin plus a centred camera go on an AMap view. Before the map is used,
 * privacy consent is registered with the map SDK. Location permission is then requested, and on
 * grant the device's own position is tracked. The destination stays fixed for the whole screen,
 * while the zoom field carries the user's last zoom into every re-centre. Tapping "more" or the
 * navigation icon opens a lazily built popup that hands the current fix and the destination to
 * Tencent, Baidu or Gaode navigation.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.sendlocation.impl.GetLocationPOIEntity;
import com.selsatec.chat.logic.chat_root.sendlocation.impl.GetMyselfLocationWrapper;
import com.selsatec.chat.logic.chat_root.sendlocation.utils.LocationUtils;
import com.selsatec.chat.logic.chat_root.sendlocation.utils.MapNaviUtils;
import com.selsatec.chat.permission3.PermissionManager;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.framework.dto.DataFromServer;

import java.text.MessageFormat;
import java.util.List;

public class ViewLocationActivity extends DataLoadableActivity{
	private final String TAG = SearchLocationActivity.class.getSimpleName();
	
    /** 第三方地图（腾/百/高）导航选择弹出窗口 */
	private MapNaviUtils.ThridpartMapNavigationChoicePopWindow menuWindowFor3rdNavi = null;

    /** 获取手机当前位置的封装 */
	private GetMyselfLocationWrapper getMyselfLocationWrapper;
	
	//↓MAP的相关变量
	private MapView mMapView;
	private AMap mAMap;
	private Marker mDestinationLocationMarker;
	
	/**
	 * Starting zoom level for every camera move; onCameraChangeFinish overwrites it, so
	 * re-centring keeps whatever zoom the user last left the map at.
	 */
	private float zoom = 14;//指定地图缩放比例
	/** 是否正处于“回到目标位置”的相机动画中（此次动画结束时保持红色图标） */
	private boolean isMovingBackToDest = false;
	//↑MAP的相关变量
	
    /** 来自Intent传入的数据对象 */
    private LocationMeta destLocationMetaFromIntent;
    
    /** UI相关定义开始 */
    private Button btnSeeMore = null;//菜单更多
    private TextView mIv_destLocationTitle;//标题
    private TextView mIv_destLocationContent;//地理位置概要
    private ImageView mIvBackMySelfLocation;//回到目标位置
    private ImageView mIv_gotoNavi;//导航
    /** UI相关定义结束 */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	//高德地图隐私合规设置（须在地图使用前调用）
    	MapsInitializer.updatePrivacyShow(this, true, true);
    	// Both privacy calls come before super.onCreate, which matters because the MapView is
    	// inflated and created inside initViews.
    	MapsInitializer.updatePrivacyAgree(this, true);
    	
        // initPermission and initDatas read getMyselfLocationWrapper, destLocationMetaFromIntent
        // and the text views, so initDataFromIntent and initViews must already have run by the
        // time these two calls are made.
        super.onCreate(savedInstanceState);
        
        //运行过程中需要动态申请LOCATION权限
        this.initPermission();
        //初始化数据
        this.initDatas();
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// MapView has no lifecycle of its own, so each activity callback is forwarded to it.
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Location updates are stopped before the map and the wrapper are torn down.
		getMyselfLocationWrapper.stopLocation();
		mMapView.onDestroy();
		
		getMyselfLocationWrapper.onDestroy();
	}

    @Override
	protected void initDataFromIntent() {
		// 从intent中获取传过来的位置数据对象
		this.destLocationMetaFromIntent = (LocationMeta) IntentFactory.parseViewLocationActivityIntent(getIntent()).get(0);
	}

	@Override
	protected DataFromServer queryData(String... params) {
		// No server query is made, because the screen works only from the Intent's LocationMeta;
		// refreshToView is empty for the same reason.
		return null;
	}

	@Override
	protected void refreshToView(Object dateToView) {}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// use customeTitleBarResId widget
		customeTitleBarResId = R.id.chatting_view_location_activity_titleBar;
		
		setContentView(R.layout.chatting_view_location_activity);

		// set title
		setTitle("位置信息");
	
		btnSeeMore = getCustomeTitleBar().getRightGeneralButton();
		btnSeeMore.setVisibility(View.VISIBLE);
		btnSeeMore.setText("");
		btnSeeMore.setBackgroundResource(R.drawable.common_title_btn_more);
		
		mMapView = findViewById(R.id.chatting_view_location_activity_map);

		mIv_destLocationTitle = (TextView) this.findViewById(R.id.chatting_view_location_activity_tv_title);
		mIv_destLocationContent = (TextView) findViewById(R.id.chatting_view_location_activity_tv_message);
		
		mIvBackMySelfLocation = (ImageView) findViewById(R.id.chatting_view_location_activity_iv_back_myself_location);
		mIv_gotoNavi = (ImageView)findViewById(R.id.chatting_view_location_activity_ivNavigationTo);
		
		//获取手机当前位置的封装（无效地址搜索，不需要）
        getMyselfLocationWrapper = new GetMyselfLocationWrapper(this, false/*不需要反向地址解析*/) {
			@Override
			protected void whenLocationSucess() {
				doWhenMyselfLocationSucess(false);
			}

			@Override
			protected void showHint(String hint) {
				Log.d(TAG, "【查看位置】" + hint);				
			}
		};
		
		// mMapView.onCreate must run before getMap, because every map setting below and every
		// marker call later goes through mAMap.
		mMapView.onCreate(savedInstanceState);// 此方法须覆写，虚拟机需要在很多情况下保存地图绘制的当前状态。
		mAMap = mMapView.getMap();
		mAMap.getUiSettings().setZoomControlsEnabled(false);// 隐藏原生缩放按钮
		mAMap.getUiSettings().setMyLocationButtonEnabled(false);// 隐藏定位按钮
		mAMap.getUiSettings().setScaleControlsEnabled(true);// 显示比例尺
		mAMap.setMyLocationEnabled(false); // 不显示地图我的位置图层
		
		//设置顶部、底部的横屏状态导航条是否隐藏
    	XToolKits.avoidNavigationBars(this.findViewById(R.id.chatting_view_location_activity_bottom_root));

	}

	@Override
	protected void initListeners() {
        //map拖动，变化时
		mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                //位置移动变化时，“回到位置”按钮变色，并记录当前缩放比例
                if(cameraPosition != null) {
                    // Turning the icon black tells the user the view has moved away from the
                    // destination; keeping the zoom means, for example, that after the user zooms
                    // to 17, pressing "back" re-centres at 17 instead of 14.
                    if(isMovingBackToDest) {
                        isMovingBackToDest = false;
                    } else {
                        mIvBackMySelfLocation.setImageResource(R.drawable.chatting_location_gps_black);
                    }
                    zoom = cameraPosition.zoom;
                }
            }
        });

		//“回到位置”按钮变色
		mIvBackMySelfLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIvBackMySelfLocation.setImageResource(R.drawable.chatting_location_gps_red);
				//注意：此处回到的是目标位置
				if(destLocationMetaFromIntent != null) {
					// The camera returns to the Intent's destination, not to the device position,
					// despite the button's field name.
					isMovingBackToDest = true;
					moveMapCamera(destLocationMetaFromIntent.getLatitude(), destLocationMetaFromIntent.getLongitude());
				}
            }
		});

		//通用的调用第三方地图导航的点击事件
        View.OnClickListener clickTo3rdNaviListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	show3rdNavigationMap();
            }
        };
		
		//点击菜单的“更多”按钮或导航按钮显示导航对话框
		btnSeeMore.setOnClickListener(clickTo3rdNaviListener);
        // Both buttons share one listener, so either one opens the same navigation popup.
        mIv_gotoNavi.setOnClickListener(clickTo3rdNaviListener);
	}
	
	/**
	 * 初始化权限请求
	 */
	private void initPermission()
	{
		// 请求定位权限，获准后发起定位
		PermissionManager.requestPermission_LOCATION(
				this
				, (o, arg) -> {
					// This runs only after permission is granted, and it needs
					// getMyselfLocationWrapper, which initViews assigns; if permission is denied
					// no fix is ever taken.
					getMyselfLocationWrapper.startLocation();		// 发起定位
				}
				, (o, permissionNamesObj) ->{
					List<String> permissionNames = (List)permissionNamesObj;
					// The denied names are formatted into the resource string together with the
					// app name and shown as a warning toast; nothing else is retried.
					String message = MessageFormat.format($$(R.string.rb_permission_setting_content)
							, ToolKits.getAppName(ViewLocationActivity.this)
							, permissionNames);
					Log.w(TAG, "【查看位置】" + message);
					
					WidgetUtils.showToast(ViewLocationActivity.this, message, WidgetUtils.ToastType.WARN);
				});
	}
	
    /**
     * 用Intent传入的目标位置数据初始化界面显示和地图标记。
     */
    private void initDatas() {
    	if(destLocationMetaFromIntent != null) {
    		double longitude = destLocationMetaFromIntent.getLongitude();
        	double latitude = destLocationMetaFromIntent.getLatitude();
        	
        	// A blank title, tested with the same isStringEmpty(..., true) check, falls back to
        	// the generic location string.
        	String title = CommonUtils.isStringEmpty(destLocationMetaFromIntent.getLocationTitle(), true)
        			? $$(R.string.general_location_desc)
        			: destLocationMetaFromIntent.getLocationTitle();
        	// A blank description falls back to the raw coordinates, e.g. longitude 116.4 and
        	// latitude 39.9 give "经度:116.4 纬度:39.9".
        	String content = CommonUtils.isStringEmpty(destLocationMetaFromIntent.getLocationContent(), true)
        			? "经度:"+longitude+" 纬度:"+latitude
        			: destLocationMetaFromIntent.getLocationContent();
        	
        	mIv_destLocationTitle.setText(title);
        	mIv_destLocationContent.setText(content);
        	
        	refleshDestinationLocationMark(latitude, longitude);
    	}
    }
    
    /**
     * 当手机定位成功时要做的事情。
     * @param isSetMyselfLoc
     */
    private void doWhenMyselfLocationSucess(boolean isSetMyselfLoc) {
    	// Reads whatever fix the wrapper holds now; the navigation handler reads it again later.
    	AMapLocation aMapLocation = getMyselfLocationWrapper.getCurrentLocation();
    	
    	Log.i(TAG, "【查看位置】已成功定位到我的位置：" + aMapLocation);
    }
    
    /**
     *move到节点
     */
    private void moveMapCamera(double latitude, double longitude) {
        if(mAMap != null){
            //使到达地的目标移动到地图正中
        	CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
		    mAMap.animateCamera(mCameraUpdate);
        }
    }

    /**
     * 刷新到达的位置
     * @param latitude
     * @param longitude
     */
    private void refleshDestinationLocationMark(double latitude, double longitude){
        // The marker is created once, anchored at its bottom centre so the pin tip marks the
        // point, and drawn above other overlays; after that it is only moved.
        if (mDestinationLocationMarker == null){
        	mDestinationLocationMarker = mAMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .anchor(0.5f,1f)
                    .icon(BitmapDescriptorFactory.fromBitmap(
                    		BitmapFactory.decodeResource(getResources(), R.drawable.chatting_location_current_pin_icon)))
                    .draggable(true).zIndex(999f));
        }
        mDestinationLocationMarker.setPosition(new LatLng(latitude, longitude));
        // Each refresh also centres the camera on the new position.
        moveMapCamera(latitude, longitude);
    }

    /**
	 * 构造针对3个第三方导航地图的图选择弹出窗口。
	 */
	private void show3rdNavigationMap() {
		// The popup and its listener are built on the first tap only and reused afterwards.
		if (menuWindowFor3rdNavi == null) {
			// 点击按钮事件处理
			View.OnClickListener itemsOnClickForSendPic = new View.OnClickListener() {
				public void onClick(View v) {
					// The popup is dismissed first, so it closes even when launching navigation
					// throws.
					menuWindowFor3rdNavi.dismiss();
					try {
						// 获取手机当前位置的对象
						AMapLocation myselfLocation = getMyselfLocationWrapper.getCurrentLocation();
						
						//获取手机当前位置的坐标点
						GetLocationPOIEntity currentLocationPOIItem = LocationUtils.changeToPoiItem(myselfLocation);
						//计算手机当前位置与目的地位置的地理位置数据
						double myselfLatitude = 0;
					    double myselfLongtitude = 0;
					    String myselfAddress = null;
					    // With no fix yet, the origin stays at 0,0 with a null address, and
					    // navigation is still launched with those values.
					    if(myselfLocation != null)
					    {
					        myselfLatitude = myselfLocation.getLatitude();
					        myselfLongtitude = myselfLocation.getLongitude();
					        myselfAddress = (currentLocationPOIItem != null ? currentLocationPOIItem.getTitle() : null);
					    }
					    double otherSideLatitude = 0;
					    double otherSideLongtitude = 0;
					    String otherSideAddress = null;
					    // The destination address is the raw title, which may be empty even where
					    // the screen shows the fallback text.
					    if(destLocationMetaFromIntent != null) {
					    	otherSideLatitude = destLocationMetaFromIntent.getLatitude();
					    	otherSideLongtitude = destLocationMetaFromIntent.getLongitude();
					    	otherSideAddress = destLocationMetaFromIntent.getLocationTitle();
					    }

					    Log.d(TAG, "【查看位置】正在调用导航，from：[经"+myselfLongtitude+", 纬"+myselfLatitude+"]，to：[经"+otherSideLongtitude+",纬"+otherSideLatitude+"]");
					    
						// 点击了选择弹出菜单中的子项时，分别进行分支处理
						int id = v.getId();
						if (id == R.id.chatting_location_goto_3rdnavi_choice_dialog_btn_tencent) // 点击腾讯地图
						{
							Log.d(TAG, "【查看位置】正在进入腾讯地图进行导航，腾讯地图已安装？" + MapNaviUtils.isTencentMapInstalled(ViewLocationActivity.this));
							MapNaviUtils.openTencentMap(
									ViewLocationActivity.this
									, myselfLatitude, myselfLongtitude, myselfAddress,
									otherSideLatitude
									, otherSideLongtitude
									, otherSideAddress);
						} else if (id == R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_baidu) // 点击百度地图
						{
							Log.d(TAG, "【查看位置】正在进入百度地图进行导航，百度地图已安装？" + MapNaviUtils.isBaiduMapInstalled(ViewLocationActivity.this));
							MapNaviUtils.openBaiDuNavi(
									ViewLocationActivity.this
									, myselfLatitude, myselfLongtitude, myselfAddress,
									otherSideLatitude
									, otherSideLongtitude
									, otherSideAddress);
						} else if (id == R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_gaode) // 点击高德地图
						{
							Log.d(TAG, "【查看位置】正在进入高德地图进行导航，高德地图已安装？" + MapNaviUtils.isGdMapInstalled(ViewLocationActivity.this));
							MapNaviUtils.openGaoDeNavi(
									ViewLocationActivity.this
									, myselfLatitude, myselfLongtitude, myselfAddress,
									otherSideLatitude
									, otherSideLongtitude
									, otherSideAddress);
						}
					} catch (Exception e) {
						// Any exception while building the coordinates or launching navigation is
						// logged and shown as a prompt dialog instead of ending the activity.
						Log.w(TAG, e);
						WidgetUtils.showWithDialog(ViewLocationActivity.this
								, $$(R.string.general_prompt)
								, $$(R.string.get_location_goto_3rd_fail));
					}
				}
			};

			// 显示视图
			menuWindowFor3rdNavi = new MapNaviUtils.ThridpartMapNavigationChoicePopWindow(this, itemsOnClickForSendPic);
		}

		//显示窗口
		menuWindowFor3rdNavi.showAtLocationA15(mIv_gotoNavi);
	}
}
