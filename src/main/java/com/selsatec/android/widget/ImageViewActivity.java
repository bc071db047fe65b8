/*
 * Full-screen image viewer. The intent (built by com.selsatec.android.IntentFactory) names the
 * image as a file path, a content Uri or a URL; a URL is first downloaded into the given save
 * directory (or reused when already there). The viewer can save the image to the gallery and, when
 * opened with a forward target and message, forward that message. Subclasses (send preview, profile
 * photos) reuse the layout, show function button 1 and act in fireOpr(); exData1-4 carry their own
 * intent data.
 */
package com.selsatec.android.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.android.HttpFileDownloadHelper;
import com.selsatec.android.IntentFactory;
import com.selsatec.android.ToolKits;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.model.Message;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Extends ActivityRoot through its hooks. initDataFromIntent must run before initViews, because
 * initViews reads the title and forward fields it sets. initListeners must run after initViews,
 * because it uses the buttons that initViews finds.
 */
public class ImageViewActivity extends ActivityRoot
{
	private final static String TAG = ImageViewActivity.class.getSimpleName();

	/** 转发目标选择界面的请求码 */
	private final static int REQUEST_CODE_FORWARD = 1012;

	/**
	 * 图片数据的类型。
	 */
	public interface ImageDataType
	{
		/** 本地文件的全路径 */
		int FILE_PATH = 0;
		/** 图片的Uri字符串 */
		int URI = 1;
		/** 图片的URL（先下载再显示） */
		int URL = 2;
	}

	/** 图片数据类型，见{@link ImageDataType} */
	protected int mImageDataType = ImageDataType.FILE_PATH;
	/** 图片数据（含义由{@link #mImageDataType}决定） */
	protected String mImageDataSrc = null;
	/** 显示时解码的最大宽高（-1表示屏幕宽高） */
	protected int mMaxWidth = -1;
	/**
	 * Together with mMaxWidth, caps the size at which pictures are decoded; a value of zero or
	 * below falls back to the screen size in calculateInSampleSize.
	 */
	protected int mMaxHeight = -1;
	/** URL类型时图片的下载保存目录 */
	protected String mSaveDir = null;
	/** 子类自己的数据 */
	protected String mExData1 = null;
	/**
	 * Like mExData1, these are filled from intent positions 7 to 9 and are never read here.
	 */
	protected String mExData2 = null;
	protected String mExData3 = null;
	protected String mExData4 = null;
	/** 界面标题（null表示不设置） */
	protected String mTitle = null;
	/** 转发来源会话的id（null表示不可转发） */
	private String forwardToId = null;
	/** 要转发的消息 */
	private Message forwardMessage = null;

	/** 当前显示的图片 */
	protected Bitmap mBmOriginalForView = null;

	protected ImageView mImageView = null;
	protected ProgressBar mProgressBar = null;
	protected TextView mHintView = null;
	protected ViewGroup mFunctionBarLayout = null;
	protected Button mFunctionButton1 = null;
	protected Button mBtnSavePicToGalery = null;
	protected Button mBtnForward = null;

	@Override
	protected void initDataFromIntent()
	{
		// The list is read by position, so indexes 0 to 11 must match the order IntentFactory
		// writes them in. Indexes 0, 2 and 3 are unboxed to int, so they must not be null.
		ArrayList datas = IntentFactory.parseImageViewActivityIntent(getIntent());
		mImageDataType = (Integer) datas.get(0);
		mImageDataSrc = (String) datas.get(1);
		mMaxWidth = (Integer) datas.get(2);
		mMaxHeight = (Integer) datas.get(3);
		mSaveDir = (String) datas.get(4);
		forwardToId = (String) datas.get(5);
		mExData1 = (String) datas.get(6);
		mExData2 = (String) datas.get(7);
		mExData3 = (String) datas.get(8);
		mExData4 = (String) datas.get(9);
		mTitle = (String) datas.get(10);
		forwardMessage = (Message) datas.get(11);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// Set before setContentView and before the setTitle call below, so the inherited title-bar
		// id names this layout's bar.
		customeTitleBarResId = R.id.common_image_view_ac_titleBar;
		setContentView(R.layout.common_image_view_activity);

		mImageView = findViewById(R.id.common_image_view_ac_imageView);
		mProgressBar = findViewById(R.id.common_image_view_ac_progressBar);
		mHintView = findViewById(R.id.common_image_view_ac_hintText);
		mFunctionBarLayout = findViewById(R.id.common_image_view_ac_functionBar);
		mFunctionButton1 = findViewById(R.id.common_image_view_ac_functionBtn1);
		mBtnSavePicToGalery = findViewById(R.id.common_image_view_ac_saveBtn);
		mBtnForward = findViewById(R.id.common_image_view_ac_forwardBtn);

		if(mTitle != null)
			setTitle(mTitle);
		// Forwarding needs both a target id and a message; if either is missing, the button is
		// removed from the layout.
		mBtnForward.setVisibility(forwardToId != null && forwardMessage != null ? View.VISIBLE : View.GONE);

		// Runs after every view is looked up, because each loading path writes to the image, hint
		// and progress views.
		loadImage();
	}

