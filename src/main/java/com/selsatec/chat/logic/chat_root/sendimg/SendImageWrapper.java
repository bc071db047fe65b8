/*
 * Starts the two ways of sending a picture from a chat screen, gallery (request 1001) and camera
 * (request 1002), and takes their results (the chat screen forwards them to onParantActivityResult).
 * The picture is always copied into a temporary file of the image folder first and the preview
 * screen is opened on that copy, because sending compresses and renames the file in place.
 * The camera delivers its preview-size picture (no content provider is involved).
 */
package com.selsatec.chat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.permission3.PermissionManager;
import com.selsatec.chat.utils.IntentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SendImageWrapper
{
	private final static String TAG = SendImageWrapper.class.getSimpleName();
	private final static int REQUEST_CHOOSE_PHOTO = 1001;
	private final static int REQUEST_TAKE_PHOTO = 1002;

	private final Activity parentActivity;
	private final String toId;
	private final int usedFor;

	/**
	 * @param chatRoot the chat screen's root view (picking and shooting run in other screens, so it
	 * is not needed)
	 * @param toId uid or gid the picture goes to
	 * @param usedFor chat type (0 friend, 1 stranger, 2 group)
	 */
	public SendImageWrapper(Activity parentActivity, View chatRoot, String toId, int usedFor)
	{
		this.parentActivity = parentActivity;
		this.toId = toId;
		this.usedFor = usedFor;
	}

	/** Opens the system picker for an image. */
	public void doChoosePhoto()
	{
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		i.addCategory(Intent.CATEGORY_OPENABLE);
		startForResult(i, REQUEST_CHOOSE_PHOTO);
	}

	/** Opens the camera app (after the camera permission is granted). */
	public void doTakePhoto()
	{
		PermissionManager.requestPermission_CARMERA(parentActivity
				, (o, arg) -> startForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO)
				, null);
	}

	private void startForResult(Intent i, int requestCode)
	{
		try
		{
			parentActivity.startActivityForResult(i, requestCode);
		}
		catch (ActivityNotFoundException e)
		{
			Log.w(TAG, e);
			WidgetUtils.showToast(parentActivity, "No app on this device can do that.", WidgetUtils.ToastType.WARN);
		}
	}

	/** Takes the result of doChoosePhoto (1001) or doTakePhoto (1002). */
	public void onParantActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode != Activity.RESULT_OK || data == null)
			return;

		final String tempPath = createTempImageFileLocation();
		if(tempPath == null)
		{
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chat_sendpic_image_sdcar_error), WidgetUtils.ToastType.WARN);
			return;
		}

		if(requestCode == REQUEST_CHOOSE_PHOTO && data.getData() != null)
		{
			final Uri picked = data.getData();
			// Copied off the main thread; the preview opens when the copy is done.
			new Thread(() -> {
				boolean ok = copy(picked, new File(tempPath));
				parentActivity.runOnUiThread(() -> openPreview(ok, tempPath));
			}, "SendImageCopy").start();
		}
		else if(requestCode == REQUEST_TAKE_PHOTO && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap)
		{
			Bitmap shot = (Bitmap) data.getExtras().get("data");
			boolean ok = false;
			try(OutputStream out = new FileOutputStream(tempPath))
			{
				ok = shot.compress(Bitmap.CompressFormat.JPEG, 95, out);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			openPreview(ok, tempPath);
		}
	}

	private void openPreview(boolean fileReady, String path)
	{
		if(parentActivity.isFinishing())
			return;
		if(fileReady)
			parentActivity.startActivity(IntentFactory.createPreviewAndSendActivityIntent(parentActivity, 0, path, toId, usedFor));
		else
		{
			new File(path).delete();
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chat_sendpic_image_sdcar_error), WidgetUtils.ToastType.WARN);
		}
	}

	private boolean copy(Uri from, File to)
	{
		try(InputStream in = parentActivity.getContentResolver().openInputStream(from); OutputStream out = new FileOutputStream(to))
		{
			if(in == null)
				return false;
			byte[] buf = new byte[64 * 1024];
			int n;
			while((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return true;
		}
		catch (Exception e)
		{
			Log.w(TAG, "copying " + from + " failed", e);
			return false;
		}
	}

	/**
	 * @return the path of a new temporary image file in the image folder (the folder is created),
	 * or null when there is no usable storage
	 */
	public static String createTempImageFileLocation()
	{
		String dir = SendImageHelper.getSendPicSavedDir();
		if(dir == null)
			return null;
		File d = new File(dir);
		if(!d.isDirectory() && !d.mkdirs())
			return null;
		return dir + "/temp_" + System.currentTimeMillis() + ".jpg";
	}
}
