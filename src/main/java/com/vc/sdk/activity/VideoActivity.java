/*
 * Base activity of the A/V SDK for a call screen. onCreate initialises the VcController singleton
 * (audio manager and camera) and takes the P2PController, set up for listeners. Subclasses then
 * bind their views: initGLSurfaceView for the peer's picture, initLocalSurfaceView for the camera
 * preview (its surface starts and stops the camera through the controller), audioStart to open the
 * call audio, and the orientation listener that keeps the camera rotation and the angle reported to
 * the peer in step with the device. release closes everything again.
 */
package com.vc.sdk.activity;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.vc.core.P2PController;
import com.vc.core.VcCamera;
import com.vc.core.VcController;

public class VideoActivity extends AppCompatActivity {

    protected VcController myController = null;
    protected VcCamera myCamera = null;
    protected P2PController p2pController = null;
    /** The camera preview; hidden by subclasses while only voice runs. */
    protected View localSurfaceView = null;

    private OrientationEventListener orientationListener = null;
    /** Last rotation in degrees (0, 90, 180, 270) passed on, -1 before the first. */
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myController = VcController.getInstance();
        myController.init(getApplicationContext());
        p2pController = P2PController.getInstance();
        // Safe to repeat: does nothing when the A/V login has already set the network up.
        p2pController.initNet(getApplicationContext());
    }

    /** Prepares the surface the peer's decoded video is drawn into (32-bit colour). */
    public void initGLSurfaceView(int remoteViewId) {
        ((SurfaceView) findViewById(remoteViewId)).getHolder().setFormat(PixelFormat.RGBA_8888);
    }

    /** Binds the preview surface: the camera starts when it is created and stops when it goes. */
    public void initLocalSurfaceView(int localViewId) {
        SurfaceView preview = (SurfaceView) findViewById(localViewId);
        // The small preview is drawn above the peer's full-size picture.
        preview.setZOrderMediaOverlay(true);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                myController.startCamera(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                myController.closeCamera();
            }
        });
        localSurfaceView = preview;
    }

    /** Opens the call audio (voice-call stream) and starts recording and playing. */
    public boolean audioStart() {
        boolean ret = myController.initAudio(getApplicationContext(), 0);
        if (ret)
            myController.startAudio();
        return ret;
    }

    public void registerOrientationListener() {
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN)
                    return;
                // Rounded to the nearest quarter turn: 50 degrees counts as 90.
                int rotation = ((orientation + 45) / 90 * 90) % 360;
                if (rotation == lastRotation)
                    return;
                lastRotation = rotation;
                VcCamera camera = myController.getVcCamera();
                if (camera != null) {
                    camera.setRotation(rotation);
                    p2pController.setCameraAngle(camera.CUR_CAMERA, rotation);
                }
            }
        };
    }

    public void startOrientationListener() {
        if (orientationListener != null && orientationListener.canDetectOrientation())
            orientationListener.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (orientationListener != null)
            orientationListener.disable();
    }

    /** Stops the orientation listener, the call audio and the camera. */
    public void release() {
        if (orientationListener != null)
            orientationListener.disable();
        myController.uninit();
    }

    /** Switches between the front and back camera and restarts the preview on the given surface. */
    protected class SwitchCameraRunnable implements Runnable {
        private final int surfaceId;

        public SwitchCameraRunnable(int surfaceId) {
            this.surfaceId = surfaceId;
        }

        @Override
        public void run() {
            VcCamera camera = myController.getVcCamera();
            if (camera != null && camera.switchCamera())
                camera.startCamera(((SurfaceView) findViewById(surfaceId)).getHolder());
        }
    }
}
