/*
 * Drives EndAndShareActivity under Robolectric. Each test opens it on a saved JPEG, taps its
 * share, next, back or upload controls, and checks the intents, result codes, overlay visibility
 * and files that follow. share picks an item from the one-key dialog and returns the newest
 * started intent, and overlay reads the waiting layer's visibility; both are static so other tests
 * can use them. The upload tests start UploadServer in this JVM on a free port and point the app's
 * upload_url preference at it. They then poll the main looper until the answer shows up.
 */
package com.torvario.outstanding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class EndAndShareActivityTest {
	/**
	 * JPEG written before each test. Its path goes in the savePath extra, and it is what the
	 * Wechat and Email shares must send.
	 */
	private File saved;

	@Before
	public void savedPhoto() throws Exception {
		// Both images sit in static fields of SelectConverterActivity, so they are set before
		// open(). The 1000x600 one is what the QZone image's size is checked against.
		SelectConverterActivity.setImageSrc(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
		SelectConverterActivity.setShowedImage(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888));
		saved = ConverterTest.jpeg(300, 400);
	}

	EndAndShareActivity open() {
		Intent intent = new Intent().putExtra("savePath", saved.getPath());
		EndAndShareActivity activity = Robolectric.buildActivity(EndAndShareActivity.class, intent).setup().get();
		// Runs what the activity posted to the main looper during setup, so the tests see its
		// settled state.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Shares through the one-key dialog's entry: 0 Wechat, 1 QZone, 2 Email. */
	static Intent share(Activity activity, int platform) {
		activity.findViewById(R.id.endLayoutShareBtn).performClick();
		// The one-key dialog is the latest one shown, and clickOnItem runs the item's listener as
		// a tap would.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(platform);
		return MainActivityTest.lastStarted(activity);
	}

	static int overlay(Activity activity) {
		return activity.findViewById(R.id.endWaitingLayout).getVisibility();
	}

	@Test
	public void showsTheConvertedImage() {
		ImageView view = (ImageView) open().findViewById(R.id.endLayoutImageView);
		// Compares with ==, so the view must show the very Bitmap object that was set, not an
		// equal copy.
		assertTrue(SelectConverterActivity.getImageSrc() == ((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	@Test
	public void sharesToEachPlatformWithTheOverlayAndTheQZoneTempImage() {
		// Only this test mounts external storage; the cache test below leaves Robolectric's
		// default so it reaches the fallback.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EndAndShareActivity activity = open();
		// Wechat and QZone keep the overlay up after the share starts; Email does not show it.
		String[] expectedOverlay = { "VISIBLE", "VISIBLE", "GONE" };
		File tmp = new File(Environment.getExternalStorageDirectory(), "Outstanding/download/tmp.jpg");
		for (int platform = 0; platform < 3; platform++) {
			Intent send = share(activity, platform);
			assertEquals(expectedOverlay[platform], overlay(activity) == View.VISIBLE ? "VISIBLE" : "GONE");
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
			Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
			// QZone is sent a temporary image instead of the saved file, and its 500x300 is half
			// of each side of the 1000x600 shown image.
			if (platform == 1) {
				assertEquals(tmp.getPath(), image.getPath());
				Bitmap sent = BitmapFactory.decodeFile(tmp.getPath());
				assertEquals(500, sent.getWidth());
				assertEquals(300, sent.getHeight());
			} else {
				assertEquals(saved.getPath(), image.getPath());
			}
			// Runs any work the share posted before its result is delivered.
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(activity).receiveResult(send, Activity.RESULT_OK, null);
			// After every round, Wechat and Email included, the overlay is gone and no temp file
			// is left behind.
			assertEquals(View.GONE, overlay(activity));
			assertFalse(tmp.exists());
		}
	}

	@Test
	public void qzoneTempImageFallsBackToTheCacheWhenStorageIsMissing() {
		EndAndShareActivity activity = open();
		Uri image = share(activity, 1).getParcelableExtra(Intent.EXTRA_STREAM);
		// With external storage not mounted, the QZone image is expected in the app's cache
		// directory.
		assertEquals(new File(activity.getCacheDir(), "tmp.jpg").getAbsolutePath(), image.getPath());
	}

	@Test
	public void overlayBlocksNextBackAndShareUntilTheScreenComesBack() {
		EndAndShareActivity activity = open();
		// The Wechat share raises the overlay, and while it is up the next button, the back key
		// and the share button must do nothing. A share tap that did something would have opened a
		// new dialog.
		share(activity, 0);
		activity.findViewById(R.id.endLayoutDoNextBtn).performClick();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(R.id.endLayoutShareBtn).performClick();
		assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.isFinishing());

		// Coming back to the screen hides the overlay.
		activity.onStart();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, overlay(activity));
		// Once the overlay is hidden the next button works again: it sets result code 1 and
		// finishes.
		activity.findViewById(R.id.endLayoutDoNextBtn).performClick();
		assertEquals(1, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeySetsResultOneAndBackButtonJustFinishes() {
		EndAndShareActivity activity = open();
		// The hardware back key leaves result code 1, while the on-screen back button leaves
		// RESULT_CANCELED; both finish.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		activity = open();
		activity.findViewById(R.id.endLayoutBackBtn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	static int freePort() throws Exception {
		// Port 0 lets the OS choose a free port. Closing the socket frees it for a server to bind,
		// or leaves nothing listening there.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	static void pointUploadAt(Activity activity, int port) {
		// commit writes synchronously, so the URL is in place when the upload button is tapped
		// right after.
		activity.getSharedPreferences("settings", Activity.MODE_PRIVATE).edit()
				.putString("upload_url", "http://127.0.0.1:" + port + "/upload/upload.php").commit();
	}

	/** Lets the upload's thread hand its answer back to the UI thread. */
	static void awaitUpload(java.util.function.BooleanSupplier answered) throws Exception {
		// At most 250 rounds of 20 ms, about 5 s, each idling the main looper so what the upload
		// posted runs. It returns quietly when time runs out and leaves the failure to the
		// caller's assertions.
		for (int i = 0; i < 250 && !answered.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void uploadStoresTheSameBytesOnTheServer() throws Exception {
		int port = freePort();
		File folder = Files.createTempDirectory("uploads").toFile();
		// main starts the JDK HTTP server on its own thread and returns, so the server runs inside
		// this test's JVM.
		UploadServer.main(new String[] { "" + port, folder.getPath() });
		EndAndShareActivity activity = open();
		pointUploadAt(activity, port);
		activity.findViewById(R.id.shareToOurBtn).performClick();
		// The tap returns at once: the answer comes back later, through the UI thread's queue.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		awaitUpload(() -> ShadowToast.getTextOfLatestToast() != null);
		// The server stores the part under the file's own name, so its bytes must match the saved
		// JPEG exactly.
		assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(new File(folder, saved.getName()).toPath()));
		// The expected toast is the line the server answers with, minus its trailing newline.
		assertEquals("stored " + saved.getName() + " (" + saved.length() + " bytes)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadWithNoServerShowsTheErrorAsTitle() throws Exception {
		EndAndShareActivity activity = open();
		// A free port with no server behind it refuses the connection, and the activity is
		// expected to put that error in its title.
		pointUploadAt(activity, freePort());
		activity.findViewById(R.id.shareToOurBtn).performClick();
		awaitUpload(() -> activity.getTitle().toString().contains("refused"));
		assertTrue(activity.getTitle().toString().contains("refused"));
	}
}