	@Override
	protected void initListeners()
	{
		mFunctionButton1.setOnClickListener(v -> fireOpr());
		mBtnSavePicToGalery.setOnClickListener(v -> {
			// No bitmap is stored while a URL is still downloading or after decoding failed, so
			// the tap does nothing then.
			if(mBmOriginalForView == null)
				return;
			if(ToolKits.saveBmp2Gallery(this, mBmOriginalForView))
				WidgetUtils.showToast(this, "The picture was saved to the gallery.", WidgetUtils.ToastType.OK);
			else
				WidgetUtils.showToast(this, "The picture could not be saved.", WidgetUtils.ToastType.WARN);
		});
		mBtnForward.setOnClickListener(v -> AbstractChattingActivity.doForward(this, forwardToId, forwardMessage));
	}

	/**
	 * 功能按钮1被点击后的处理（默认关闭本界面，子类覆盖实现自己的功能）。
	 */
	protected void fireOpr()
	{
		finish();
	}

	/**
	 * 底部功能按钮所在的布局（默认不显示）。
	 */
	public ViewGroup getFunctionBarLayout()
	{
		return mFunctionBarLayout;
	}

	/**
	 * 功能按钮1（默认不显示，点击后调用{@link #fireOpr()}）。
	 */
	public Button getFunctionButton1()
	{
		return mFunctionButton1;
	}

	/**
	 * 根据图片数据类型载入并显示图片。
	 */
	private void loadImage()
	{
		// A missing source shows a hint instead of an image and never starts a download.
		if(mImageDataSrc == null)
		{
			showHint("No picture to show.", false);
			return;
		}
		// File paths and URIs are decoded right here in this call; only a URL goes through the
		// asynchronous download below.
		switch (mImageDataType)
		{
			case ImageDataType.FILE_PATH:
				showBitmap(decodeFile(mImageDataSrc));
				break;
			case ImageDataType.URI:
				showBitmap(decodeUri(Uri.parse(mImageDataSrc)));
				break;
			case ImageDataType.URL:
				loadImageFromUrl();
				break;
			default:
				showHint("Unknown picture type " + mImageDataType + ".", false);
				break;
		}
	}

	/**
	 * 下载URL指向的图片（已下载过时直接显示本地文件）。
	 */
	private void loadImageFromUrl()
	{
		String dir = mSaveDir;
		if(dir == null)
		{
			// Without a save directory, the external cache is used, or the internal cache if there
			// is no external one.
			File cache = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
			dir = cache.getAbsolutePath();
		}
		// The URL's file_name query parameter names an earlier download. getName() keeps only its
		// last segment, so "a/b/c.jpg" is looked up as dir/c.jpg. Without this parameter, the
		// picture is downloaded every time.
		String name = Uri.parse(mImageDataSrc).getQueryParameter("file_name");
		if(name != null && !name.trim().isEmpty())
		{
			File cached = new File(dir, new File(name).getName());
			if(cached.isFile())
			{
				showBitmap(decodeFile(cached.getAbsolutePath()));
				return;
			}
		}

		// The helper is given the URL and the target directory. Its callbacks below drive the
		// progress bar and hint, then show the saved file.
		new HttpFileDownloadHelper.DownloadAsyncRoot(this, mImageDataSrc, dir)
		{
			@Override
			protected void onPreExecute()
			{
				// Resets the bar left by any earlier run; showHint(…, true) hides the image and
				// shows the bar with the hint.
				mProgressBar.setProgress(0);
				showHint("Loading the picture...", true);
			}

			@Override
			protected void onProgressUpdate(Integer... percent)
			{
				mProgressBar.setProgress(percent[0]);
			}

			@Override
			protected void onPostExecute_onSucess(String fileSavedPath)
			{
				// The screen may be closing when the download ends; its views are then left alone.
				if(!isFinishing())
					showBitmap(decodeFile(fileSavedPath));
			}

			@Override
			protected void onPostExecute_onException(Exception e)
			{
				Log.w(TAG, "picture " + mImageDataSrc + " could not be downloaded: " + e.getMessage());
				if(!isFinishing())
					showHint("The picture could not be loaded.", false);
			}
		}.execute();
	}

