/*
 * A user's profile photo album: a grid of thumbnails loaded from the server (REST 1008-10-9,
 * res_type 0). Tapping one opens it full screen (ViewPhotoActivity). For the local user's own
 * album (canMgr) the title bar offers "Upload": pick a picture from the gallery, preview and upload
 * it (PreviewAndUploadActivity); the photo viewer can delete one. Either reloads the grid. On
 * leaving, the screen hands the current photo count back under "__current_count_".
 */
package com.selsatec.chat.logic.profile.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.PhotoHelper;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.chat.Config;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.more.AboutActivity;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.ToolKits;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a user's profile photos in a three-column grid and, when the intent marks the album as
 * manageable, lets the user add photos. initDataFromIntent reads the owner uid and the manage
 * flag, and queryData fetches the list with resource type 0. refreshToView parses the reply into
 * photoRows, which the adapter reads directly. Tapping a cell opens the viewer for a result; an
 * upload goes from the gallery picker to the preview screen. A RESULT_OK from the viewer or the
 * preview triggers loadData again, and finish hands back the row count once a list has been
 * parsed.
 */
public class PhotosViewActivity extends DataLoadableActivity
{
	/** 相册数据在服务端的资源类型：照片 */
	private static final int RES_TYPE_PHOTO = 0;

	/**
	 * Request codes that let onActivityResult tell the viewer, the gallery picker and the
	 * preview/upload screen apart.
	 */
	private static final int REQUEST_CODE_VIEW_PHOTO = 1;
	private static final int REQUEST_CODE_CHOOSE_PHOTO = 2;
	private static final int REQUEST_CODE_UPLOAD_PHOTO = 3;

	/**
	 * Owner of the album: sent with the list query and passed on to the preview screen as the
	 * uploading user.
	 */
	private String photoOfUid = null;
	/**
	 * Shows the Upload button here, and is passed to the viewer so it can offer Delete.
	 */
	private boolean canMgr = false;

	private View viewEmpty = null;
	private PhotosAdapter listAdapter = null;
	/**
	 * Each entry is one parsed server row, read through the ProfileHelper.ROW_* indexes;
	 * refreshToView fills it and the adapter reads it by position.
	 */
	private final ArrayList<String[]> photoRows = new ArrayList<>();
	/** 列表是否已成功加载过（加载过才回报照片数量） */
	private boolean loaded = false;

	@Override
	protected void initDataFromIntent()
	{
		// Positional list: index 0 is the owner uid and index 1 the Boolean manage flag; the casts
		// below depend on that order.
		ArrayList datas = IntentFactory.parsePhotosViewActivityIntent(getIntent());
		photoOfUid = (String) datas.get(0);
		canMgr = (Boolean) datas.get(1);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.profile_photos_view_titleBar;
		setContentView(R.layout.profile_photos_view);
		AboutActivity.setTitleBarColorToContentGrayBg(this, getCustomeTitleBar());
		setTitle(R.string.profile_photos_title);

		viewEmpty = findViewById(R.id.profile_photos_view_emptyView);
		RecyclerView listView = findViewById(R.id.profile_photos_view_listView);
		// Three thumbnails per row.
		listView.setLayoutManager(new GridLayoutManager(this, 3));
		listAdapter = new PhotosAdapter();
		listView.setAdapter(listAdapter);

		if (canMgr)
		{
			Button btnUpload = getCustomeTitleBar().getRightGeneralButton();
			btnUpload.setText(R.string.profile_photo_upload);
			btnUpload.setVisibility(View.VISIBLE);
			// The picked image comes back in onActivityResult under REQUEST_CODE_CHOOSE_PHOTO.
			btnUpload.setOnClickListener(v -> PhotoHelper.choosePhoto3(this, REQUEST_CODE_CHOOSE_PHOTO));
		}
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// The same list query serves the voice intro screen, which passes resource type 1.
		return HttpRestHelper.queryPhotosOrVoicesListFromServer(photoOfUid, RES_TYPE_PHOTO);
	}

