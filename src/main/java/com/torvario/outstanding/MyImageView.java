/*
 * Draws the view's image and then a 2-pixel, full-width horizontal line at each stored y
 * coordinate on top of it. Both setters store their value and call invalidate, so each change is
 * redrawn.
 */
package com.torvario.outstanding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the image with a full-width line at each SelectBar node; the pressed node's line has its
 * own colour.
 */
public class MyImageView extends ImageView {
	// 各节点的y坐标
	private int[] nodes = null;
	// 按下的节点，-1为没有
	private int pressedLine = -1;
	private Paint paint = new Paint();

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setNodes(int... nodes) {
		// The varargs array is kept by reference, not copied; null means no lines are drawn.
		this.nodes = nodes;
		invalidate();
	}

	public void setPressedLine(int index) {
		// Any index that matches no node, such as -1, leaves every line yellow.
		this.pressedLine = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first so that the lines lie over it.
		super.onDraw(canvas);
		if (nodes != null) {
			paint.setStrokeWidth(2);
			for (int i = 0; i < nodes.length; i++) {
				paint.setColor(i == pressedLine ? Color.RED : Color.YELLOW);
				canvas.drawLine(0, nodes[i], getWidth(), nodes[i], paint);
			}
		}
	}
}