	private void showBitmap(Bitmap bm)
	{
		// Stored even when null, so the save button ignores a failed decode.
		mBmOriginalForView = bm;
		if(bm != null)
		{
			mImageView.setImageBitmap(bm);
			mImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mHintView.setVisibility(View.GONE);
		}
		else
			showHint("The picture could not be loaded.", false);
	}

	private void showHint(String text, boolean showProgress)
	{
		mImageView.setVisibility(View.GONE);
		mHintView.setVisibility(View.VISIBLE);
		mHintView.setText(text);
		mProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
	}

	/**
	 * 解码本地图片文件（按显示范围缩小采样，并按EXIF方向旋转）。
	 */
	private Bitmap decodeFile(String path)
	{
		try
		{
			// Two passes: the first reads only the width and height, which choose inSampleSize;
			// the second decodes the shrunken bitmap.
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			o.inSampleSize = calculateInSampleSize(o.outWidth, o.outHeight);
			o.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory.decodeFile(path, o);
			return bm == null ? null : rotateByExif(bm, path);
		}
		catch (Throwable e)
		{
			// Throwable also catches OutOfMemoryError, so a picture too large to decode ends as
			// the "could not be loaded" hint rather than a crash.
			Log.w(TAG, "picture " + path + " could not be decoded: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 解码Uri指向的图片（按显示范围缩小采样）。
	 */
	private Bitmap decodeUri(Uri uri)
	{
		try
		{
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// The bounds pass reads from the stream, so the URI is opened a second time for the
			// real decode. URI pictures are not rotated by EXIF.
			try(InputStream in = getContentResolver().openInputStream(uri))
			{
				BitmapFactory.decodeStream(in, null, o);
			}
			o.inSampleSize = calculateInSampleSize(o.outWidth, o.outHeight);
			o.inJustDecodeBounds = false;
			try(InputStream in = getContentResolver().openInputStream(uri))
			{
				return BitmapFactory.decodeStream(in, null, o);
			}
		}
		catch (Throwable e)
		{
			Log.w(TAG, "picture " + uri + " could not be decoded: " + e.getMessage(), e);
			return null;
		}
	}

	private int calculateInSampleSize(int width, int height)
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Example: screen 1080×1920 and picture 8000×6000. At sample 1, 8000/2=4000 ≥ 2160, so
		// sample becomes 2. Then 8000/4=2000 < 2160 and 6000/4=1500 < 3840, so the result is 2,
		// giving a 4000×3000 decode.
		int maxW = mMaxWidth > 0 ? mMaxWidth : dm.widthPixels;
		int maxH = mMaxHeight > 0 ? mMaxHeight : dm.heightPixels;
		int sample = 1;
		// Unknown bounds (width or height 0 after a failed bounds pass) keep sample 1.
		if(width > 0 && height > 0 && maxW > 0 && maxH > 0)
		{
			// 长边不超过显示范围的2倍，以保留放大时的清晰度
			while(width / (sample * 2) >= maxW * 2 || height / (sample * 2) >= maxH * 2)
				sample *= 2;
		}
		return sample;
	}

	private static Bitmap rotateByExif(Bitmap bm, String path)
	{
		try
		{
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations are handled; every other EXIF orientation, mirrored
			// ones included, leaves the bitmap as it is.
			int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			if(degrees == 0)
				return bm;
			Matrix m = new Matrix();
			m.postRotate(degrees);
			Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
			// createBitmap can return the same object; the source is recycled only when a new
			// bitmap replaced it.
			if(rotated != bm)
				bm.recycle();
			return rotated;
		}
		catch (Exception e)
		{
			Log.w(TAG, "EXIF of " + path + " unreadable: " + e.getMessage());
			return bm;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the forward request is handled; its result data goes to the chatting screen's
		// completion handler.
		if(requestCode == REQUEST_CODE_FORWARD)
			AbstractChattingActivity.onActivityResult_forwardTargetSelectedComplete(this, data, true);
	}
}
