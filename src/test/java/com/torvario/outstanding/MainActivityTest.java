/*
 * Checks where MainActivity's buttons lead. The camera button goes through cameraActivity's result
 * to SelectConverterActivity with an empty imagepath. The album pick is turned into a file path
 * through a fake media provider, and the about button opens OurInfoActivity. lastStarted is static
 * so other tests can read the newest started intent.
 */
package com.torvario.outstanding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Drains what the activity started and returns the last one. */
	static Intent lastStarted(Activity activity) {
		Intent last = null, next;
		// Each call removes one intent from Robolectric's started-activity queue, so the queue
		// ends empty; the result is null when nothing was started.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null)
			last = next;
		return last;
	}

	@Test
	public void eachButtonLeadsWhereItSays() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		activity.findViewById(R.id.takePhotoBtn).performClick();
		Intent camera = lastStarted(activity);
		assertEquals(cameraActivity.class.getName(), camera.getComponent().getClassName());
		// The captured image is set in the static field before the camera's result, code 1 with no
		// data, is delivered.
		SelectConverterActivity.setImageSrc(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(activity).receiveResult(camera, 1, null);
		Intent converter = lastStarted(activity);
		assertEquals(SelectConverterActivity.class.getName(), converter.getComponent().getClassName());
		assertEquals("", converter.getStringExtra("imagepath"));

		activity.findViewById(R.id.albumBtn).performClick();
		Intent pick = lastStarted(activity);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The system's part: the media provider knows the picked image's file.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
				MatrixCursor cursor = new MatrixCursor(columns);
				if (uri.getLastPathSegment().equals("7"))
					cursor.addRow(new Object[] { "/sdcard/DCIM/seven.jpg" });
				return cursor;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		});
		// RESULT_OK with the content Uri of image 7, which the provider maps to the path expected
		// in the imagepath extra.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		converter = lastStarted(activity);
		assertEquals(SelectConverterActivity.class.getName(), converter.getComponent().getClassName());
		assertEquals("/sdcard/DCIM/seven.jpg", converter.getStringExtra("imagepath"));

		activity.findViewById(R.id.aboutBtn).performClick();
		assertEquals(OurInfoActivity.class.getName(), lastStarted(activity).getComponent().getClassName());
	}
}
