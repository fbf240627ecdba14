/*
 * Robolectric tests for the converter flow. SelectConverterActivity opens a JPEG file or camera
 * bytes, fits the image into its view and draws a line per handle. ConvertingActivity stretches
 * the middle pieces with an upright seek bar, and saving writes a dated JPEG and opens the share
 * screen. Helpers write real JPEG files, send touches at a chosen y and read the drawn lines back
 * through ShadowCanvas, so the positions can be compared with a formula. The images are read
 * through the static getImageSrc and getShowedImage right after each action.
 */
package com.torvario.outstanding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {

	@Before
	public void runTasksInPlace() {
		// AsyncTasks run inline so that the image read on open finishes inside setup(); one test
		// swaps in a queue to hold the read back.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Lets layout, the screens' 5 ms polls and posted messages run. */
	static void settle() {
		// Advances the paused looper by 300 ms in 10 ms steps, so a poll that keeps re-posting
		// itself every 5 ms gets to run each time.
		for (int i = 0; i < 30; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	static File jpeg(int w, int h) throws IOException {
		// A real file on disk is needed because the activity is given only a path; a blank bitmap
		// is enough because the tests check sizes.
		File file = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	static SelectConverterActivity open(File file) {
		Intent intent = new Intent().putExtra("imagepath", file.getPath());
		SelectConverterActivity activity = Robolectric.buildActivity(SelectConverterActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	static void touch(View view, int action, float y) {
		// x is fixed at 5 and only y varies; the event is recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The lines that the image view draws: y of each, and the index of the red (pressed) one. */
	static int[] lines(SelectConverterActivity activity) {
		View view = activity.findViewById(R.id.imageView);
		// The view is drawn into a throwaway canvas whose shadow records each drawLine call in
		// order.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		// One extra slot at the end holds the index of the red line, or -1 when none is red, as
		// MyImageView draws every line yellow when pressedLine is -1.
		int[] ys = new int[drawn.getLinePaintHistoryCount() + 1];
		ys[ys.length - 1] = -1;
		for (int i = 0; i < ys.length - 1; i++) {
			ys[i] = (int) drawn.getDrawnLine(i).startY;
			if (drawn.getDrawnLine(i).paint.getColor() == Color.RED)
				ys[ys.length - 1] = i;
		}
		return ys;
	}

	static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	static int[] expectedLines(SelectConverterActivity activity, int count) {
		int h = activity.findViewById(R.id.selectBar).getHeight();
		int lh = SelectConverterActivity.getShowedImage().getHeight();
		int[] ys = new int[count + 1];
		for (int i = 0; i < count; i++)
			ys[i] = lh * (i + 1) / (count + 1) + (h - lh) / 2;
		// -1 means no line is pressed, the state after opening or after a button.
		ys[count] = -1;
		return ys;
	}

	@Test
	public void opensAFileFittedWithThreeHandles() throws IOException {
		SelectConverterActivity activity = open(jpeg(600, 900));
		View view = activity.findViewById(R.id.imageView);
		Bitmap shown = shown((ImageView) view);
		// The source keeps its full 600x900 size; only the shown copy is scaled.
		assertEquals(600, SelectConverterActivity.getImageSrc().getWidth());
		assertEquals(900, SelectConverterActivity.getImageSrc().getHeight());
		// Fitted to the view, with a fifth of its height left free, and the aspect kept.
		assertTrue(shown.getWidth() <= view.getWidth() && shown.getHeight() * 120 / 100 <= view.getHeight());
		assertEquals(600f / 900, (float) shown.getWidth() / shown.getHeight(), 0.01);
		assertArrayEquals(expectedLines(activity, 3), lines(activity));

		open(jpeg(2600, 100));
		// A 2600-pixel width comes back as 1300, so a source this wide is scaled down when it is
		// read.
		assertEquals(1300, SelectConverterActivity.getImageSrc().getWidth());
		// Fitted by its width, then shrunk for the free fifth: the aspect still holds.
		shown = shown((ImageView) open(jpeg(580, 700)).findViewById(R.id.imageView));
		assertEquals(580f / 700, (float) shown.getWidth() / shown.getHeight(), 0.01);
	}

	@Test
	public void buttonsWaitForTheImageAndAnUnreadableFileShowsNone() throws IOException {
		int[] buttons = { R.id.rotateBtn, R.id.twoLineBtn, R.id.saveBtn };
		java.util.List<Runnable> reads = new java.util.ArrayList<>();
		// Reads are queued instead of run, so the clicks below happen before any image is loaded.
		// Had a click taken effect, rotate would make the width 900 and two-line would leave two
		// lines.
		ShadowPausedAsyncTask.overrideExecutor(reads::add);
		SelectConverterActivity activity = open(jpeg(600, 900));
		for (int id : buttons)
			activity.findViewById(id).performClick();
		// Runs the single queued read by hand, then lets the screen lay out.
		reads.get(0).run();
		settle();
		assertEquals(600, SelectConverterActivity.getImageSrc().getWidth());
		assertArrayEquals(expectedLines(activity, 3), lines(activity));

		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The empty file then decodes to nothing, so the three clicks must cope with a null
		// source.
		org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
		activity = open(File.createTempFile("notaphoto", ".jpg"));
		for (int id : buttons)
			activity.findViewById(id).performClick();
		assertEquals(null, SelectConverterActivity.getImageSrc());
	}

	@Test
	public void opensCameraBytesTurnedAndMirroredForTheFrontCamera() throws IOException {
		File file = jpeg(40, 30);
		byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
		// Holds the point (10,0) once per camera: slots 0-1 for the back camera and 2-3 for the
		// front one, and each matrix maps its own point in place.
		float[] mapped = { 10, 0, 10, 0 };
		for (int cameraIdx = 0; cameraIdx < 2; cameraIdx++) {
			Intent intent = new Intent().putExtra("image", bytes).putExtra("cameraIdx", cameraIdx);
			Robolectric.buildActivity(SelectConverterActivity.class, intent).setup();
			settle();
			Bitmap image = SelectConverterActivity.getImageSrc();
			assertEquals(30, image.getWidth());
			assertEquals(40, image.getHeight());
			// The matrix the image was created from is applied to that camera's point; the sign of
			// the resulting y shows whether a mirror was added to the quarter turn.
			shadowOf(image).getCreatedFromMatrix().mapPoints(mapped, cameraIdx * 2, mapped, cameraIdx * 2, 1);
		}
		// The back camera's picture is only turned; the front camera's is mirrored too.
		assertEquals(10, mapped[1], 0.01);
		assertEquals(-10, mapped[3], 0.01);
	}

	@Test
	public void draggingAHandleMovesItsLineWithinTheBandAndSwapsPastAnother() throws IOException {
		SelectConverterActivity activity = open(jpeg(600, 900));
		View bar = activity.findViewById(R.id.selectBar);
		int[] start = lines(activity);
		// The top of the band where the image lies inside the bar; dragged lines must stay below
		// it.
		int bandTop = (bar.getHeight() - SelectConverterActivity.getShowedImage().getHeight()) / 2;

		touch(bar, MotionEvent.ACTION_DOWN, start[0]);
		touch(bar, MotionEvent.ACTION_MOVE, start[0] + 20);
		int[] moved = lines(activity);
		assertEquals(start[0] + 20, moved[0]);
		assertEquals(0, moved[3]);
		// Drags upward in 10-pixel steps to near the top of the bar, far past the band; the line
		// must still end inside the band.
		for (int y = start[0] + 20; y > 0; y -= 10)
			touch(bar, MotionEvent.ACTION_MOVE, y);
		// Lifting the finger clears the red mark back to -1.
		touch(bar, MotionEvent.ACTION_UP, 0);
		moved = lines(activity);
		assertTrue(moved[0] > bandTop);
		assertEquals(-1, moved[3]);

		touch(bar, MotionEvent.ACTION_DOWN, start[1]);
		for (int y = start[1]; y <= start[2] + 40; y += 20)
			touch(bar, MotionEvent.ACTION_MOVE, y);
		moved = lines(activity);
		assertEquals(start[2], moved[1]);
		assertTrue(moved[2] > start[2]);
		assertEquals(2, moved[3]);
	}

	@Test
	public void twoAndThreeLineButtonsAndRotate() throws IOException {
		SelectConverterActivity activity = open(jpeg(600, 900));
		// Two evenly spaced lines replace three, and the button swaps for the three-line one.
		activity.findViewById(R.id.twoLineBtn).performClick();
		assertArrayEquals(expectedLines(activity, 2), lines(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.twoLineBtn).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.threeLineBtn).getVisibility());
		activity.findViewById(R.id.threeLineBtn).performClick();
		assertArrayEquals(expectedLines(activity, 3), lines(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.twoLineBtn).getVisibility());

		// Rotating turns the source a quarter turn, from 600x900 to 900x600, and the three lines
		// are spaced evenly again for the new shown height.
		activity.findViewById(R.id.rotateBtn).performClick();
		assertEquals(900, SelectConverterActivity.getImageSrc().getWidth());
		assertEquals(600, SelectConverterActivity.getImageSrc().getHeight());
		assertArrayEquals(expectedLines(activity, 3), lines(activity));
	}

	/**
	 * Heights of the four piece views, with 0 where a view has no drawable.
	 */
	static int[] pieces(ConvertingActivity converting) {
		int[] ids = { R.id.convertingImageView1, R.id.convertingImageView2, R.id.convertingImageView3, R.id.convertingImageView4 };
		int[] heights = new int[4];
		for (int i = 0; i < 4; i++) {
			ImageView view = (ImageView) converting.findViewById(ids[i]);
			heights[i] = view.getDrawable() == null ? 0 : shown(view).getHeight();
		}
		return heights;
	}

	/** Touches the upright bar where the given progress lies (bottom 0, top 120). */
	static void seek(View bar, int action, int progress) {
		// Maps a progress to a y on the upright bar, with 0 at the bottom and 120 at the top. The
		// +0.5 aims at the middle of a step so the bar's truncation lands on that progress.
		// Example: height 240 and progress 70 give y 101, and 120 - (int)(120*101/240) = 120 - 50
		// = 70.
		touch(bar, action, (120 - progress + 0.5f) * bar.getHeight() / 120);
	}

	static ConvertingActivity convert(SelectConverterActivity activity) {
		activity.findViewById(R.id.submitBtn).performClick();
		// The Intent the submit click started carries the nodes on to ConvertingActivity.
		Intent intent = MainActivityTest.lastStarted(activity);
		ConvertingActivity converting = Robolectric.buildActivity(ConvertingActivity.class, intent).setup().get();
		settle();
		return converting;
	}

	@Test
	public void convertStretchesTheMiddlePiecesAndOkAppliesThatToTheSource() throws IOException {
		SelectConverterActivity activity = open(jpeg(600, 900));
		int[] before = lines(activity);
		ConvertingActivity converting = convert(activity);
		Intent intent = converting.getIntent();
		int n1 = intent.getIntExtra("real_node1", 0), n2 = intent.getIntExtra("real_node2", 0), n3 = intent.getIntExtra("real_node3", 0);
		// Before any stretch, the four pieces are cut at the real_node y values: the top, two
		// middle pieces and the bottom.
		assertArrayEquals(new int[] { n1, n2 - n1, n3 - n2, SelectConverterActivity.getShowedImage().getHeight() - n3 }, pieces(converting));

		View bar = converting.findViewById(R.id.convertingSeekBar);
		// Progress 70 shows "50 %" and stretches the first middle piece by 5% and the second by
		// 10%.
		seek(bar, MotionEvent.ACTION_DOWN, 70);
		seek(bar, MotionEvent.ACTION_UP, 70);
		// The thumb set on lifting still lies inside the turned bar (its track runs along the height).
		android.graphics.Rect thumb = ((SeekBar) bar).getThumb().getBounds();
		// Bounds are compared with the unturned sizes because the bar is drawn turned, so its
		// width is its thickness.
		assertTrue(thumb.bottom <= bar.getWidth() && thumb.right <= bar.getHeight());
		assertEquals("50 %", ((android.widget.TextView) converting.findViewById(R.id.convertingTextView)).getText().toString());
		int[] stretched = pieces(converting);
		assertEquals((int) ((n2 - n1) * 1.05), stretched[1]);
		assertEquals((int) ((n3 - n2) * 1.1), stretched[2]);

		// node1 to node3 are the same cuts in source pixels, while real_node1 to real_node3 are in
		// the shown image's pixels.
		int s1 = intent.getIntExtra("node1", 0), s2 = intent.getIntExtra("node2", 0), s3 = intent.getIntExtra("node3", 0);
		converting.findViewById(R.id.convertingOkBtn).performClick();
		assertEquals(1, shadowOf(converting).getResultCode());
		assertTrue(converting.isFinishing());
		// The source outside node1..node3 keeps its height, and the two middle spans take their
		// stretched heights. Example: nodes 300, 450 and 600 give 900 - 300 + 157 + 165 = 922.
		assertEquals(900 - (s3 - s1) + (int) ((s2 - s1) * 1.05) + (int) ((s3 - s2) * 1.1), SelectConverterActivity.getImageSrc().getHeight());
		android.media.SoundPool sounds = org.robolectric.util.ReflectionHelpers.getField(converting, "soundPool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.complete));

		// Sending result 1 back refits the new, taller source: the shown copy keeps the source's
		// aspect, and the lines return to their earlier places.
		shadowOf(activity).receiveResult(intent, 1, null);
		Bitmap src = SelectConverterActivity.getImageSrc();
		Bitmap shown = shown((ImageView) activity.findViewById(R.id.imageView));
		assertEquals(shown.getWidth() * src.getHeight() / src.getWidth(), shown.getHeight());
		assertArrayEquals(before, lines(activity));
	}

	@Test
	public void backFromConvertingLeavesTheImage() throws IOException {
		SelectConverterActivity activity = open(jpeg(600, 900));
		Bitmap source = SelectConverterActivity.getImageSrc();
		ConvertingActivity converting = convert(activity);
		// The bar is moved before backing out, so an unchanged source shows that nothing was
		// applied.
		seek(converting.findViewById(R.id.convertingSeekBar), MotionEvent.ACTION_DOWN, 100);
		converting.findViewById(R.id.convertingBackBtn).performClick();
		assertTrue(converting.isFinishing());
		assertNotEquals(1, shadowOf(converting).getResultCode());
		assertTrue(source == SelectConverterActivity.getImageSrc());
		assertEquals(900, source.getHeight());
	}

	/** A converting screen for an image that nearly fills it, as after earlier conversions. */
	static ConvertingActivity converting(int... nodes) {
		// A 200x400 shown image is set directly so the pieces nearly fill the screen and a full
		// stretch would overflow it; only the real_node extras are given.
		SelectConverterActivity.setShowedImage(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888));
		Intent intent = new Intent();
		for (int i = 0; i < nodes.length; i++)
			intent.putExtra("real_node" + (i + 1), nodes[i]);
		ConvertingActivity converting = Robolectric.buildActivity(ConvertingActivity.class, intent).setup().get();
		settle();
		return converting;
	}

	@Test
	public void stretchStopsWhereTheFreeSpaceEnds() {
		ConvertingActivity converting = converting(10, 390);
		SeekBar bar = (SeekBar) converting.findViewById(R.id.convertingSeekBar);
		int room = converting.findViewById(R.id.imagesLayout).getHeight();
		// Asking for the top, 120, stops short, and the pieces end within 3 pixels of the layout's
		// height without passing it.
		seek(bar, MotionEvent.ACTION_DOWN, 120);
		int[] p = pieces(converting);
		assertTrue(bar.getProgress() < 120);
		assertTrue(p[0] + p[1] + p[2] <= room);
		assertTrue(p[0] + p[1] + p[2] > room - 3);

		converting = converting(10, 200, 390);
		bar = (SeekBar) converting.findViewById(R.id.convertingSeekBar);
		seek(bar, MotionEvent.ACTION_DOWN, 20);
		// Climbing in steps of 2 stops once the pieces reach the layout's height, and a later move
		// higher keeps the value where it stopped.
		for (int progress = 20; progress <= 120; progress += 2)
			seek(bar, MotionEvent.ACTION_MOVE, progress);
		int stopped = bar.getProgress();
		p = pieces(converting);
		assertTrue(p[0] + p[1] + p[2] + p[3] >= room);
		seek(bar, MotionEvent.ACTION_MOVE, stopped + 10);
		assertEquals(stopped, bar.getProgress());
		// Moving down clears the stop: the step below did not reach the view's height yet.
		seek(bar, MotionEvent.ACTION_MOVE, stopped - 2);
		p = pieces(converting);
		assertTrue(p[0] + p[1] + p[2] + p[3] < room);
		// Moving back up to the stopped value works again, because moving down cleared the stop.
		seek(bar, MotionEvent.ACTION_MOVE, stopped);
		assertEquals(stopped, bar.getProgress());
	}

	@Test
	public void saveWritesAJpegOfAtMost1280AndOpensTheShareScreen() throws IOException {
		SelectConverterActivity activity = open(jpeg(1600, 1200));
		activity.findViewById(R.id.saveBtn).performClick();
		// The file name is the date prefix yyyy_MM_dd_ plus the day's counter, starting at 1,
		// inside the Outstanding folder on external storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "Outstanding/" + today() + "1.jpg");
		Bitmap image = BitmapFactory.decodeFile(saved.getPath());
		// 1600x1200 is scaled so its longer side is 1280: 1200 * 1280 / 1600 = 960.
		assertEquals(1280, image.getWidth());
		assertEquals(960, image.getHeight());
		assertEquals(activity.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
		Intent share = MainActivityTest.lastStarted(activity);
		assertEquals(EndAndShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(saved.getAbsolutePath(), share.getStringExtra("savePath"));
		// Result 1 from the share screen finishes the select screen as well.
		shadowOf(activity).receiveResult(share, 1, null);
		assertTrue(activity.isFinishing());
	}

	static String today() {
		return new SimpleDateFormat("yyyy_MM_dd_").format(new Date());
	}

	@Test
	public void saveCounterRestartsOnANewDayAndSkipsTakenNames() throws IOException {
		SelectConverterActivity activity = open(jpeg(60, 90));
		SharedPreferences counter = activity.getSharedPreferences("photosave_time", 0);
		// An old date with a count of 7 means the count must start again at 1 today rather than go
		// on to 8.
		counter.edit().putString("date", "2000_01_01_").putInt("cnt", 7).commit();
		File folder = new File(Environment.getExternalStorageDirectory(), "Outstanding");
		View save = activity.findViewById(R.id.saveBtn);
		save.performClick();
		assertTrue(new File(folder, today() + "1.jpg").exists());
		save.performClick();
		assertTrue(new File(folder, today() + "2.jpg").exists());
		// Taking name 3 by hand makes the next save skip it and write 4, and the stored count
		// follows the name actually used.
		assertTrue(new File(folder, today() + "3.jpg").createNewFile());
		save.performClick();
		assertTrue(new File(folder, today() + "4.jpg").exists());
		assertEquals(4, counter.getInt("cnt", 0));
		assertEquals(today(), counter.getString("date", ""));
	}

	@Test
	public void backReturnsResultTwo() throws IOException {
		SelectConverterActivity activity = open(jpeg(60, 90));
		activity.findViewById(R.id.backBtn).performClick();
		// Back ends the screen with result code 2, unlike the 1 that submit and a finished share
		// use.
		assertEquals(2, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
