/*
 * Lets the user pick an image through a system chooser and hands it, as a File, to a statically
 * registered callback before closing. onCreate launches the chooser with request code 1, and
 * onActivityResult routes a matching result into handleImageUri, which resolves the content URI to
 * a file path. Because the callback is static, it must be set through setCallback before this
 * activity starts, and it stays registered after the activity finishes.
 */
package com.zallaren.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import app.util.AndroidUtils;
import app.util.FileLogger;

import java.io.File;

public class GetWallpaperActivity extends Activity {

	private static FileCallback callback = null;
	private String path;

	public static void setCallback(FileCallback callback) {
		GetWallpaperActivity.callback = callback;
	}

	/**
	 * Reads the DATA column from the first row for the URI. When the cursor is null or the path is
	 * blank, it falls back to the URI's own path. Any failure is logged, and the activity finishes
	 * in every case.
	 */
	private void handleImageUri(Uri uri) {
		try {
			final String[] imageColumns = { MediaStore.Images.Media.DATA };
			@SuppressWarnings("deprecation")
			Cursor mediaCursor = managedQuery(uri, imageColumns, null, null, null);
			if (mediaCursor != null) {
				int columnIndex = mediaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				mediaCursor.moveToFirst();
				path = mediaCursor.getString(columnIndex);
			} else {
				path = null;
			}
			if (AndroidUtils.isBlank(path))
				path = uri.getPath();
			if (callback != null)
				callback.onFileChosen(new File(path));
		} catch (Exception e) {
			FileLogger.logError(e);
		}
		finish();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without result data, or for any other request code, the activity closes without calling
		// the callback.
		if (requestCode == 1 && data != null) {
			Uri selectedImage = data.getData();
			handleImageUri(selectedImage);
		} else
			finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AndroidUtils.setupActivityWindow(this, false, true, false);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		getWindow().setAttributes(params);

		Intent selectPictureIntent;
		if (Build.VERSION.SDK_INT < 19)
			selectPictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
		else
			selectPictureIntent = new Intent(Intent.ACTION_PICK);
		selectPictureIntent.setType("image/*");
		startActivityForResult(Intent.createChooser(selectPictureIntent, "Select Wallpaper"), 1);
	}

	public interface FileCallback {
		/**
		 * Called when the wallpaper file is selected by the user.
		 * 
		 * @param file
		 *            Selected wallpaper file.
		 */
		public boolean onFileChosen(File file);
	}

}
