/*
 * Drives one legacy Android Camera for a video call: it opens a front camera first (with fallbacks
 * for some devices) or the default camera otherwise, negotiates preview format, size and frame
 * rate into the static VcSettings, and then streams every preview frame to VcController.sendData
 * along with a rotation angle. The expected order is constructor, then openCamera (or
 * switchCamera), then startCamera with a surface, then closeCamera. Public methods are
 * synchronized on the instance. The static cameraInfo and VcSettings are shared by every instance.
 * The degree value computed while starting is read later by the preview callback on every frame.
 */
package com.vc.core;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.vc.sdk.AccountManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 音视频之摄像头管理
 */
public class VcCamera {
	
    /**
     * The single open device owned by this object. It is released and nulled by closeCamera, and
     * released before a new open in getFrontCamera.
     */
    private Camera camera = null;
    private Context context = null;
    
    /**
     * Set once in the constructor. It gates the indexed front-camera lookup (more than one camera)
     * and switchCamera (at least two).
     */
    public int NUM_CAMERA = 0;
    /**
     * 0 means no camera opened yet. openCamera resets it to 0, and it only becomes FRONT_CAMERA or
     * BACK_CAMERA after a successful open.
     */
    public int CUR_CAMERA = 0;

	public static final int 	FRONT_CAMERA		= 1;
	public static final int 	BACK_CAMERA			= 2;

	private int SDK_VERSION;
	private String DEV_MODEL;
	private String DEV_MANUFACTURER;
	private Display devDisplay;

    /**
     * Static, so all instances share it. A value of -1 in orientation or rotation means unknown,
     * and the getters then substitute defaults.
     */
    private static CameraInformation cameraInfo = new CameraInformation();

    /**
     * Index passed to getCameraInfo when orientation is computed. openFrontFacingCamera resets it
     * to 0 before searching, and getBackCamera always sets it to 0.
     */
    private int cameraId;
    
    /**
     * Display orientation in degrees from setCameraDisplayOrientation. The preview callback reuses
     * it as the rotation tag sent with each frame.
     */
    private int degree;

    /**
     * Holds the requested preview settings, which setCameraPara then overwrites with the values
     * negotiated against the camera.
     */
    private static class VcSettings
    {
	    public static int initial_width  = 320;
	    public static int initial_height = 240;
	    public static int width  = initial_width;
	    public static int height = initial_height;
	    public static int format = 0;
	    public static int nInFPS = 15;
        public static int bitrate = 128;
        /**
         * Restores the request defaults before each negotiation. bitrate is not touched, so it
         * keeps whatever value it had.
         */
        public static void reset(){
            width = initial_width;
            height = initial_height;
            format = 0;
            nInFPS = 15;
        }
        /**
         * Log string only; bitrate is not included.
         */
        public static String getVal(){
            StringBuffer f = new StringBuffer();
            f.append("initial_width=").append(initial_width).append(",");
            f.append("initial_height=").append(initial_height).append(",");
            f.append("width=").append(width).append(",");
            f.append("height=").append(height).append(",");
            f.append("format=").append(format).append(",");
            f.append("nInFPS=").append(nInFPS);
            return "【VV】"+ f.toString();
        }
	}
	
	private static class CameraInformation {
		int facing;
		int orientation;
		int rotation;
		
		@Override
		public String toString(){
			return "【VV】facing="+facing+",orientation="+orientation+",rotation="+rotation;
		}
	}

