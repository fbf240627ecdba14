/*
 * Cuts a picture into horizontal strips at sorted row boundaries, can stretch one strip, and
 * stacks the strips back into one bitmap. Calls must come in order: setNodes, then cutTheImage,
 * then optionally modificationImages, then getConvertedBitmap. When no source has been set,
 * cutTheImage takes the picture from SelectConverterActivity.
 */
package com.torvario.outstanding;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Arrays;

public class ImageConverter {

	public Bitmap[] getTmpImages() {
		return tmpImages;
	}

	public void setTmpImages(Bitmap[] tmpImages) {
		this.tmpImages = tmpImages;
	}

	public Bitmap getImageSrc() {
		return imageSrc;
	}

	public void setImageSrc(Bitmap imageSrc) {
		this.imageSrc = imageSrc;
	}

	public void setNodes(int... nodes) {
		this.nodes = nodes;
	}

	public ImageConverter() {
	}

	public Boolean cutTheImage()
	{
		if (imageSrc == null)
			imageSrc = SelectConverterActivity.getImageSrc();
		boolean ret = false;
		// Only two or three boundaries produce a cut; any other count leaves the strips unchanged
		// and returns false.
		if ((imageSrc != null) && (nodes != null) && (nodes.length >= 2))
		{
			// Sorting changes the caller's array in place, since setNodes keeps the array it is
			// given.
			Arrays.sort(nodes);
			switch(nodes.length)
			{
			case 2:
				ret = cutImageAsNodes();
				break;
			case 3:
				ret = cutImageAsNodes();
				break;
			default:
				break;
			}
		}
		return ret;
	}

	/**
	 * Needs setNodes first, and for three boundaries the four strips from cutTheImage, since it
	 * reads strips 1 and 2.
	 */
	public boolean modificationImages()
	{
		boolean ret = false;
		switch(nodes.length)
		{
		case 3:
			ret = modificationImagesToGlod();
			break;
		default:
			break;
		}
		return ret;
	}

	public Bitmap getConvertedBitmap()
	{
		createTargetBitmap();
		return imageTarget;
	}

	/**
	 * Strip i runs from the previous boundary to nodes[i], and a last strip takes the rest. With
	 * height 1000 and nodes {300,600,800} the strip heights are 300, 300, 200, 200. Any strip that
	 * would be empty or run past the bottom becomes one row: with height 100 and nodes {50,150},
	 * the heights are 50, 1, 49.
	 */
	private boolean cutImageAsNodes()
	{
		int bgn = 0, ih;
		int cnt = nodes.length;
		tmpImages = new Bitmap[cnt+1];
		int w = imageSrc.getWidth();
		int h = imageSrc.getHeight();
		for (int i=0;i<cnt;i++)
		{
			ih = nodes[i]-bgn;
			if ((bgn+ih>h) || (ih <1))
			{
				ih = 1;
			}
			Bitmap img = Bitmap.createBitmap(imageSrc, 0, bgn, w, ih);
			tmpImages[i] = img;
			bgn += ih;
			// keep at least one row for the following slices
			if (bgn >= h)
				bgn = h - 1;
		}
		Bitmap img = Bitmap.createBitmap(imageSrc, 0, bgn, w, h-bgn);
		tmpImages[cnt] = img;
		return true;
	}

	/**
	 * Stretches the third strip to 1.4 × 1.6 = 2.24 times the second strip's height, using integer
	 * steps: a 200-row body gives 280, then a 448-row leg at full source width.
	 */
	private Boolean modificationImagesToGlod(){
		int bodyH = tmpImages[1].getHeight();
		int w = imageSrc.getWidth();
		bodyH = bodyH * 7 / 5;
		int legH = bodyH * 8 / 5;
		Bitmap leg = Bitmap.createScaledBitmap(tmpImages[2], w, legH, true);
		tmpImages[2] = leg;
		return true;
	}
	private boolean createTargetBitmap()
	{
		boolean ret = false;
		if (tmpImages != null)
		{
			// All strips have the source width, so they fit a canvas of that width stacked top to
			// bottom.
			int w = imageSrc.getWidth();
			int h = 0;
			for (Bitmap img : tmpImages)
			{
				h += img.getHeight();
			}
			Bitmap target = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(target);
			int bgn = 0;
			for (Bitmap img : tmpImages)
			{
				canvas.drawBitmap(img, 0, bgn, null);
				bgn += img.getHeight();
			}
			imageTarget = target;
			ret = true;
		}
		return ret;
	}

	private Bitmap imageSrc = null, imageTarget = null;
	private Bitmap[] tmpImages = null;
	private int[] nodes = null;
}
