/*
 * Static helpers for the send-location feature, built on the AMap location and search SDKs.
 * Conversion methods turn PoiItem, AMapLocation and RegeocodeResult values into one another or
 * into GetLocationPOIEntity, so map fixes, search hits and reverse-geocoding results can be
 * handled in one shape. Preview images follow a fixed path: generateLocationPreviewFileName picks
 * a name, saveMapScreenShot shrinks the map screenshot and writes it under
 * getLocationPreviewImgSavedDirHasSlash, LocationPreviewUploaderAsync uploads that file under the
 * same name, and getPreviewImageDownloadURL later builds the download URL from that name. Two
 * helpers turn numeric search and location error codes into readable text.
 */
package com.selsatec.chat.logic.chat_root.sendlocation.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.BusinessArea;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.selsatec.android.BitmapHelper;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.sendlocation.impl.GetLocationPOIEntity;
import com.selsatec.chat.network.http.HttpFileUploadHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class LocationUtils {
	/**
	 * Log tag shared by the screenshot saver and the uploader task.
	 */
	private final static String TAG = LocationUtils.class.getSimpleName();

	public final static String SEARCH_INFO = "searchInfo";
    public final static String LOCATION_INFO = "locationInfo";

    /**
     * 返回高德地图webservices api key（从应用的meta-data中读取）.
     *
     * @return 高德地图webservices api key
     */
    public static String getGaodeWebServicesAPIKey(Context ctx)
    {
        // Reads the manifest meta-data entry with this name; getPreviewImageDownloadURL2 sends the
        // result as the key parameter of the static map request.
        return ToolKits.getApplicationMetaData(ctx, "com.selsatec.chat.amap.web.apikey");
    }
    
    /**
     * 拼接返回位置预览图的网络下载地址（提供给客户端去下载）.
     * @param file_name
     * @return null表示非法请求
     */
	public static String getPreviewImageDownloadURL(Context ctx, String file_name, boolean isForDump)
	{
		String downloadURL = null;

		// A URL is built only when a local user is known, because that user's uid is part of the
		// query; otherwise null is returned. file_name is appended unchanged, so callers should
		// pass the bare name produced by generateLocationPreviewFileName.
		if(MyApplication.getInstance(ctx).getIMClientManager().getLocalUserInfo() != null)
		{
			// need_dump is 1 when isForDump is true and 0 otherwise; for example, isForDump=false
			// ends the URL with &need_dump=0.
			downloadURL = Config.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT+"?action=location_d"
					+"&user_uid="+MyApplication.getInstance(ctx).getIMClientManager().getLocalUserInfo().getUser_uid()
					+"&file_name="+file_name
					+"&need_dump="+(isForDump?"1":"0");
		}

		return downloadURL;
	}

    /**
     * 获取预览图片的下载地址（高德地图API的静态地图快照接口）.
     */
    public static String getPreviewImageDownloadURL2(Context ctx, double longitude, double latitude)
    {
		String key = LocationUtils.getGaodeWebServicesAPIKey(ctx);
		// Longitude comes before latitude in the location parameter, and the doubles use Java's
		// default formatting: 116.397 and 39.908 become location=116.397,39.908. Zoom 14, scale 2
		// and size 240*100 are fixed, so every preview has the same framing.
		String previewImg = "https://restapi.amap.com/v3/staticmap?" +
				"location=" + longitude + "," + latitude + "&zoom=14&scale=2&size=240*100&" +
				"key="+key;
		return previewImg;
    }

    /**
     * Returns the 位置预览图的保存目录（带/）.
     *
     * @return file dir
     * @see {@link #getLocationPreviewImgSavedDir()}
     */
    public static String getLocationPreviewImgSavedDirHasSlash()
    {
        String path = getLocationPreviewImgSavedDir();
        // Passes null through instead of producing "null/" when no cache directory is available.
        return (path == null ? null : path+"/");
    }

    /**
     * Returns the 位置预览图的保存目录（位于默认缓存目录下）.
     *
     * @return file dir
     */
    public static String getLocationPreviewImgSavedDir()
    {
        String imgDir = null;

        // 图片根目录绝对物理路径
        File sysExternalStorageDirectory = com.selsatec.chat.utils.ToolKits.getDefaultCacheDir();
        // The path is derived only when the default cache directory exists. The image subdirectory
        // itself is not created here; saveMapScreenShot creates it with mkdirs before writing.
        if(sysExternalStorageDirectory != null && sysExternalStorageDirectory.exists())
        {
            imgDir = sysExternalStorageDirectory.getAbsolutePath() + Config.DIR_KCHAT_IMG_RELATIVE_DIR;
        }
        return imgDir;
    }

    /**
     * 生成位置预览图的文件名.
     */
    public static String generateLocationPreviewFileName()
    {
        // 注：UUID生成的是全球唯一的字符串，不需要再随机生成其他信息作为命名依据了
        String fileName = UUID.randomUUID().toString();
        // randomUUID never yields null, so the replacement always runs. Stripping the four dashes
        // leaves 32 hex characters, and ".jpg" is added after them.
        if (fileName != null)
            fileName = fileName.replaceAll("-", "") + ".jpg";  // 如：fdc5df05fcd44f15b21e8a1825de6ade.jpg
        return fileName;
    }

    /**
     * 根据搜索结果的错误码返回错误说明.
     *
     * @param error
     */
    public static String getSearchResponseErrorCodeDesc(int error)
    {
        // The numeric code is always kept in the text. A known code appends ", " and a
        // description, so 1002 yields the prefix, the code, and the invalid-or-expired-key note.
        // Code 1000 and any unlisted code return only the prefix and the number.
        String errorDesc = "搜索结果错误码："+error;
        switch (error)
        {
            case 1000:
                break;
            case 1001:
                errorDesc += ", 开发者签名未通过";
                break;
            case 1002:
                errorDesc +=  ", 用户Key不正确或过期";
                break;
            case 1003:
                errorDesc += ", 没有权限使用相应的接口";
                break;
            case 1008: errorDesc += ", MD5安全码未通过验证"; break;
            case 1009: errorDesc += ", 请求Key与绑定平台不符"; break;
            case 1012: errorDesc += ", 权限不足，服务请求被拒绝"; break;
            case 1013: errorDesc += ", 该Key被删除"; break;
            case 1100: errorDesc += ", 引擎服务响应错误"; break;
            case 1101: errorDesc += ", 引擎返回数据异常"; break;
            case 1102: errorDesc += ", 高德服务端请求链接超时"; break;
            case 1103: errorDesc += ", 读取服务结果返回超时"; break;
            case 1200: errorDesc += ", 请求参数非法"; break;
            case 1201: errorDesc += ", 请求条件中，缺少必填参数"; break;
            case 1202: errorDesc += ", 服务请求协议非法"; break;
            case 1203: errorDesc += ", 服务端未知错误"; break;
            case 1800: errorDesc += ", 服务端新增错误"; break;
            case 1801: errorDesc += ", 协议解析错误"; break;
            case 1802: errorDesc += ", socket 连接超时 - SocketTimeoutException"; break;
            case 1803: errorDesc += ", url异常 - MalformedURLException"; break;
            case 1804: errorDesc += ", 未知主机 - UnKnowHostException"; break;
            case 1806: errorDesc += ", http或socket连接失败 - ConnectionException"; break;
            case 1900: errorDesc += ", 未知错误"; break;
            case 1901: errorDesc += ", 参数无效"; break;
            case 1902: errorDesc += ", IO 操作异常 - IOException"; break;
            case 1903: errorDesc += ", 空指针异常 - NullPointException"; break;

            // 搜索：2000-2003
            case 2000: errorDesc += ", Tableid格式不正确"; break;
            case 2001: errorDesc += ", 数据ID不存在"; break;
            case 2002: errorDesc += ", 云检索服务器维护中"; break;
            case 2003: errorDesc += ", Key对应的tableID不存在"; break;

            // 周边搜索：2100-2204
            case 2100: errorDesc += ", 找不到对应的userid信息"; break;
            case 2101: errorDesc += ", App Key未开通“附近”功能"; break;
            case 2200: errorDesc += ", 在开启自动上传功能的同时对表进行清除或者开启单点上传的功能"; break;
            case 2201: errorDesc += ", USERID非法"; break;
            case 2202: errorDesc += ", NearbyInfo对象为空"; break;
            case 2203: errorDesc += ", 两次单次上传的间隔低于7秒"; break;
            case 2204: errorDesc += ", Point为空，或与前次上传的相同"; break;
            // 算路：3000-3003
            case 3000: errorDesc += ", 规划点（包括起点、终点、途经点）不在中国陆地范围内"; break;
            case 3001: errorDesc += ", 规划点（包括起点、终点、途经点）附近搜不到路"; break;
            case 3002: errorDesc += ", 路线计算失败，通常是由于道路连通关系导致"; break;
            case 3003: errorDesc += ", 步行算路起点、终点距离过长导致算路失败。"; break;

            // 短串分享：4000-4001
            case 4000: errorDesc += ", 短串分享认证失败"; break;
            case 4001: errorDesc += ", 短串请求失败"; break;
        }
        return errorDesc;
    }

    /**
     * 获取定位失败时的错误详细说明.
     *
     * @param errorCode
     */
    public static String getLocationErrorDesc(int errorCode)
    {
        String errorDesc = "定位错误码："+errorCode;
        // Unlike the search helper, a matched code replaces the whole text with a hint instead of
        // appending to it. For 4, 7, 12, 18 and 19 the number therefore disappears from the
        // message. Every other code, whether listed with an empty case or reaching default,
        // returns only the prefix and the number.
        switch (errorCode)
        {
            case 1:
            case 2:
            case 3:
                break;
            case 4: errorDesc = "请检查设备网络是否通畅，检查通过接口设置的网络访问超时时间，建议采用默认的30秒。"; break;
            case 5:
            case 6:
                break;
            case 7: errorDesc = "请仔细检查key绑定的sha1值与apk签名sha1值是否对应。"; break;
            case 8:
            case 9:
            case 10:
            case 11: break;
            case 12: errorDesc = "请在设备的设置中开启app的定位权限。"; break;
            case 13:
            case 14: break;
            case 18: errorDesc = "建议手机关闭飞行模式，并打开WIFI开关"; break;
            case 19: errorDesc = "建议手机插上sim卡，打开WIFI开关"; break;
            default:break;
        }
        return errorDesc;
    }


    /**
     * 定位失败（错误）时弹出提示信息.
     * 
     * @param parentActivity
     * @param errorCode
     */
    public static void showLocationError(Activity parentActivity, int errorCode)
    {
        String msg = getLocationErrorDesc(errorCode);
        // Shows the text from getLocationErrorDesc as a long toast through the activity's
        // application context, so parentActivity must be non-null.
        Toast.makeText(parentActivity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Copies a POI's region codes, names and coordinates into a new AMapLocation whose provider is
     * "lbs". The address is a plain concatenation of province, city, district and snippet with no
     * separators, and the POI's business area is stored as the street. A null POI returns null,
     * and so does any exception while copying, such as a POI with no LatLonPoint.
     */
    public static AMapLocation changeToAMapLocation(PoiItem toChangePoi)
    {
        try {
            if(toChangePoi != null)
            {
                AMapLocation ama = new AMapLocation("lbs");
                ama.setAdCode(toChangePoi.getAdCode());
                ama.setAddress(toChangePoi.getProvinceName()+toChangePoi.getCityName()+toChangePoi.getAdName()+toChangePoi.getSnippet());
                ama.setCity(toChangePoi.getCityName());
                ama.setCityCode(toChangePoi.getCityCode());
                ama.setDistrict(toChangePoi.getAdName());
                ama.setLatitude(toChangePoi.getLatLonPoint().getLatitude());
                ama.setLongitude(toChangePoi.getLatLonPoint().getLongitude());
                ama.setPoiName(toChangePoi.getTitle());
                ama.setProvince(toChangePoi.getProvinceName());
                ama.setStreet(toChangePoi.getBusinessArea());
                return ama;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds an entity from a location fix, with the building id as its first constructor
     * argument. The title falls back in order through the description, the POI name, the street
     * and finally a fixed default label, so it is never empty. The address serves as both the
     * entity's address and its display content. A null input, or an exception while copying, gives
     * null.
     */
    public static GetLocationPOIEntity changeToPoiItem(AMapLocation toChange)
    {
        try {
            if(toChange != null) {
                String newTitle = toChange.getDescription();
                if(TextUtils.isEmpty(newTitle)){newTitle = toChange.getPoiName();};
                if(TextUtils.isEmpty(newTitle)){newTitle = toChange.getStreet();};
                if(TextUtils.isEmpty(newTitle)){newTitle = "位置";};

                GetLocationPOIEntity toReturn = new GetLocationPOIEntity(toChange.getBuildingId(), new LatLonPoint(toChange.getLatitude(), toChange.getLongitude()), newTitle, toChange.getAddress());
                toReturn.setAdCode(toChange.getAdCode());
                toReturn.setAdName(toChange.getDistrict());
                toReturn.setBusinessArea(toChange.getStreet());
                toReturn.setCityCode(toChange.getCityCode());
                toReturn.setCityName(toChange.getCity());
                toReturn.setProvinceName(toChange.getProvince());
                toReturn.setContentForShow(toChange.getAddress());

                return toReturn;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds an entity from a reverse-geocoding result. Coordinates come from the query point that
     * was sent, not from the returned address. The title falls back through building,
     * neighborhood, township, formatted address and then a fixed default label. Any exception is
     * caught and null is returned, for example when the result carries no address.
     */
    public static GetLocationPOIEntity changeToPoiItem(RegeocodeResult toChange)
    {
        try {
            if(toChange != null) {
                RegeocodeAddress ra = toChange.getRegeocodeAddress();

                String newTitle = ra.getBuilding();
                if(TextUtils.isEmpty(newTitle)){newTitle = ra.getNeighborhood();};
                if(TextUtils.isEmpty(newTitle)){newTitle = ra.getTownship();};
                if(TextUtils.isEmpty(newTitle)){newTitle = ra.getFormatAddress();};
                if(TextUtils.isEmpty(newTitle)){newTitle = "位置";};

                GetLocationPOIEntity toReturn = new GetLocationPOIEntity(ra.getBuilding(), toChange.getRegeocodeQuery().getPoint(), newTitle, ra.getFormatAddress());
                toReturn.setAdCode(ra.getAdCode());
                toReturn.setAdName(ra.getDistrict());
                List<BusinessArea> ba = ra.getBusinessAreas();
                // Keeps only the first business area; an empty list stores null.
                toReturn.setBusinessArea(ba.size() > 0 ? ba.get(0).getName():null);
                toReturn.setCityCode(ra.getCityCode());
                toReturn.setCityName(ra.getCity());
                toReturn.setProvinceName(ra.getProvince());
                toReturn.setContentForShow(ra.getFormatAddress());

                return toReturn;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



	/**
	 * Background upload of a saved preview image. Parameters are positional Strings: params[0] is
	 * the local file path and params[1] is the file name. The name is sent both as the uploaded
	 * file's name and as the file_name request property, alongside user_uid, which matches the
	 * fields getPreviewImageDownloadURL later queries with.
	 */
	public static class LocationPreviewUploaderAsync extends DataLoadingAsyncTask<Object, Integer, Boolean>
	{
		private String locationPreviewFilePath;
		private String locationPreviewFileName;
		
		public LocationPreviewUploaderAsync(Context context) {
			// false表示这是个后台任务，将不显示加载提示框（不自动添加加载提示）
			super(context, false);
		}
		
		@Override
		protected Boolean doInBackground(Object... params)
		{
			// The path and name are kept in fields so onPostExecuteImpl can log the path after the
			// upload finishes.
			this.locationPreviewFilePath = (String) params[0];
			this.locationPreviewFileName = (String) params[1];
			Boolean result = false;

            UserEntity localUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();

			HashMap<String, String> requestProperties = new HashMap<String, String>();
			// With no local user, an empty uid is sent instead of the upload being skipped.
			requestProperties.put("user_uid", localUser !=null ? localUser.getUser_uid(): "");
			requestProperties.put("file_name", this.locationPreviewFileName);

			// The upload goes to the fixed location-preview controller URL; whatever the helper
			// reports is returned directly.
			return HttpFileUploadHelper.uploadFile(this.locationPreviewFilePath
					, this.locationPreviewFileName
					, Config.LOCATION_PREVIEW_UPLOADER_CONTROLLER_URL_ROOT
					, requestProperties);
		}
		
		@Override
		protected void onPostExecuteImpl(Object _result)
		{
			// A null result logs nothing; otherwise success or failure is logged along with the
			// local file path.
			if(_result != null)
			{
				Boolean result = (Boolean) _result;
				if(result)
					Log.i(TAG, "【位置截图-上传】预览图文件上传成功【OK】（"+this.locationPreviewFilePath+"）");
				else
					Log.w(TAG, "【位置截图-上传】预览图文件上传失败【NO】（"+this.locationPreviewFilePath+"）");
			}
		}
	}




    /**
     * 保存地图的截屏（有坐标标注图标的截屏，这里的目的是为了方便在地图上直接看到相应的坐标）.
     *
     * @param bitmap 地图截屏
     * @param status 地图渲染状态
     * @param locationTitle 位置标题（用于日志）
     * @param fileSavedName 要保存的文件名
     * @return new Object[]{是否保存成功, 保存的文件}
     */
    public static Object[] saveMapScreenShot(Bitmap bitmap, final int status, final String locationTitle, String fileSavedName)
    {
        boolean sucess = false;
        File imgFile = null;

        // A null bitmap ends the method at once with [false, null].
        if(bitmap == null)
        {
            Log.w(TAG, "【位置截图-保存】bitmap为空，没有成功截到位置预览图！");
            return new Object[]{sucess, imgFile};
        }

        String fileName = fileSavedName;

        try
        {
            if(fileName != null)
            {
                // 对原始图片进行尺寸压缩（因原始图片可能是接近手机最大尺寸的图，不适合用来预览和将来web端用来下载查看等）
                Log.i(TAG, "【位置截图-保存】要保存的文件名为："+fileName+"，预览图保存进入下一步.....");

                // Shrinks the screenshot before saving; if shrinking yields null, the method ends
                // with imgFile still null and success false.
                Bitmap afterOptimized = BitmapHelper.decreaseBitmapSize(bitmap, 1.0f, true);
                if(afterOptimized != null)
                {
                    // imgFile is assigned before the write, so a failed save still returns the
                    // File object together with false. Callers must check the flag before they use
                    // the file.
                    imgFile = new File(LocationUtils.getLocationPreviewImgSavedDirHasSlash() + fileName);
                    // Creates the image subdirectory under the cache directory on first use, since
                    // getLocationPreviewImgSavedDir only builds the path.
                    if(!imgFile.getParentFile().exists())
                        imgFile.getParentFile().mkdirs();

                    // 以质量30保存预览图
                    boolean imgSaveSucess = BitmapHelper.saveBitmapToFile(afterOptimized, 30, imgFile);

                    // status affects only the log text: nonzero means the map had finished
                    // rendering, and 0 means the capture may still show the loading grid.
                    String statusDesc = status != 0 ? "地图渲染完成|截屏无网格" : "地图未渲染完成|截屏有网格";

                    if(imgSaveSucess)
                    {
                        Log.i(TAG, "【位置截图-保存】预览图保存文件成功【OK】（位置："+imgFile.getAbsolutePath()+"，"+statusDesc+"）");
                        sucess = true;
                    }
                }
                else
                {
                    Log.w(TAG, "【位置截图-保存】预览图尺寸压缩失败了，结果为null，预览图保存处理提前结束！");
                }
            }
            else
            {
                Log.w(TAG, "【位置截图-保存】要保存的fileName为空，位置预览图无法成功保存哦！");
            }
        }
        catch (OutOfMemoryError oom)
        {
            Log.w(TAG, "【位置截图-保存】位置"+locationTitle+"的预览图尺寸压缩时OOM了", oom);
        }
        catch (Exception e)
        {
            Log.w(TAG, "【位置截图-保存】位置"+locationTitle+"的预览图保存过程中出错了，原因："+e.getMessage(), e);
        }

        // Result layout: index 0 is the Boolean success flag and index 1 is the File or null; for
        // example, a write that fails after the path was built returns [false, file].
        return new Object[]{sucess, imgFile};
    }





}