	@Override
	protected void noSucessOnPostExecuteImpl(Object result)
	{
		// 加载失败时留在本界面（列表为空）
	}

	@Override
	protected void refreshToView(Object jsonOfResult)
	{
		// The list is cleared first, so a result that is not a String leaves the grid empty and
		// shows the empty view instead of stale rows.
		photoRows.clear();
		if (jsonOfResult instanceof String)
		{
			// Set only on a parsed reply, and never reset, so a later failed reload still counts
			// as loaded.
			loaded = true;
			for (String[] row : ProfileHelper.parseProfileBinaryRows(jsonOfResult))
				photoRows.add(row);
		}
		listAdapter.notifyDataSetChanged();
		viewEmpty.setVisibility(photoRows.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void viewPhoto(String[] row)
	{
		// The full-size photo URL (no "th_" prefix) goes to the viewer. The resource id and file
		// name let its Delete button remove this photo.
		String fileName = row[ProfileHelper.ROW_FILE_NAME];
		File cacheDir = ToolKits.getDefaultCacheDir();
		// Downloaded images are saved under the default cache dir when one exists, else under the
		// app's own cache dir, plus the image sub-path.
		String saveDir = (cacheDir != null ? cacheDir.getAbsolutePath() : getCacheDir().getAbsolutePath()) + Config.DIR_KCHAT_IMG_RELATIVE_DIR;
		startActivityForResult(IntentFactory.createViewPhotoActivityIntent(this, ImageViewActivity.ImageDataType.URL
				, UploadPhotoHelper.getPhotoDownloadURL(this, fileName), saveDir, canMgr
				, row[ProfileHelper.ROW_RESOURCE_ID], fileName), REQUEST_CODE_VIEW_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling any of the three screens changes nothing, so backing out of the viewer does
		// not reload the grid.
		if (resultCode != RESULT_OK)
			return;

		if (requestCode == REQUEST_CODE_CHOOSE_PHOTO && data != null && data.getData() != null)
		{
			// The picked content URI is passed as a string, together with the owner uid that the
			// preview screen sends with the upload.
			startActivityForResult(IntentFactory.createPreviewAndUploadActivityIntent(this, ImageViewActivity.ImageDataType.URI
					, data.getData().toString(), photoOfUid), REQUEST_CODE_UPLOAD_PHOTO);
		}
		// 删除或上传了照片：重新加载
		else if (requestCode == REQUEST_CODE_VIEW_PHOTO || requestCode == REQUEST_CODE_UPLOAD_PHOTO)
		{
			// A deletion in the viewer or a finished upload both end with RESULT_OK, so the grid
			// is fetched again to match the server.
			loadData();
		}
	}

	@Override
	public void finish()
	{
		// 告诉打开者当前的照片数量
		if (loaded)
			setResult(RESULT_OK, new Intent().putExtra("__current_count_", photoRows.size()));
		super.finish();
	}

	private class PhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			// RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.profile_photos_view_item, parent, false)) {};
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
		{
			String[] row = photoRows.get(position);
			ImageView imageView = holder.itemView.findViewById(R.id.profile_photos_view_item_imageView);
			// The thumbnail is fetched by prefixing "th_" to the file name. The drawable is the
			// image shown while loading or on failure.
			ImageCacheLoader.loadImgWithGlide(PhotosViewActivity.this
					, UploadPhotoHelper.getPhotoDownloadURL(PhotosViewActivity.this, "th_" + row[ProfileHelper.ROW_FILE_NAME])
					, null, imageView, 0, R.drawable.common_default_img_no_border_50dp_3x_r30px, -1, false, false);
			// The row is captured at bind time; each rebind replaces the listener.
			holder.itemView.setOnClickListener(v -> viewPhoto(row));
		}

		@Override
		public int getItemCount()
		{
			return photoRows.size();
		}
	}
}
