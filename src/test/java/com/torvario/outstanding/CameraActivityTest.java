/*
 * Robolectric tests for cameraActivity, run with a shadow camera that returns a real 80x60 JPEG
 * from takePicture and records the last Camera opened. Setup registers two cameras with a max zoom
 * of 10 and makes AsyncTasks run inline on the calling thread. open() builds the activity and
 * calls the surface callbacks by hand so the preview starts. The tests cover the picture size and
 * orientation, capture and its review panel, switching cameras, zoom, tap-to-focus timing,
 * scanning a preview frame for faces, and closing.
 */
package com.torvario.outstanding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.PictureCamera.class)
public class CameraActivityTest {

	/** The test's camera: hands over a real 80x60 JPEG, and remembers the camera last opened. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * This field is static, so it carries over between tests; each test reads it right after
		 * open() to get that activity's camera, and after a switch it holds the newly opened one.
		 */
		static Camera last;
		/**
		 * The Camera this shadow belongs to; it is passed to the jpeg callback as the camera that
		 * took the picture.
		 */
		@RealObject
		Camera real;

		@Implementation
		protected static Camera open(int id) {
			// Delegates to ShadowCamera.open and records the camera it returns.
			return last = ShadowCamera.open(id);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// An 80x60 landscape bitmap; the capture test expects it to be shown as 60x80, so the
			// activity turns it a quarter turn.
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			// Only the jpeg callback is called, and it runs synchronously inside takePicture; the
			// shutter and raw callbacks are ignored.
			jpeg.onPictureTaken(out.toByteArray(), real);
		}
	}

	@Before
	public void twoCameras() {
		// Clears cameras left over from earlier tests so that exactly ids 0 and 1 exist.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		// AsyncTasks then run inline on execute, so work the activity hands to one is finished
		// before the call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each camera is opened once to store max-zoom 10. The tests rely on that parameter still
		// being present when the activity later opens the same id, and releasing the camera lets
		// the activity open it again.
		for (int id = 0; id < 2; id++) {
			Camera device = Camera.open(id);
			Camera.Parameters parameters = device.getParameters();
			parameters.set("max-zoom", 10);
			device.setParameters(parameters);
			device.release();
		}
	}

	/** Plays the window system: the preview surface is created and sized. */
	static cameraActivity open() {
		// setup() takes the activity through create, start and resume and makes it visible; idling
		// the main looper then runs anything those steps posted.
		cameraActivity activity = Robolectric.buildActivity(cameraActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		SurfaceView view = (SurfaceView) activity.findViewById(R.id.cameraview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Each registered callback gets surfaceCreated and then surfaceChanged with the view's
		// current size, in the order a real window would use.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
		return activity;
	}

	static Object previewCallback(Camera camera) {
		// Read by reflection from the shadow's private field; a null value means no preview
		// callback is set.
		return ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
	}

	@Test
	public void opensTheCameraWithAFittingPictureSize() {
		cameraActivity activity = open();
		Camera camera = PictureCamera.last;
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Camera.Size size = camera.getParameters().getPictureSize();
		assertEquals(800, size.width);
		assertEquals(600, size.height);
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertTrue(shadowOf(camera).isPreviewing());
		// The zoom bar's max follows the camera's max zoom, which is 10 from setup.
		assertEquals(camera.getParameters().getMaxZoom(), ((SeekBar) activity.findViewById(R.id.zoomSeekBar)).getMax());
	}

	@Test
	public void captureShowsTheTurnedPhotoAndKeepsButtonsLockedUntilThen() {
		cameraActivity activity = open();
		Camera camera = PictureCamera.last;
		// The shadow delivers the JPEG during this click, but the review panel is checked only
		// after the main looper is idled.
		activity.findViewById(R.id.cameraBtn).performClick();
		// soundPool is a private field read by reflection; the shutter sound is R.raw.camera.
		SoundPool sounds = ReflectionHelpers.getField(activity, "soundPool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.camera));
		assertFalse(shadowOf(camera).isPreviewing());
		// Until the photo shows, switching and closing do nothing.
		activity.findViewById(R.id.changeCameraBtn).performClick();
		activity.findViewById(R.id.cameraBackBtn).performClick();
		// An identity check: a switch would have opened a new Camera and changed
		// PictureCamera.last.
		assertTrue(camera == PictureCamera.last);
		assertFalse(activity.isFinishing());

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraSubmitLayout).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.zoomSeekBar).getVisibility());
		Bitmap photo = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.cameraImageView)).getDrawable()).getBitmap();
		// 80x60 goes in and 60x80 is shown, so the photo was turned a quarter turn.
		assertEquals(60, photo.getWidth());
		assertEquals(80, photo.getHeight());
	}

	@Test
	public void reviewCancelRestartsThePreviewAndSubmitHandsThePhotoOver() {
		cameraActivity activity = open();
		Camera camera = PictureCamera.last;
		activity.findViewById(R.id.cameraBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A tap on the review photo stays with the review panel: no autofocus without a preview.
		View photo = activity.findViewById(R.id.cameraImageView);
		// A tap at the photo's centre is sent through the decor view, so it reaches whichever view
		// lies on top at that point.
		MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, photo.getWidth() / 2, photo.getHeight() / 2, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(tap);
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		activity.findViewById(R.id.cameraCancelBtn).performClick();
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.cameraSubmitLayout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.zoomSeekBar).getVisibility());

		activity.findViewById(R.id.cameraBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.cameraSubmitBtn).performClick();
		// Result code 1 is the one MainActivity waits for before opening the converter with an
		// empty path.
		assertEquals(1, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		// The photo is handed over through SelectConverterActivity's static image, already turned
		// to 60x80.
		assertEquals(60, SelectConverterActivity.getImageSrc().getWidth());
		assertEquals(80, SelectConverterActivity.getImageSrc().getHeight());
	}

	@Test
	public void switchOpensTheOtherCameraOrKeepsTheOnlyOne() {
		cameraActivity activity = open();
		Camera first = PictureCamera.last;
		SeekBar zoom = (SeekBar) activity.findViewById(R.id.zoomSeekBar);
		// Zoom is set first so the test can check that switching resets it to 0.
		zoom.setProgress(5);
		activity.findViewById(R.id.changeCameraBtn).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(first).isReleased());
		assertTrue(shadowOf(PictureCamera.last).isPreviewing());
		assertEquals(0, zoom.getProgress());

		// Leaves a single camera registered, so a switch has no other camera to open.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		activity = open();
		Camera only = PictureCamera.last;
		zoom = (SeekBar) activity.findViewById(R.id.zoomSeekBar);
		zoom.setProgress(5);
		activity.findViewById(R.id.changeCameraBtn).performClick();
		// The only camera is the same object, kept rather than reopened, yet zoom on both the bar
		// and the camera goes back to 0.
		assertTrue(only == PictureCamera.last);
		assertFalse(shadowOf(only).isReleased());
		assertEquals(0, zoom.getProgress());
		assertEquals(0, only.getParameters().getZoom());
		// The lock is released: a photo can be taken next.
		activity.findViewById(R.id.cameraBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraSubmitLayout).getVisibility());
	}

	@Test
	public void zoomBarSetsTheCameraZoom() {
		cameraActivity activity = open();
		Camera camera = PictureCamera.last;
		SeekBar zoom = (SeekBar) activity.findViewById(R.id.zoomSeekBar);
		assertEquals(10, zoom.getMax());
		// Moving the bar sets the camera's zoom parameter to the same value, with no scaling.
		zoom.setProgress(4);
		assertEquals(4, camera.getParameters().getZoom());
	}

	@Test
	public void tapToFocusShowsTheFrameUntilFocusAnswersOrTwoSecondsPass() throws InterruptedException {
		cameraActivity activity = open();
		Camera camera = PictureCamera.last;
		FaceRectView faceRectView = (FaceRectView) activity.findViewById(R.id.faceRectView);
		// A tap at (100,150) straight on the face-rectangle view; the view records it as the
		// pressed point and asks for autofocus.
		MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 150, 0);
		faceRectView.dispatchTouchEvent(tap);
		assertEquals(new PointF(100, 150), faceRectView.getPressedPointF());
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		// Answers the autofocus request with success; isAutoFacusOk becomes true and the marker
		// clears well within 900 ms.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertTrue((Boolean) ReflectionHelpers.getField(faceRectView, "isAutoFacusOk"));
		assertTrue(waitFor(faceRectView, 900) < 900);

		// The second tap gets no focus answer, so the marker stays until the view's timeout; the
		// wait must end between 1900 and 3000 ms.
		faceRectView.dispatchTouchEvent(tap);
		long waited = waitFor(faceRectView, 3000);
		assertTrue(waited >= 1900 && waited < 3000);
	}

	/** Waits in real time, as the view's timers do, until the press marker is cleared. */
	static long waitFor(FaceRectView view, long most) throws InterruptedException {
		long start = System.currentTimeMillis();
		// Real sleeps are needed because the view's timers run on wall-clock time, and idling
		// after each sleep delivers what they posted. The returned time reaches at least most if
		// the marker never clears.
		while (view.getPressedPointF() != null && System.currentTimeMillis() - start < most) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return System.currentTimeMillis() - start;
	}

	@Test
	public void previewFrameGoesToTheFaceMarkerOnce() {
		cameraActivity activity = open();
		Camera camera = PictureCamera.last;
		assertNotNull(previewCallback(camera));
		// A 640x480 YUV 4:2:0 frame at 1.5 bytes per pixel, so 640*480*3/2 bytes.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// The callback removes itself after the first frame, so only one frame is scanned.
		assertNull(previewCallback(camera));
		// The frame was turned and scaled to the view for FaceDetector, which finds no faces here.
		View view = activity.findViewById(R.id.cameraview);
		// The first FaceScan log message reports the size the frame was scaled to, which must
		// equal the preview view's size.
		assertEquals("imageWidth=" + view.getWidth() + ",  imageHeight=" + view.getHeight(),
				ShadowLog.getLogsForTag("FaceScan").get(0).msg);
		// No face is found, so no midpoint is set.
		assertNull(((FaceRectView) activity.findViewById(R.id.faceRectView)).getMidPoint());
	}

	@Test
	public void closeFinishes() {
		cameraActivity activity = open();
		activity.findViewById(R.id.cameraBackBtn).performClick();
		assertTrue(activity.isFinishing());
	}
}
