/*
 * Starts one of three screens from the start buttons: the camera screen and the media-store picker
 * are started for a result, and the about screen is simply started. onActivityResult turns either
 * result into a launch of SelectConverterActivity with an "imagepath" extra. A camera result of 1
 * sends an empty path, while a picked album image sends the file path read from the media store.
 * Request codes 1 and 2 tie each result to the button that asked for it.
 */
package com.torvario.outstanding;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

/**
 * The start screen: take a photo, pick one from the album, or read about us.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);

		Button takePhotoButton = (Button) findViewById(R.id.takePhotoBtn);
		takePhotoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 1 marks the camera. onActivityResult acts on it only when the
				// camera screen finishes with result code 1, not with RESULT_OK.
				startActivityForResult(new Intent(MainActivity.this, cameraActivity.class), 1);
			}
		});

		Button albumButton = (Button) findViewById(R.id.albumBtn);
		albumButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Request code 2 marks the album pick; the returned Intent carries a content Uri,
				// not a file path, so the path is looked up afterwards.
				startActivityForResult(intent, 2);
			}
		});

		Button aboutButton = (Button) findViewById(R.id.aboutBtn);
		aboutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, OurInfoActivity.class));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == 1) {
			// The camera has already handed its photo over through SelectConverterActivity.setImageSrc,
			// so an empty path makes the converter show the image that it holds.
			openConverter("");
		} else if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
			// Only the DATA column is requested, so the file path is column 0 of the cursor's row.
			String[] columns = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(data.getData(), columns, null, null, null);
			if (cursor != null) {
				// An empty cursor opens nothing, and the cursor is closed in both cases.
				if (cursor.moveToFirst())
					openConverter(cursor.getString(0));
				cursor.close();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both results reach the converter through this method, so both use the same "imagepath" extra
	 * key.
	 */
	private void openConverter(String imagePath) {
		Intent intent = new Intent(this, SelectConverterActivity.class);
		intent.putExtra("imagepath", imagePath);
		startActivity(intent);
	}
}
