/*
 * Lets the user pick a place on a map and returns it to the caller as a LocationMeta. After
 * location permission is granted, the own-location wrapper gets a device fix, which centers the
 * map, places a marker and starts a nearby POI search; later user drags of the map run a
 * reverse-geocode lookup instead. Both search callbacks refill the one list held by the POI list
 * wrapper, put currentSelectedPoiItem first and select row 0, and that selection enables the send
 * button. The isSearchData flag decides whether the next camera-finish event starts a lookup.
 * Sending hides the marker, takes a map screenshot, starts its upload and then finishes with the
 * selected item.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.sendlocation.impl.GetLocationPOIListAdapter;
import com.selsatec.chat.logic.chat_root.sendlocation.impl.GetLocationPOIListUIWrapper;
import com.selsatec.chat.logic.chat_root.sendlocation.impl.GetMyselfLocationWrapper;
import com.selsatec.chat.logic.chat_root.sendlocation.utils.LocationOnItemClickLisenter;
import com.selsatec.chat.logic.chat_root.sendlocation.utils.LocationUtils;
import com.selsatec.chat.permission3.PermissionManager;
import com.selsatec.chat.utils.BroadcastToolKits;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

public class GetLocationActivity extends DataLoadableActivity
{
	private final static String TAG = GetLocationActivity.class.getSimpleName();

	private ImageView mIvBackMySelfLocation;
	private ImageView mIvCenterPin;
	private Button mIvSearch;
	private Button mBtnOK;
	private MapView mMapView;
	private AMap mAMap;
	private MyOnPoiSearchLintener mMyOnPoiSearchListener;
	private GeocodeSearch.OnGeocodeSearchListener mMyOnGeocodeSearchListener;
	private View.OnClickListener mOnClickListener;
	private Marker mMyselfLocationMarker;
	private ObjectAnimator mCentPinAnimator;
	
	/**
	 * Decides whether a camera-finish event reverse-geocodes. It is set false before camera moves
	 * the code makes itself, so their finish event only re-arms it, and set true on a map click.
	 */
	private boolean isSearchData = false;

	/**
	 * Page count from the last POI result. It starts at 0, and doGetAddressListBySearchQuery never
	 * requests a page above it.
	 */
	private int searchAllPageNum;            //得到的搜索页面的总数
	private int searchNowPageNum;            //当前加载的页面数
	private PoiSearch.Query mQuery;
	private PoiSearch mPoiSearch;
	/**
	 * Item put first in every rebuilt list and selected by default. It is set from the device fix,
	 * a reverse-geocode result or the search screen's result.
	 */
	private PoiItem currentSelectedPoiItem;
	/**
	 * Zoom used by moveMapCamera, copied from the camera after each lookup-triggering move so
	 * later jumps keep the user's zoom.
	 */
	private float zoom = 14f;
	
	private GetLocationPOIListUIWrapper getLocationPOIListUIWrapper;
	private GetMyselfLocationWrapper getMyselfLocationWrapper;

	@Override
	public void onCreate(Bundle savedInstanceStat)
	{
		// The map SDK's privacy consent is declared before super.onCreate and before any map or
		// search object is created.
		MapsInitializer.updatePrivacyShow(this, true, true);
		MapsInitializer.updatePrivacyAgree(this, true);
		super.onCreate(savedInstanceStat);
		// Location is started only from the permission-granted callback.
		initPermission();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The MapView needs each lifecycle call forwarded to it.
		mMapView.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		mMapView.onSaveInstanceState(bundle);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Location updates are stopped before the map and the wrapper are torn down.
		getMyselfLocationWrapper.stopLocation();
		mMapView.onDestroy();
		mPoiSearch = null;
		getMyselfLocationWrapper.onDestroy();
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.chatting_get_location_activity_titleBar;
		setContentView(R.layout.chatting_get_location_activity2);
		setTitle("选择位置");

		// customeTitleBar
		mIvSearch = getCustomeTitleBar().getLeftGeneralButton();
		mBtnOK = getCustomeTitleBar().getRightGeneralButton();

		mBtnOK.setVisibility(View.VISIBLE);
		WidgetUtils.setMargins(mBtnOK, 0, 0, WidgetUtils.dip2px(this, 15), 0);
		WidgetUtils.setHeight(mBtnOK, WidgetUtils.dip2px(this, 32));
		mBtnOK.setText("发送");
		
		//设置初始的OK按钮为非可用状态，因为用户没有选中任何值，无必要提交到后端
		_setOkButtonEnable(false);

		mIvSearch.setVisibility(View.VISIBLE);
		mIvSearch.setBackgroundResource(R.drawable.common_title_btn_search);

		mMapView = (MapView) findViewById(R.id.chatting_get_location_activity_map);
		mIvBackMySelfLocation = (ImageView) findViewById(R.id.chatting_get_location_activity_iv_back_myself_location);
		mIvCenterPin = (ImageView) findViewById(R.id.chatting_get_location_activity_iv_center_pin);
		
		//### UI wrapper
		getLocationPOIListUIWrapper = new GetLocationPOIListUIWrapper(this)
		{
			@Override
			protected void afterAdapterSetSelectPosition()
			{
				// Runs after each selection change in the adapter. An index of 0 or more enables
				// sending, and a negative index disables it.
				int pos = this.mAddressListAdapter.getSelectPositon();
				_setOkButtonEnable(pos>=0);
			}
		};
		
		//### Map initing
		getMyselfLocationWrapper = new GetMyselfLocationWrapper(this, false) {
			@Override
			protected void whenLocationSucess()
			{
				// Every successful fix recenters the map and restarts the nearby POI search.
				doWhenMyselfLocationSucess();
			}
			
			@Override
			protected void showHint(String s)
			{
				getLocationPOIListUIWrapper.showHintContent(s);
			}
		};
		
		// The saved state is handed to MapView.onCreate before getMap is used.
		mMapView.onCreate(savedInstanceState);
		mAMap = mMapView.getMap();
		mAMap.getUiSettings().setZoomControlsEnabled(false);
		mAMap.getUiSettings().setMyLocationButtonEnabled(false);
		mAMap.getUiSettings().setScaleControlsEnabled(true);
		mAMap.setMyLocationEnabled(false);
		mAMap.getUiSettings().setTiltGesturesEnabled(true);
		
		// The pin bounces up 80 pixels and back over 800 ms each time a user-driven move settles.
		mCentPinAnimator = ObjectAnimator.ofFloat(mIvCenterPin, "translationY", 0, -80, 0);
        mCentPinAnimator.setDuration(800);
	}

	@Override
	protected void initListeners()
	{
		mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener()
		{
			@Override
			public void onCameraChange(CameraPosition cameraPosition)
			{

			}

			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition)
			{
				// A lookup runs only when a fix exists and the flag is armed. The new center is
				// reverse-geocoded, and its zoom is kept for later camera moves.
				if (getMyselfLocationWrapper.getCurrentLocation() != null && cameraPosition != null && isSearchData)
				{
					mIvBackMySelfLocation.setImageResource(R.drawable.chatting_location_gps_black);
					
					zoom = cameraPosition.zoom;
					LatLng latng = cameraPosition.target;
					
					doGetAddressListByLatLong(latng.latitude, latng.longitude);
					//动画效果
					startCenterPinAnimator();
				}

				// A code-driven move reaches here with the flag cleared, so its finish only
				// re-arms it, and the next drag then triggers a lookup.
				if (!isSearchData)
				{
					isSearchData = true;
				}
			}
		});
		
		mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng)
			{
				isSearchData = true;
			}
		});

		mMyOnPoiSearchListener = new MyOnPoiSearchLintener();
		mMyOnGeocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener()
		{
			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode)
			{
				Log.w(TAG, "1 >>>>>>>>>>> onRegeocodeSearched 返回了，rCode=" + rCode);
				// 1000表示搜索成功
				if (rCode == 1000)
				{
					if (result != null)
					{
						// 显示数据
						getLocationPOIListUIWrapper.showContent(GetLocationPOIListUIWrapper.ContentType.data);

						// The geocoded address itself becomes row 0, followed by the POIs carried
						// in the result.
						currentSelectedPoiItem = LocationUtils.changeToPoiItem(result);

						List<PoiItem> listTemp = getLocationPOIListUIWrapper.getListDatas();
						if (listTemp != null)
						{
							// The wrapper's own list object is refilled in place, and the wrapper
							// is then told its data changed.
							listTemp.clear();
						}

                        Log.w(TAG, "3 >>>>>>>>>>> onRegeocodeSearched 返回了，.getPois().size()=" + result.getRegeocodeAddress().getPois().size());

						listTemp.addAll(result.getRegeocodeAddress().getPois());

						if (currentSelectedPoiItem != null)
						{
							listTemp.add(0, currentSelectedPoiItem);
                        }

						// refresh listview,包括范围之外的可能带是激活位置项的列表
						getLocationPOIListUIWrapper.notifyDataSetChanged();

						// 重新设置（因为上面的自动点亮功能可能原来是第个项选定的，但由于刷新了列表数据，所以就没了，因此在这里再次点亮为选定状态，否则数据的都对应不上，例如默认点亮会是第0个，而实际当前用户真正点了某项，就会不一致哦！）
						getLocationPOIListUIWrapper.getAddressListAdapter().setSelectPosition(0);
					}
					else
					{
						getLocationPOIListUIWrapper.showHintContent("返回的结果为空");
					}
				}
				else
				{
					// Any other code is shown as a text hint from LocationUtils instead of the
					// list.
					getLocationPOIListUIWrapper.showHintContent(LocationUtils.getSearchResponseErrorCodeDesc(rCode));
				}
			}

			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode)
			{
				// 未使用
			}
		};
		
		getLocationPOIListUIWrapper.getAddressListAdapter().setOnItemClickLisenter(new LocationOnItemClickLisenter()
		{
			@Override
			public void onItemClick(int position)
			{
				try
				{
					// 设置不允许地图在移动时反向地址查询（即解决解决从地址选项跳转到地图后，地图会在下次变化回调中尝试进行地址搜索的重复动作！）
					isSearchData = false;

					// 点击列表项时，地图移动到指定地点
					mIvBackMySelfLocation.setImageResource(R.drawable.chatting_location_gps_black);

					// position indexes the wrapper's list, where row 0 is the geocoded or
					// own-location item. A stale index falls into the catch and shows a toast.
					PoiItem p = getLocationPOIListUIWrapper.getListDatas().get(position);
					moveMapCamera(p.getLatLonPoint().getLatitude(), p.getLatLonPoint().getLongitude());

				}
				catch (Exception e)
				{
					Log.w(TAG, e);
					Toast.makeText(GetLocationActivity.this, "未知错误！", Toast.LENGTH_LONG).show();
				}
			}
		});

		mOnClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				List<PoiItem> poiItems = getLocationPOIListUIWrapper.getListDatas();
				int vid = v.getId();
				if (vid == R.id.widget_title_left_generalBtn)
				{
					Intent i = new Intent(GetLocationActivity.this, SearchLocationActivity.class);
					// 1014 is the request code onActivityResult checks to read the search screen's
					// result.
					startActivityForResult(i, 1014);
				}
				else if (vid == R.id.chatting_get_location_activity_iv_back_myself_location)
				{
					mIvBackMySelfLocation.setImageResource(R.drawable.chatting_location_gps_red);
					
					// Without a fix a new location request is started, and its success callback
					// does the recentering. Otherwise the stored fix is reused at once.
					if (getMyselfLocationWrapper.getCurrentLocation() == null) {
						getMyselfLocationWrapper.startLocation();
					}
					else {
						doWhenMyselfLocationSucess();
					}
				}
				else if (vid == R.id.widget_title_right_generalBtn)
				{
					//info:抓取地图截图，以提示地图上的位置
					GetLocationPOIListAdapter listAdapter = getLocationPOIListUIWrapper.getAddressListAdapter();
					// The selected row becomes the result. The preview file name is set on it
					// before the screenshot exists, so the caller receives the name while the
					// upload is still running.
					final LocationMeta locationMeta = listAdapter.getSelectedItem();
					
					Log.w(TAG, "【位置截图】AAAAAA");
					
					final String filename = LocationUtils.generateLocationPreviewFileName();
					locationMeta.setPrewviewImgFileName(filename);
					if (filename != null) {
						//隐藏我是位置标记
						if (mMyselfLocationMarker != null) {
							mMyselfLocationMarker.setVisible(false);
						}
						
						mAMap.getMapScreenShot(new AMap.OnMapScreenShotListener()
						{
							@Override
							public void onMapScreenShot(Bitmap bitmap) {
									// 不会用到这个无参数的回调方法
							}

							@Override
							public void onMapScreenShot(Bitmap bitmap, int status)
							{
								Log.w(TAG, "【位置截图】BBBBB");
								
								// saveMapScreenShot returns a success flag and the saved File.
								// Each failure is only logged, and the location is still returned.
								Object[] o = LocationUtils.saveMapScreenShot(bitmap, status, locationMeta.getLocationTitle(), filename);
								boolean result = false;
								if (o != null) {
									result = (boolean)o[0];
									File locationPreviewScreenShotFile = (File)o[1];
									if (result) {
										//info: 成功保存截图，下面继续执行图片上传哦
										if (locationPreviewScreenShotFile != null) {
											// 广播通知预览图的文件名
											BroadcastToolKits.locationMsgPreviewImgUploaded_SEND(GetLocationActivity.this, locationPreviewScreenShotFile.getName());

											// 执行上传地图截图
											LocationUtils.LocationPreviewUploaderAsync fileStore = new LocationUtils.LocationPreviewUploaderAsync(MyApplication.getInstance2());
											// The upload task is given MyApplication's instance
											// rather than this activity, which finishes just
											// below.
											fileStore.execute(locationPreviewScreenShotFile.getAbsolutePath(), locationPreviewScreenShotFile.getName());
										} else {
											Log.w(TAG, "【位置截图-onMapScreenShot】saveMapScreenShot()方法返回的File对象是空，预览图上传无法继续。");
										}
									} else {
										Log.w(TAG, "【位置截图-onMapScreenShot】截图保存文件失败，预览图上传无法继续。");
									}
								} else {
									Log.w(TAG, "【位置截图-onMapScreenShot】saveMapScreenShot()方法的返回结果为空，预览图上传无法继续。");
								}


								// The result is set and the activity finished only inside this
								// callback. When no file name was generated, pressing send leaves
								// the screen open.
								Intent intent = new Intent();
								intent.putExtra("selected_location", locationMeta);
								setResult(RESULT_OK, intent);
								
								Log.w(TAG, "【位置截图】DDDDDD-x");
								finish();
								Log.w(TAG, "【位置截图】EEEEEE-x");
							}
						});
					} else {
						Log.w(TAG, "【位置截图-onMapScreenShot】生成的fileName为空，位置预览图无法成功保存哦！");
					}

					Log.w(TAG, "【位置截图】CCCCC");
				}
			}
		};
		mIvSearch.setOnClickListener(mOnClickListener);
		mIvBackMySelfLocation.setOnClickListener(mOnClickListener);
		mBtnOK.setOnClickListener(mOnClickListener);
	}

	private void initPermission() {
		// Granted: start locating. Denied: the extra holds the denied permission names, which are
		// shown as a hint formatted with the app name.
		PermissionManager.requestPermission_LOCATION(this, (permissionResultObj, extra)->{
				getMyselfLocationWrapper.startLocation();
		}, (permissionResultObj, extra)->{
				List<String> prs = (List<String>) extra;
				String s = MessageFormat.format(this.$$(R.string.rb_permission_setting_content), ToolKits.getAppName(this), prs);
				getLocationPOIListUIWrapper.showHintContent(s);
		});
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// Nothing loads through the base class's data path; all data comes from the map SDK
		// callbacks.
		return null;
	}

	@Override
	protected void refreshToView(Object dateToView)
	{

	}

	/**
	 * Receives the pages of searches started by doGetAddressListBySearchQuery. isReflsh is set
	 * before each request and decides whether a page replaces the list or is appended to it.
	 */
	class MyOnPoiSearchLintener implements PoiSearch.OnPoiSearchListener
	{

		private boolean isReflsh;

		public void IsReflsh(boolean reflsh)
		{
			isReflsh = reflsh;
		}

		@Override
		public void onPoiItemSearched(PoiItem poiItem, int rCode)
		{

		}

		@Override
		public void onPoiSearched(PoiResult result, int rCode)
		{
			// 1000表示搜索成功
			if (rCode == 1000)
			{
				if (result != null && result.getQuery() != null)
				{
					
					// 取得搜索到的POI总页数
					searchAllPageNum = result.getPageCount();

					// Results for an older query object are ignored, because mQuery is replaced on
					// every request.
					if (result.getQuery().equals(mQuery))
					{
						// 显示数据
						getLocationPOIListUIWrapper.showContent(GetLocationPOIListUIWrapper.ContentType.data);
						
						List<PoiItem> newPoiItemList = getLocationPOIListUIWrapper.getListDatas();
						// On refresh the list restarts with currentSelectedPoiItem. Otherwise the
						// page is appended to the rows already shown.
						if (isReflsh && newPoiItemList != null)
						{
							newPoiItemList.clear();

							if (currentSelectedPoiItem != null)
							{
								newPoiItemList.add(0, currentSelectedPoiItem);
							}

						}
						newPoiItemList.addAll(result.getPois());

						if (getLocationPOIListUIWrapper.getAddressListAdapter() != null)
						{
							getLocationPOIListUIWrapper.notifyDataSetChanged();
							// 重新设置（因为上面的自动点亮功能可能原来是第个项选定的，但由于刷新了列表数据，所以就没了，因此在这里再次点亮为选定状态，否则数据的都对应不上，例如默认点亮会是第0个，而实际当前用户真正点了某项，就会不一致哦！）
							getLocationPOIListUIWrapper.getAddressListAdapter().setSelectPosition(0);
						}
					}
				}
				else
				{
					getLocationPOIListUIWrapper.showHintContent("没有返回正确的结果");
				}
			}
			else
			{
				getLocationPOIListUIWrapper.showHintContent(LocationUtils.getSearchResponseErrorCodeDesc(rCode));
			}
		}
	}

	/**
	 * 开始进行poi搜索
	 */
	protected void doGetAddressListBySearchQuery(final boolean isRefesh, String poiTitle, String cityName, LatLonPoint lpTemp)
	{
		// An empty keyword and type are passed, so the result depends on the city and on the
		// optional bound set below.
		mQuery = new PoiSearch.Query(poiTitle, "", cityName);
		//设置每页最多返回多少条poiitem
		mQuery.setPageSize(30);
		// Refresh resets to page 0, and each other call moves on one page. Example: after a result
		// with 3 pages, calls ask for 0, 1, 2 and 3, and the next call asks for 4, which exceeds 3
		// and returns without searching.
		if (isRefesh)
		{
			searchNowPageNum = 0;
		}
		else
		{
			searchNowPageNum++;
		}
		//如果当前搜索的页码超出了返回的总的页吗则直接返回
		if (searchNowPageNum > searchAllPageNum)
		{
			return;
		}
		mQuery.setPageNum(searchNowPageNum);//设置查询页码
		try
		{
			mPoiSearch = new PoiSearch(GetLocationActivity.this, mQuery);

			// One listener serves every request, so the refresh mode is stored on it just before
			// the search starts.
			mMyOnPoiSearchListener.IsReflsh(isRefesh);
			mPoiSearch.setOnPoiSearchListener(mMyOnPoiSearchListener);
			if (lpTemp != null)
			{
				// The search is bounded to 10000 metres around lpTemp. Without a point, only the
				// city limits it.
				mPoiSearch.setBound(new PoiSearch.SearchBound(lpTemp, 10000, true));//设置周边搜索的中心点以及区域  
			}
			mPoiSearch.searchPOIAsyn(); //异步搜索

			// The progress state is shown once the request is sent, and the listener replaces it
			// with data or a hint.
			getLocationPOIListUIWrapper.showContent(GetLocationPOIListUIWrapper.ContentType.progress);
		}
		catch (Exception e)
		{
			Log.e(TAG, "new PoiSearch()出错了：", e);
			WidgetUtils.showWithDialog(this, this.$$(R.string.general_error), "Poi搜索出错了，请稍后再试！");
		}
	}

	private void doGetAddressListByLatLong(double latitude, double longitude)
	{
		try
		{
			// 对指定坐标进行逆地理编码查询
			GeocodeSearch geocoderSearch = new GeocodeSearch(this);
			// POIs within 3000 metres of the point are requested. GeocodeSearch.AMAP names the
			// coordinate type of the point.
			RegeocodeQuery geoquery = new RegeocodeQuery(new LatLonPoint(latitude, longitude), 3000, GeocodeSearch.AMAP);
			geocoderSearch.getFromLocationAsyn(geoquery);
			geocoderSearch.setOnGeocodeSearchListener(mMyOnGeocodeSearchListener);
			getLocationPOIListUIWrapper.showContent(GetLocationPOIListUIWrapper.ContentType.progress);
		}
		catch (Exception e)
		{
			Log.e(TAG, "new GeocodeSearch()出错了：", e);
			WidgetUtils.showWithDialog(this, this.$$(R.string.general_error), "逆地理编码搜索出错了，请稍后再试！");
		}
	}
	
	/**
	 * Needs a stored fix. The click handler calls it only after checking that one exists.
	 */
	private void doWhenMyselfLocationSucess() {
		AMapLocation currentLocation = getMyselfLocationWrapper.getCurrentLocation();
		// 初始化PoiSearch数据
		isSearchData = false;

		// 当前位置作为默认选中项，免去用户进行选项操作的麻烦
		currentSelectedPoiItem = LocationUtils.changeToPoiItem(currentLocation);

		//开始搜索POI
		doGetAddressListBySearchQuery(true, "",
				currentLocation.getCity()
				, new LatLonPoint(currentLocation.getLatitude()
				, currentLocation.getLongitude())
		);

		// 跳转地图到当前实时位置上
		moveMapCamera(currentLocation.getLatitude(), currentLocation.getLongitude());
		// 加载当前实时位置标记
		refleshDefaultLocationMark(currentLocation.getLatitude(), currentLocation.getLongitude());
	}

	private void startCenterPinAnimator() {
		// A running bounce is left to finish rather than restarted, so quick successive drags do
		// not stack animations.
		if (mCentPinAnimator != null && !mCentPinAnimator.isRunning()) {
			mCentPinAnimator.start();
		}
	}
	
	private void moveMapCamera(double latitude, double longitude)
	{
		if (mAMap != null)
		{
			mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
		}
	}

	private void refleshDefaultLocationMark(double latitude, double longitude)
	{
		// The marker is created once, draggable and anchored slightly below its center. Later
		// fixes only move it.
		if (mMyselfLocationMarker == null)
		{
			// 当前位置的标志
			mMyselfLocationMarker = mAMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
				.anchor(0.5f, 0.6f)
				.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.chatting_location_current_flag_icon)))
				.draggable(true));
		}
		mMyselfLocationMarker.setPosition(new LatLng(latitude, longitude));
	}
	
	/** 
	 * 设置OK（mBtnOK）按钮处于非可用状态，一般会在页面初始化或有重置需求时使用
	 */
	private void _resetOkButton()
	{
		mBtnOK.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
		mBtnOK.setTextColor(getResources().getColor(R.color.white_50transparent));
		mBtnOK.setEnabled(false);
	}
	
	/**
	 * 设置OK（mBtnOK）按钮是否处于可用状态
	 * @param enabled
	 */
	private void _setOkButtonEnable(boolean enabled)
	{
		// The look and the enabled flag change together, so the button never looks active while it
		// is disabled.
		if (enabled)
		{
			mBtnOK.setBackgroundResource(R.drawable.common_btn_red_2018);
			mBtnOK.setTextColor(getResources().getColor(R.color.white));
			mBtnOK.setEnabled(true);
		}
		else{
			this._resetOkButton();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A null Intent is ignored for every request code.
		if (data != null)
		{
			if (1014 == requestCode)
			{
				try
				{
					// The chosen search item becomes row 0 of a refreshed nearby list around it,
					// and the cleared flag stops the camera jump from reverse-geocoding over it.
					currentSelectedPoiItem = data.getParcelableExtra("searchInfo");
					if (currentSelectedPoiItem != null)
					{
						isSearchData = false;

						// The city comes from the device fix (from the chosen place while there is
						// none yet), while the bound is the chosen point.
						doGetAddressListBySearchQuery(true, "", getMyselfLocationWrapper.getCurrentLocation() != null ? getMyselfLocationWrapper.getCurrentLocation().getCity() : currentSelectedPoiItem.getCityName()
						, currentSelectedPoiItem.getLatLonPoint()
					);

						// 跳转地图到搜索选中的位置上
						moveMapCamera(currentSelectedPoiItem.getLatLonPoint().getLatitude(), currentSelectedPoiItem.getLatLonPoint().getLongitude());
					}
				} catch (Exception e) {
					// Failures here are only logged, and the screen keeps its previous list.
					Log.w(TAG, e);
				}
			}
		}
	}


}