    private VcController mVideoCtrl = null;
    /**
     * Runs on every preview frame. A frame rate of 0, which getSupportFrameRate leaves when no
     * rate list is available, drops all frames, and so does a paused controller.
     */
    private Camera.PreviewCallback cameraCallback = new Camera.PreviewCallback() {
		@Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if(VcSettings.nInFPS <= 0)
                return;
            if((null != mVideoCtrl) && !(mVideoCtrl.mPauseVideo)){
				// Back camera frames are tagged with degree plus 90, for example degree 90 becomes
				// 180. In this branch the front flag is always false.
				if(CUR_CAMERA == BACK_CAMERA)
					mVideoCtrl.sendData(AccountManager.myAccount, data, VcSettings.format, VcSettings.width, VcSettings.height,
							degree+90, VcSettings.nInFPS, CUR_CAMERA == FRONT_CAMERA , VcSettings.bitrate);
				else
					mVideoCtrl.sendData(AccountManager.myAccount, data, VcSettings.format, VcSettings.width, VcSettings.height,
							degree, VcSettings.nInFPS, CUR_CAMERA == FRONT_CAMERA , VcSettings.bitrate);
            }
		}
	};

    /**
     * Only gathers device data; no camera is opened here. The controller must be non-null and
     * provide an application context, because the display it yields is later queried for screen
     * rotation.
     */
    public VcCamera(VcController videoController)
    {
        mVideoCtrl = videoController;
        context = mVideoCtrl.getAppContext();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		devDisplay = wm.getDefaultDisplay();
		
		SDK_VERSION = Build.VERSION.SDK_INT;		
    	DEV_MODEL = Build.MODEL;
    	DEV_MANUFACTURER = Build.MANUFACTURER;
		// Marks the shared orientation and rotation as unknown until getCameraDisplayOrientation
		// fills them.
		cameraInfo.orientation = -1;
		cameraInfo.rotation = -1;
        NUM_CAMERA = getNumberOfCamera();
    	Log.i(TAG, "【VV】DEV_MANUFACTURER=" + DEV_MANUFACTURER + ",DEV_MODEL=" + DEV_MODEL + ",SDK_VERSION=" + SDK_VERSION);
    }

    /**
     * Requires a successful openCamera first; otherwise it returns false at once. Parameters are
     * applied even when video is paused, but preview and frame delivery only start when not
     * paused, and true is still returned.
     */
    synchronized public boolean startCamera(SurfaceHolder holder)
    {
    	Log.i(TAG, "【VV】startCamera begin.");
		if (camera == null)
		{
			Log.e(TAG, "【VV】startCamera fail, camera is null");
			return false;
		}
        // Runs outside the try, so a RuntimeException from parameter negotiation reaches the
        // caller instead of producing false.
        setCameraPara();
        try
        {
        	if(!mVideoCtrl.mPauseVideo)
        	{
				camera.setPreviewCallback(cameraCallback);
				camera.setPreviewDisplay(holder);
				camera.startPreview();
        	}
        }
        catch(Exception e)
        {
        	Log.e(TAG, "【VV】startCamera error!cameraCallback="+cameraCallback+",holder="+holder,e);
			return false;
        }
        Log.i(TAG, "【VV】startCamera end.CUR_CAMERA="+CUR_CAMERA+",NUM_CAMERA="+NUM_CAMERA+",cameraId="+cameraId);
		return true;
    }

    /**
     * Can be called repeatedly and always returns true.
     */
    synchronized public boolean closeCamera()
    {
    	Log.i(TAG, "【VV】closeCamera begin.");
    	if (camera == null) {
			Log.d(TAG, "【VV】Camera not open.");
		}
		if (camera != null) {
			// Clearing the callback before stopping keeps frames from reaching the controller
			// while the device is torn down.
			camera.setPreviewCallback(null);
            camera.stopPreview();
			camera.release();
			camera = null;
		}
    	Log.i(TAG, "【VV】closeCamera end.");
		return true;
    }
    
    /**
     * Calls Camera.setDisplayOrientation through reflection. Any failure is only logged, and the
     * preview keeps its previous orientation.
     */
    private void setDisplayOrientation(Camera camera, int degree)
    {
        Log.i(TAG, "【VV】setDisplayOrientation degree=" + degree);
        Method setDisplayOrientation;
        try {
        	setDisplayOrientation = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
            setDisplayOrientation.invoke(camera, new Object[] { degree });
        } catch (Exception e) {
            Log.e(TAG, "【VV】setDisplayOrientation", e);
        }
    }
    
    /**
     * The front camera is tried first and the default camera is used as a fallback. On failure
     * CUR_CAMERA stays 0 and camera stays null.
     */
    synchronized public boolean openCamera()
    {
        CUR_CAMERA = 0;
        boolean openCameraType = false;

		if (context == null) {
			Log.e(TAG, "【VV】context is null");
			return false;
		}

        if(getFrontCamera())
        {
			openCameraType = true;
        }
        else if (getBackCamera()) {
            openCameraType = true;
        }

        if(!openCameraType)
        {
            Log.d(TAG, "【VV】openCamera failed");
            return false;
        }
        Log.i(TAG, "【VV】openCamera succ");
        return true;
    }

    /**
     * Order matters. Orientation is computed first so degree is ready for the callback. VcSettings
     * is then reset, so the format, size and frame-rate probes start from 320x240 at 15 fps. The
     * chosen values are applied, and the size and format the camera then holds are read back into
     * VcSettings.
     */
    private void setCameraPara() throws RuntimeException {
    	// Locks the shared static because getCameraDisplayOrientation writes its fields.
    	synchronized (cameraInfo) {
    		setCameraDisplayOrientation(cameraId, camera);
		}
		VcSettings.reset();// 重置
		Camera.Parameters parameters = camera.getParameters();
        getSupportPreviewFormat(parameters);// 获取:默认选择的预览格式
		getSupportPreviewSizes(parameters);// 获取:合适的data size
		getSupportFrameRate(parameters);// 获取:默认选择的帧率

		//--发送
		Log.d(TAG,"【VV】setParameters VcSettings begin = "+VcSettings.getVal());
		parameters.setPreviewSize(VcSettings.width, VcSettings.height);
		parameters.setPreviewFormat(VcSettings.format);
        parameters.setPreviewFrameRate(VcSettings.nInFPS);
		try {
			// A rejected parameter set is only logged, and the device keeps its previous
			// configuration, which is what is read back below.
			camera.setParameters(parameters);
		} catch (Exception e) {
			Log.e(TAG, "【VV】setParameters exception", e);
		}
		//--接收
		parameters = camera.getParameters();
		Camera.Size frameSize = parameters.getPreviewSize();
		int videoFormat = parameters.getPreviewFormat();
		VcSettings.width  = frameSize.width;
		VcSettings.height = frameSize.height;
		VcSettings.format = videoFormat;
		Log.d(TAG,"【VV】setParameters VcSettings end = "+VcSettings.getVal());
    }
    
    /**
     * Front cameras are mirrored, so the sensor and screen angles are added and negated:
     * orientation 270 with rotation 0 gives (360-270)%360 = 90. Back cameras subtract: orientation
     * 90 with rotation 90 gives (90-90+360)%360 = 0. Always returns true.
     */
    private boolean setCameraDisplayOrientation(int cameraId, Camera camera) 
    {
        CameraInformation info = getCameraDisplayOrientation(cameraId, camera);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        	int sum = (getOrientation() + getRotation()) % 360;
            result = (360 - sum) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (getOrientation() - getRotation() + 360) % 360;
        }
        Log.i(TAG,"【VV】setCameraDisplayOrientation|cameraId="+cameraId+",result="+result+",CameraInformation="+info);
        degree = result;
        setDisplayOrientation(camera, degree);
        return true;
    }
    
    /**
     * When the sensor angle is unknown it assumes 270 for front and 90 for back. With CUR_CAMERA
     * still 0 the -1 is returned unchanged.
     */
    public int getOrientation()
    {
    	if(cameraInfo.orientation == -1)
		{
			if(CUR_CAMERA == FRONT_CAMERA){
				return 270;
			}else if(CUR_CAMERA == BACK_CAMERA){
				return 90;
			}
		}
    	return cameraInfo.orientation; 
    }
    
    /**
     * Wraps with Java remainder, so 450 becomes 90 while -90 stays -90. The next successful
     * display query in getCameraDisplayOrientation overwrites the stored value.
     */
    public void setRotation(int rotation)
    {
    	cameraInfo.rotation = rotation % 360;
    }
    
    /**
     * An unknown rotation counts as 0, meaning natural screen orientation.
     */
    public int getRotation()
    {
    	if(cameraInfo.rotation == -1)
			return 0;
    	return cameraInfo.rotation;
    }
    
    /**
     * Fills the shared static cameraInfo in place and returns that same object. It reads facing
     * and sensor orientation for cameraId via reflection, then converts the display's
     * Surface.ROTATION_* constant into degrees.
     */
    private CameraInformation getCameraDisplayOrientation(int cameraId, Camera camera) 
    {
    	try {
            Class<?> cameraClass = Class.forName("android.hardware.Camera");
            Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
            if (cameraInfoClass != null) {
            	Object cInfo = cameraInfoClass.newInstance();
            	if (cInfo != null) {
            		Field field_facing = cInfo.getClass().getField("facing");
                    Field field_orientation = cInfo.getClass().getField("orientation");
                    if (field_facing != null && field_orientation != null) {
                    	Method getCameraInfo = cameraClass.getMethod("getCameraInfo", new Class[] { int.class, cameraInfoClass });
                    	if (getCameraInfo != null) {
                        	getCameraInfo.invoke(null, new Object[] { cameraId, cInfo });
                        	cameraInfo.facing = field_facing.getInt(cInfo);
                        	cameraInfo.orientation = field_orientation.getInt(cInfo);
                        	if (devDisplay != null) {
                        		Method getRotation = devDisplay.getClass().getMethod("getRotation");
                        		if (getRotation != null) {
                        			Object rotationObj = getRotation.invoke(devDisplay, null);
                        			// invoke returns a boxed value, so it is read back through its
                        			// string form.
                        			int rotation = Integer.parseInt(rotationObj.toString());
                        			// Values other than the four Surface constants leave the
                        			// previous rotation in place.
                        			switch (rotation) {
									case Surface.ROTATION_0:
										cameraInfo.rotation = 0;
										break;
									case Surface.ROTATION_90:
										cameraInfo.rotation = 90;
										break;
									case Surface.ROTATION_180:
										cameraInfo.rotation = 180;
										break;
									case Surface.ROTATION_270:
										cameraInfo.rotation = 270;
										break;
									}									
                                } else
                                	cameraInfo.rotation = -1;
                        	} else
                        		cameraInfo.rotation = -1;
                    	} else {
                    		cameraInfo.rotation = -1;
                    		cameraInfo.orientation = -1;
                    	}
                    } else {
                    	cameraInfo.rotation = -1;
						cameraInfo.orientation = -1;
                    }
            	} else {
            		cameraInfo.rotation = -1;
					cameraInfo.orientation = -1;
            	}
            } else {
            	cameraInfo.rotation = -1;
				cameraInfo.orientation = -1;
            }
            return cameraInfo;
        } catch (Exception e) {
        	// On any reflection failure only rotation is reset to 0; facing and orientation keep
        	// their previous values.
        	cameraInfo.rotation = 0;
			return cameraInfo;
        }
    }

    /**
     * Chooses the first format from a fixed priority list that the camera reports, then applies
     * per-model overrides. If nothing is chosen, or the probe throws and the error is swallowed,
     * it falls back to NV21.
     */
    private void getSupportPreviewFormat(Camera.Parameters parameters) {
        int supportFormat = 0;

        if(parameters == null)
            return;

        try {
            Method getSupportedPreviewFormats = parameters.getClass().getMethod("getSupportedPreviewFormats");
            List<Integer> formats = (List<Integer>) getSupportedPreviewFormats.invoke(parameters, null);
            if (null != formats) {
                StringBuffer sb_format = new StringBuffer();
                for (int i = 0; i < formats.size(); i++)
                    sb_format.append("[").append(formats.get(i)).append("]");
                Log.i(TAG, "【VV】supported preview format: " + sb_format.toString());

                if (formats.contains(ImageFormat.NV21))
                    supportFormat = ImageFormat.NV21;
                else if (formats.contains(ImageFormat.NV16))
                    supportFormat = ImageFormat.NV16;
                else if (formats.contains(ImageFormat.YUY2))
                    supportFormat = ImageFormat.YUY2;
                else if (formats.contains(ImageFormat.YV12))
                    supportFormat = ImageFormat.YV12;
                else if (formats.contains(ImageFormat.RGB_565))
                    supportFormat = ImageFormat.RGB_565;
                else if (formats.contains(ImageFormat.NV21))
                    supportFormat = ImageFormat.NV21;
                else if (formats.contains(ImageFormat.NV16))
                    supportFormat = ImageFormat.NV16;
                else if (formats.contains(3))
                    supportFormat = 3;
                else if (formats.contains(2))
                    supportFormat = 2;
                else if (formats.contains(ImageFormat.RGB_565))
                    supportFormat = ImageFormat.RGB_565;
                else if (formats.contains(100))
                    supportFormat = 100;
                else if (formats.contains(101))
                    supportFormat = 101;
                else if (formats.contains(102))
                    supportFormat = 102;
                else if (formats.contains(103))
                    supportFormat = 103;
                else if (formats.contains(104))
                    supportFormat = 104;
            }
        }catch(Exception e){ }

        // These model overrides replace the chosen format even when the reported list does not
        // contain it.
        if(DEV_MANUFACTURER.equalsIgnoreCase("meizu") && DEV_MODEL.equalsIgnoreCase("meizu_m9"))
        {
            supportFormat = 18;
        }
        else if(DEV_MANUFACTURER.equalsIgnoreCase("ZTE") && DEV_MODEL.equalsIgnoreCase("ZTE-T U880"))
        {
            supportFormat = 100;
        }

        if(supportFormat == 0)
        {
            VcSettings.format = ImageFormat.NV21;
            Log.i(TAG,"supportFormat = 17(default)");
        }
        else
        {
            VcSettings.format = supportFormat;
            Log.i(TAG,"supportFormat="+supportFormat);
        }
    }

    /**
     * Sorts the reported rates in place in ascending order. It keeps the requested nInFPS (15
     * after reset) if that rate is listed, otherwise the lowest: [30, 24, 10] sorts to [10, 24,
     * 30], has no 15, and yields 10. An empty or missing list, or an exception, leaves 0.
     */
    private void getSupportFrameRate(Camera.Parameters parameters) {
        int defaultVideoFrameRate = 0;
        if(parameters == null)
            return;
        try {
            Method getSupportedPreviewFrameRates = parameters.getClass().getMethod("getSupportedPreviewFrameRates");
            if (null != getSupportedPreviewFrameRates)
            {
                boolean hasSupportRate = false;
                List<Integer> frameRates = (List<Integer>) getSupportedPreviewFrameRates.invoke(parameters);
                if (null != frameRates && frameRates.size() > 0)
                {
                    Collections.sort(frameRates);
                    for (Integer rate : frameRates) {
                        Log.i(TAG, "【VV】getSupportedPreviewFrameRates【支持列表】="+rate);
                        int supportRate = rate;
                        if(supportRate == VcSettings.nInFPS) {
                            hasSupportRate = true;
                            break;
                        }
                    }
                    if(hasSupportRate)
                        defaultVideoFrameRate = VcSettings.nInFPS;
                    else
                        defaultVideoFrameRate = frameRates.get(0);
                }
            }
        }catch (Exception exc){
            Log.i(TAG,"【VV】发生于getSupportedPreviewFrameRates时："+exc.getMessage());
        }
        VcSettings.nInFPS = defaultVideoFrameRate;
        Log.i(TAG,"【VV】getSupportedPreviewFrameRates【最终结果】="+VcSettings.nInFPS);
    }

    /**
     * Requests 320x240 from getOptimalPreviewSize. A null result or an exception keeps the
     * reset size. The model checks that follow override any choice.
     */
    private void getSupportPreviewSizes(Camera.Parameters parameters) {
        if(parameters == null)
            return;

        try {
            Method getSupportedPreviewSizes = parameters.getClass().getMethod("getSupportedPreviewSizes");
            if (null != getSupportedPreviewSizes)
            {
                List<Camera.Size> frameSizes = (List<Camera.Size>) getSupportedPreviewSizes.invoke(parameters, null);

                Log.d(TAG,"【VV】getSupportPreviewSizes|DEV_MANUFACTURER=" + DEV_MANUFACTURER + ",DEV_MODEL=" + DEV_MODEL);

                if(null != frameSizes)
                {
                    int [] opSize = getOptimalPreviewSize(frameSizes, 320, 240);

                    if(null != opSize)
                    {
                        VcSettings.width  = opSize[0];
                        VcSettings.height = opSize[1];
                    }
                }
            }
            Log.d(TAG,"【VV】getSupportPreviewSizes【中间结果】w="+VcSettings.width+",h="+VcSettings.height);

        }catch (Exception exc){
            Log.w(TAG, exc);
        }

        if(DEV_MANUFACTURER.equalsIgnoreCase("samsung") && DEV_MODEL.equalsIgnoreCase("GT-I9003"))
        {
            VcSettings.width  = 320;
            VcSettings.height = 240;
            Log.i(TAG,"【VV】getSupportPreviewSizes = 320 x 240(default)");
        }

        if(DEV_MANUFACTURER.equalsIgnoreCase("huawei") && DEV_MODEL.equalsIgnoreCase("BKL-AL00"))
        {
            VcSettings.width  = 1920;
            VcSettings.height = 1080;
            // The message text does not match the size assigned just above, so do not rely on this
            // log entry for the actual value.
            Log.i(TAG,"【VV】getSupportPreviewSizes = 640 x 480(default)");
        }

        Log.d(TAG,"【VV】getSupportPreviewSizes【最终结果】w="+VcSettings.width+",h="+VcSettings.height);
    }

    /**
     * Orders sizes ascending by width, then by height, so the search that follows walks from
     * smallest to largest.
     */
    class CameraSizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if (lhs.width == rhs.width) {
                if(lhs.height == rhs.height) {
                    return 0;//大小相等
                }else if(lhs.height > rhs.height) {
                    return 1;//前面的大
                }else{
                    return -1;//后面的大
                }
            } else if (lhs.width > rhs.width) {
                return 1;//前面的大
            } else {
                return -1;//后面的大
            }
        }
    }

    /**
     * Sorts the caller's list in place. A single size is taken as is. Otherwise an exact match
     * wins. Failing that, the smallest size whose width OR height reaches the target is used: for
     * 176x144, 352x288, 640x480 against 320x240, 176x144 fails both tests and 352x288 is chosen.
     * An empty list returns null.
     */
    private int[] getOptimalPreviewSize(List<Camera.Size> previewSizes, int user_define_default_screen_width, int user_define_default_screen_height) {

        Collections.sort(previewSizes, new CameraSizeComparator());

        for (Camera.Size s : previewSizes)
            Log.d(TAG,"排序后【VV】getSupportPreviewSizes【支持列表】：w="+s.width+",h="+s.height);

        int[] result = null;
        int iSettingsWidth  = user_define_default_screen_width;
        int iSettingsHeight = user_define_default_screen_height;
        boolean bSetPreviewSize = false;
        boolean bExistDefaultSize = false;

        if(previewSizes.size() == 1)
        {
            bSetPreviewSize = true;
            result = new int[] {previewSizes.get(0).width, previewSizes.get(0).height};
        }
        else
        {
            //优先查找是否存在最佳值
            for (int i = 0; i < previewSizes.size(); i++)
            {
                Camera.Size s = previewSizes.get(i);
                if ((s.width == iSettingsWidth) && (s.height == iSettingsHeight))
                {
                    bSetPreviewSize = true;
                    result = new int[] {iSettingsWidth, iSettingsHeight};
                    break;
                }
                // Only noted while scanning for an exact match. It matters when the requested size
                // is not 320x240.
                if((s.width == 320) && (s.height == 240))
                    bExistDefaultSize = true;
            }
            if(!bSetPreviewSize)
            {
                for (int i = 0; i < previewSizes.size(); i++)
                {
                    Camera.Size s = previewSizes.get(i);
                    if ((s.width >= iSettingsWidth) || (s.height >= iSettingsHeight))
                    {
                        bSetPreviewSize = true;
                        result = new int[]{s.width, s.height};
                        break;
                    }
                }
            }
        }

        // Reached when every size is below the target in both dimensions. The result is then
        // 320x240 if it was seen, else the smallest size.
        if(!bSetPreviewSize)
        {
            if(bExistDefaultSize)
                result = new int[] {320, 240};
            else if(previewSizes.size() > 0)
            {
                result = new int[2];
                Camera.Size s = previewSizes.get(0);
                result[0] = s.width;
                result[1] = s.height;
            }
        }

        return result;
    }
    
    /**
	 * @description: 通过反射去open前置摄像头
	 * @return 前置摄像头引用(Camera c) 
	 */  
	private Camera openFrontFacingCamera() {
		// Starts from cameraId 0 and uses indexed lookup only when more than one camera exists. It
		// asks getCameraInfo for each index and opens one whose facing is front, recording that
		// index in cameraId. Every failure is logged and yields whatever c holds, which is null if
		// nothing was opened.
		Camera c = null;

		cameraId = 0;
		try {
			Class<?> cameraClass = Class.forName("android.hardware.Camera");
			Object cameraInfo = null;
			Field field_facing = null;
			if (NUM_CAMERA > 1) {
				Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
				if (cameraInfoClass != null) {
					cameraInfo = cameraInfoClass.newInstance();
				}
				if (cameraInfo != null) {
					field_facing = cameraInfo.getClass().getField("facing");
				}
				Method getCameraInfo = cameraClass.getMethod("getCameraInfo", new Class[] { int.class, cameraInfoClass });
				if (getCameraInfo != null && cameraInfoClass != null && field_facing != null) {
					for (int camIdx = 0, cameraCount = NUM_CAMERA; camIdx < cameraCount; camIdx++) {
						getCameraInfo.invoke(null, new Object[] { camIdx, cameraInfo });
						int facing = field_facing.getInt(cameraInfo);
						if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							try {
								Method cameraOpen = cameraClass.getMethod("open", new Class[] { int.class });
								if (cameraOpen == null) 
									continue;
								c = (Camera) cameraOpen.invoke(null, new Object[] { camIdx });
								cameraId = camIdx;
								break;
							} catch (RuntimeException e) {
								Log.e(TAG, "【VV】openFrontFacingCamera", e);
							}
						}
					}
				}
			}
		} 
		catch (ClassNotFoundException e) 
		{
			Log.e(TAG, "【VV】openFrontFacingCamera", e);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "【VV】openFrontFacingCamera", e);
		} catch (NoSuchFieldException e) {
			Log.e(TAG, "【VV】openFrontFacingCamera", e);
		} catch (IllegalAccessException e) {
			Log.e(TAG, "【VV】openFrontFacingCamera", e);
		} catch (InvocationTargetException e) {
			Log.e(TAG, "【VV】openFrontFacingCamera", e);
		} catch (InstantiationException e) {
			Log.e(TAG, "【VV】openFrontFacingCamera", e);
		} catch (SecurityException e) {
			Log.e(TAG, "【VV】openFrontFacingCamera", e);
		} catch (Exception e) {
			Log.e(TAG, "【VV】openFrontFacingCamera", e);
		}
		return c;
	}
	
	/**
	 * Fallback: releases any camera held in the field, opens the default camera, and sets a vendor
	 * "camera-id" parameter. On the getFrontCamera path the field is already null here. The field
	 * is assigned only on success.
	 */
	private Camera trySamsungFrontCamera() 
	{
        Log.d(TAG,"【VV】trySamsungFrontCamera start");
        Camera c = camera;
        Log.d(TAG,"【VV】trySamsungFrontCamera old camera="+camera);
        try {
            if (c != null) {
                Log.d(TAG,"【VV】trySamsungFrontCamera old camera release");
                c.release();
            }
            c = Camera.open();
            if (c == null) 
            {
                Log.d(TAG,"【VV】trySamsungFrontCamera Camera.open is null");
                return null;
            }
            Camera.Parameters params = c.getParameters();
            params.set("camera-id", 2);
            c.setParameters(params);
            camera = c;
            Log.d(TAG,"【VV】trySamsungFrontCamera succ");
            return c;
        } catch (Exception e) {
            Log.d(TAG,"【VV】trySamsungFrontCamera", e);
        }
        Log.d(TAG,"【VV】trySamsungFrontCamera fail");
        return null;
    }
	
	/**
	 * Fallback: opens the default camera, then reads vendor custom parameters by reflection.
	 * "camera-sensor" is switched to "1" only if 1 appears in "camera-sensor-values". When the key
	 * is missing or lacks 1, the default camera is still returned. On any exception the camera is
	 * released and null is returned.
	 */
	private Camera tryMotoFrontCamera()
    {
        Log.d(TAG,"【VV】trySamsungFrontCamera");
        Camera c = camera;
        try {
            if (c != null) {
                c.release();
            }
            c = Camera.open();
            if(c == null)
            	return null;
            
            Camera result = c;
            Method getCustomMethod = c.getClass().getMethod("getCustomParameters");
            Camera.Parameters params = (Camera.Parameters)getCustomMethod.invoke(c);
            String key = "camera-sensor-values";
            // A missing key gives null from splitInt, and the check below then returns the default
            // camera.
            ArrayList<Integer> indices = splitInt(params.get(key));
            Method setCustomMethod = c.getClass().getMethod("setCustomParameters", params.getClass());
            if (indices == null || indices.indexOf(1) == -1) {
                return result;
            }
            params.set("camera-sensor", "1");
            setCustomMethod.invoke(c, params);
            result = c;
            
            return result;
        } catch (Exception e) {
            Log.d(TAG,"【VV】tryMotoFrontCamera", e);
            if(c != null)
            	c.release();
        }
        return null;
    }
	
	/**
	 * Fallback: opens camera index 0 and stores it in the field on success.
	 */
	private Camera tryAlpsFrontCamera() {
        Log.d(TAG,"【VV】tryAlpsFrontCamera start");
        Camera c = camera;
        Log.d(TAG,"【VV】tryAlpsFrontCamera old camera="+camera);
        try {
            if (c != null) {
                Log.d(TAG,"【VV】tryAlpsFrontCamera old camera release");
                c.release();
            }
            c = Camera.open(0);
            if (c == null) 
            {
                Log.d(TAG,"【VV】tryAlpsFrontCamera Camera.open is null");
                return null;
            }
            camera = c;
            Log.d(TAG,"【VV】tryAlpsFrontCamera succ");
            return c;
        } catch (Exception e) {
            Log.d(TAG,"【VV】tryAlpsFrontCamera", e);
        }
        Log.d(TAG,"【VV】tryAlpsFrontCamera fail");
        return null;
    }
	
	/**
	 * Releases any open camera before trying. It uses the indexed front lookup first, then at most
	 * one manufacturer-specific fallback chosen by Build.MANUFACTURER. CUR_CAMERA becomes
	 * FRONT_CAMERA only when some path returned a camera.
	 */
	private boolean getFrontCamera()
    {
    	Log.i(TAG,"【VV】try getFrontCamera begin");
    	if(camera != null)
    	{
    		camera.release();
    		camera = null;
    	}
    	camera = openFrontFacingCamera();

    	if(camera == null)
    	{
    		// Fallbacks do not set cameraId, so it keeps the 0 that openFrontFacingCamera
    		// assigned.
    		if (DEV_MANUFACTURER.equalsIgnoreCase("samsung")) {
    			camera = trySamsungFrontCamera();
    		} 
    		else if(DEV_MANUFACTURER.equalsIgnoreCase("motorola"))
    		{
    			camera = tryMotoFrontCamera();
    		}
    		else if(DEV_MANUFACTURER.equalsIgnoreCase("alps"))
    		{
    			camera = tryAlpsFrontCamera();
    		}
    	}
    	
    	if (camera == null) {
    		Log.w("VcCamera","【VV】openFrontCamera camera == null");
			return false;
		}
    	
    	CUR_CAMERA = FRONT_CAMERA;
    	Log.i(TAG,"【VV】getFrontCamera success");
    	return true;
    }
	
	
	/**
	 * Camera.open() without an index opens the default camera. On an exception the method returns
	 * false and leaves CUR_CAMERA unchanged. On success cameraId is fixed at 0.
	 */
	private boolean getBackCamera()
	{
		Log.i(TAG,"【VV】try getBackCamera begin");
		try 
		{
			camera = Camera.open();
		} 
		catch (Exception e) 
		{ 
			if (camera != null) {
				camera.release();
			}
			Log.e(TAG,"【VV】getBackCamera exception");
			return false;
		}
		if (camera == null) {
			Log.e(TAG,"【VV】getBackCamera: no back camera");
			return false;
		}
		
		CUR_CAMERA = BACK_CAMERA;
		cameraId = 0;
		Log.i(TAG,"【VV】getBackCamera success");
		return true;
	}
	
	/**
	 * @description 切换摄像头
	 * @return 切换结果
	 */
	synchronized public boolean switchCamera()
	{
		boolean switch_res = false;
		if(NUM_CAMERA>=2 && camera!=null){
			Log.i(TAG,"【VV】switchCamera:CUR_CAMERA="+CUR_CAMERA);
			closeCamera();
			// CUR_CAMERA still holds the old side, because closeCamera does not clear it, so it
			// selects the opposite camera.
			switch (CUR_CAMERA) {
			case FRONT_CAMERA:// 从前置切换为后置
				if(getBackCamera())
					switch_res = true;
				break;
			case BACK_CAMERA:// 从后置切换为前置
				if(getFrontCamera())
					switch_res = true;
				break;
			default:
				switch_res = false;
				break;
			}
		}
		return switch_res;
	}
	
	/**
	 * @description 得到系统摄像头个数
	 * @return 系统摄像头个数
	 */
	public int getNumberOfCamera()
	{
		int num = 1;
		try
		{
			Class cameraClass = Class.forName("android.hardware.Camera");
			Method getNumOfCamera = cameraClass.getMethod("getNumberOfCameras");
			Object result = getNumOfCamera.invoke(null, (Object[])null);
			num = Integer.parseInt(result.toString());
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		Log.i(TAG,"【VV】getNumberOfCamera|carmera num="+num);
		return num;
	}

	/**
	 * Returns null before a successful open and after closeCamera.
	 */
	public Camera getCamera()
	{
		return camera;
	}

	/**
	 * Splits on commas with no trimming. An empty string yields an empty list, and a token such as
	 * " 1" or any non-number throws NumberFormatException.
	 */
	private static ArrayList<Integer> splitInt(String str)
	{
		if (str == null)
		return null;

		StringTokenizer tokenizer = new StringTokenizer(str, ",");
		ArrayList substrings = new ArrayList();
		while (tokenizer.hasMoreElements()) {
			Integer value = Integer.parseInt(tokenizer.nextToken());
			substrings.add(value);
		}
		return substrings;
	}

	/**
	 * Log tag for every message in the class. As a static final it is initialised at class load,
	 * so all methods above can use it.
	 */
	private static final String TAG = VcCamera.class.getSimpleName();
}
