/*
 * Checks cutting and node rules on small inputs. ImageConverter slices a 20x100 bitmap at its
 * nodes in sorted order and keeps edge slices at least one row high. It stretches a slice only
 * when there are three nodes. SelectBar clamps node centres into its band, reports them to its
 * change listener and renumbers a handle dragged past a neighbour. The cut and bar helpers build
 * fresh objects, so each assertion starts clean.
 */
package com.torvario.outstanding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	static int[] heights(ImageConverter converter) {
		// getTmpImages holds the slices from the last cut or modification, read top to bottom.
		Bitmap[] slices = converter.getTmpImages();
		int[] heights = new int[slices.length];
		for (int i = 0; i < slices.length; i++)
			heights[i] = slices[i].getHeight();
		return heights;
	}

	static ImageConverter cut(int... nodes) {
		ImageConverter converter = new ImageConverter();
		converter.setImageSrc(Bitmap.createBitmap(20, 100, Bitmap.Config.ARGB_8888));
		converter.setNodes(nodes);
		// Every caller passes two or three nodes, and cutTheImage accepts both counts.
		assertTrue(converter.cutTheImage());
		return converter;
	}

	@Test
	public void imageConverterCutsAtTwoOrThreeNodesInAnyOrder() {
		// Nodes 60,30 are sorted to 30,60, so rows 0-30, 30-60 and 60-100 give 30, 30, 40; three
		// nodes give four slices.
		assertArrayEquals(new int[] { 30, 30, 40 }, heights(cut(60, 30)));
		assertArrayEquals(new int[] { 10, 50, 20, 20 }, heights(cut(10, 60, 80)));
		// The converted image stacks the slices again, so its height is the 100 source rows.
		assertEquals(100, cut(80, 10, 60).getConvertedBitmap().getHeight());

		ImageConverter one = new ImageConverter();
		one.setImageSrc(Bitmap.createBitmap(20, 100, Bitmap.Config.ARGB_8888));
		one.setNodes(50);
		assertFalse(one.cutTheImage());
	}

	@Test
	public void imageConverterKeepsOneRowForSlicesAtTheEdges() {
		ImageConverter converter = cut(0, 50, 100);
		// Nodes at 0 and 100 would leave empty top and bottom slices; each is kept at one row, so
		// the stacked image is 101 high.
		assertArrayEquals(new int[] { 1, 49, 50, 1 }, heights(converter));
		assertEquals(101, converter.getConvertedBitmap().getHeight());
		// A node below zero still yields one-row slices at the top, and these three heights total
		// 100.
		assertArrayEquals(new int[] { 1, 1, 98 }, heights(cut(-5, 1)));
	}

	@Test
	public void modificationImagesStretchesTheThirdSliceOfThreeNodesOnly() {
		ImageConverter three = cut(10, 60, 80);
		assertTrue(three.modificationImages());
		// Only the third slice changes, from 20 to 112 rows. With two nodes, modificationImages
		// returns false and the slices stay as cut.
		assertArrayEquals(new int[] { 10, 50, 112, 20 }, heights(three));

		ImageConverter two = cut(30, 60);
		assertFalse(two.modificationImages());
		assertArrayEquals(new int[] { 30, 30, 40 }, heights(two));
	}

	/** A bar 400 high with a 300 band, so node centres may lie in 51..349. */
	static SelectBar bar(final int[][] reported, int nodes) {
		SelectBar bar = new SelectBar(RuntimeEnvironment.getApplication());
		bar.layout(0, 0, 30, 400);
		bar.setLimitHeight(300);
		bar.setOnChangeListener(new OnChangeListener() {
			@Override
			public void onChanged(int... n) {
				// A one-element array serves as the holder, since the anonymous listener can only
				// capture effectively final locals.
				reported[0] = n;
			}
		});
		Bitmap handle = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		// With two handle bitmaps the bar takes two nodes and rejects the three-node call below.
		bar.setBtnBitmaps(nodes == 3 ? new Bitmap[] { handle, handle, handle } : new Bitmap[] { handle, handle });
		return bar;
	}

	@Test
	public void selectBarClampsNodesIntoTheBandAndIgnoresAWrongCount() {
		int[][] reported = new int[1][];
		SelectBar bar = bar(reported, 2);
		// The first report splits the 300 band, lying at 50..350, into equal parts: 50+300/3 gives
		// 150 and 250 here. Steps of 300/4 give 125, 200, 275 for three handles.
		assertArrayEquals(new int[] { 150, 250 }, reported[0]);
		bar.setNodes(new int[] { 0, 1000 });
		assertArrayEquals(new int[] { 51, 349 }, reported[0]);
		// Three nodes on a two-handle bar are ignored: no new report comes and the clamped values
		// remain.
		bar.setNodes(new int[] { 120, 200, 300 });
		assertArrayEquals(new int[] { 51, 349 }, reported[0]);
	}

	@Test
	public void selectBarSwapsANodeDraggedUpPastItsNeighbour() {
		int[][] reported = new int[1][];
		// Starts at -2 so the -1 sent on release is told apart from no call at all.
		final int[] pressed = { -2 };
		SelectBar bar = bar(reported, 3);
		bar.setPressedListener(new OnPressedListener() {
			@Override
			public void onPressed(int node) {
				pressed[0] = node;
			}
		});
		assertArrayEquals(new int[] { 125, 200, 275 }, reported[0]);
		ConverterTest.touch(bar, MotionEvent.ACTION_DOWN, 275);
		assertEquals(2, pressed[0]);
		// Moves go 275, 260, ..., 170 in steps of 15, carrying handle 2 above the middle node at
		// 200. It then becomes handle 1, and the old middle node takes index 2.
		for (int y = 275; y >= 160; y -= 15)
			ConverterTest.touch(bar, MotionEvent.ACTION_MOVE, y);
		assertEquals(1, pressed[0]);
		assertEquals(200, reported[0][2]);
		assertTrue(reported[0][0] < reported[0][1] && reported[0][1] < 200);
		ConverterTest.touch(bar, MotionEvent.ACTION_UP, 160);
		assertEquals(-1, pressed[0]);
	}
}
