/*
 * Drives a vertical selector with up to three knobs that are dragged along a central band
 * limitHeight pixels tall. setBtnBitmaps sets the knob count and spaces the knob rectangles evenly
 * in the band, so setLimitHeight must come before it. On touch the knob under the finger with the
 * highest z value is raised to z 2 and then follows the finger. Crossing a neighbour swaps the two
 * array slots, so the array stays in top-to-bottom order. Each touch event redraws and reports
 * knob centre Y values to the OnChangeListener, and presses report the knob index or -1 to the
 * OnPressedListener.
 */
package com.torvario.outstanding;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 多功能选择条
 */
public class SelectBar extends View implements View.OnTouchListener {

	// 存放选择按钮OFF状态位图资源的数组
	private Bitmap[] btnOffBitmaps;
	// 存放选择按钮ON状态位图资源的数组
	private Bitmap[] btnOnBitmaps;
	// 存放选择按钮区域的数组
	private Rect[] btnRects = null;
	// 按钮节点数
	private int nodeCount = 0;
	// 选择按钮zorder顺序
	private int[] zValues = { 0, 1, 2 };
	// 监听器
	private OnChangeListener onChangeListener = null;
	/**
	 * Gets the pressed knob index, or -1 when none is held.
	 */
	private OnPressedListener pressedListener = null;
	// 滑动条高度
	private int limitHeight;

	// 是否按下
	private Boolean isPressed = false;
	// 按下选项
	private int onPressedNode = -1;
	// 上一次触摸的y坐标
	private int oldy;
	/**
	 * Only its length is used, to set the knob count; drawing uses the ON/OFF bitmaps loaded in
	 * init.
	 */
	private Bitmap[] btnBitmaps = null;// 设置按钮的bitmap

	public SelectBar(Context context) {
		super(context);
		init();
	}

	public SelectBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SelectBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setPressedListener(OnPressedListener pressedListener) {
		this.pressedListener = pressedListener;
	}

	/**
	 * Ignored unless the array length equals the knob count; each y is clamped strictly inside the
	 * band. With h 600 and limit 400: min 100, max 500, so 520 becomes 499 and 50 becomes 101.
	 */
	public void setNodes(int[] nodes) {
		if (nodes.length != nodeCount) {
			return;
		}
		int h = getHeight();
		int tmpMid = (h - limitHeight) / 2;
		int tmpMin = tmpMid;
		int tmpMax = h - tmpMid;

		for (int i = 0; i < nodeCount; i++) {
			int oldy = btnRects[i].centerY();
			int newy = nodes[i];
			if (newy >= tmpMax) {
				newy = tmpMax - 1;
			}
			if (newy <= tmpMin) {
				newy = tmpMin + 1;
			}
			// Offsetting by newy minus the current centre puts the rectangle's centre at newy.
			btnRects[i].offset(0, newy - oldy);
		}

		sendChanged();
		invalidate();
	}

	public int getLimitHeight() {
		return limitHeight;
	}

	/**
	 * Does not relayout; it affects later setBtnBitmaps, setNodes and drag bounds.
	 */
	public void setLimitHeight(int limitHeight) {
		this.limitHeight = limitHeight;
	}

	/**
	 * Three ON/OFF pairs are loaded, indexed by knob slot 0 to 2.
	 */
	private void init() {
		this.setOnTouchListener(this);
		Resources r = this.getResources();
		this.btnOnBitmaps = new Bitmap[3];
		this.btnOffBitmaps = new Bitmap[3];
		// 加载ON状态图片
		btnOnBitmaps[0] = BitmapFactory.decodeResource(r, R.drawable.point12);
		btnOnBitmaps[1] = BitmapFactory.decodeResource(r, R.drawable.point22);
		btnOnBitmaps[2] = BitmapFactory.decodeResource(r, R.drawable.point32);
		// 加载OFF状态图片
		btnOffBitmaps[0] = BitmapFactory.decodeResource(r, R.drawable.point11);
		btnOffBitmaps[1] = BitmapFactory.decodeResource(r, R.drawable.point21);
		btnOffBitmaps[2] = BitmapFactory.decodeResource(r, R.drawable.point31);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With no knobs the event is still consumed but changes nothing.
		if (nodeCount > 0) {

			int x = (int) event.getX();
			int y = (int) event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isPressed = true;
				// 按钮被按下，找到z序最高的节点
				int index = -1;
				int z = -1;
				int w = 0;
				for (Rect btnRect : btnRects) {
					if (btnRect.contains(x, y)) {
						if (zValues[w] > z) {
							index = w;
							oldy = y;
							z = zValues[index];
							// 2 is the highest z value, so no later knob can beat it.
							if (z >= 2) {
								onPressedNode = index;
								break;
							}
						}
					}
					w++;
				}
				// 如果按钮被按下，z序最高的那个节点不是2，则让其z序为2；原z序为2的节点，z序变成原z序最高节点
				if (index >= 0 && index != w) {
					onPressedNode = index;
					z = zValues[onPressedNode];
					for (int m = 0; m < 3; m++) {
						if (zValues[m] == 2) {
							zValues[m] = z;
							zValues[index] = 2;
							break;
						}
					}
				}
				sendPessed();
				break;
			case MotionEvent.ACTION_UP:
				isPressed = false;
				onPressedNode = -1;
				sendPessed();
				break;
			case MotionEvent.ACTION_MOVE:
				if (isPressed && onPressedNode >= 0) {
					int h = getHeight();
					// Lowest allowed top: band top minus half the bitmap height plus 1. With h
					// 600, limit 400 and a 40 px bitmap this is 81; for inner knobs it is the
					// upper neighbour's top.
					int pre = (h - limitHeight) / 2 - btnOnBitmaps[0].getHeight()
							/2+1;
					
					if (onPressedNode > 0) {
						pre = btnRects[onPressedNode - 1].top;
					}
					// Highest allowed bottom, mirrored: 519 in the same example, or the lower
					// neighbour's bottom.
					int next = h - (h - limitHeight) / 2 + btnOnBitmaps[nodeCount - 1]
							.getHeight()/2-1;
					if (onPressedNode < nodeCount - 1) {
						next = btnRects[onPressedNode + 1].bottom;
					}
					
					int movey = y - oldy;
					int newTop = btnRects[onPressedNode].top + movey;
					int newBottom = btnRects[onPressedNode].bottom + movey;
					if (newTop >= pre && newBottom <= next) {
						btnRects[onPressedNode].offset(0, movey);
					} else {
						// 交换
						if (newTop < pre && onPressedNode > 0) {
							int tmpz = zValues[onPressedNode];
							Rect tmpRect = btnRects[onPressedNode];
							btnRects[onPressedNode] = btnRects[onPressedNode - 1];
							btnRects[onPressedNode - 1] = tmpRect;
							zValues[onPressedNode] = zValues[onPressedNode - 1];
							zValues[onPressedNode - 1] = tmpz;
							onPressedNode--;
						} else if (newBottom > next
								&& onPressedNode < nodeCount - 1) {
							int tmpz = zValues[onPressedNode];
							Rect tmpRect = btnRects[onPressedNode];
							btnRects[onPressedNode] = btnRects[onPressedNode + 1];
							btnRects[onPressedNode + 1] = tmpRect;
							zValues[onPressedNode] = zValues[onPressedNode + 1];
							zValues[onPressedNode + 1] = tmpz;
							onPressedNode++;
						} else {
							// Pushed past the band edge, the drag is dropped until the next press.
							onPressedNode = -1;
						}
						sendPessed();
					}
					// Makes movey the change since the previous event rather than since the press.
					oldy = y;
				}
				break;
			default:
				break;
			}
			invalidate();
			sendChanged();
		}
		// Consuming ACTION_DOWN is what keeps MOVE and UP events arriving.
		return true;
	}

	/**
	 * 重绘
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (nodeCount > 0) {
			canvas.save();
			// Painting z from 0 up draws the z-2 knob last, on top; the break draws only the first
			// index holding each z.
			for (int z = 0; z < 3; z++) {
				for (int index = 0; index < nodeCount; index++) {
					if (z == zValues[index]) {
						Bitmap b = null;
						if (isPressed && index == onPressedNode) {
							b = btnOnBitmaps[index];
						} else {
							b = btnOffBitmaps[index];
						}
						canvas.drawBitmap(b, btnRects[index].left,
								btnRects[index].top, null);
						break;
					}
				}
			}
			canvas.restore();
		}
	}

	public OnChangeListener getOnChangeListener() {
		return onChangeListener;
	}

	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	public Bitmap[] getBtnBitmaps() {
		return btnBitmaps;
	}

	/**
	 * Places knob i with its centre at limit*(i+1)/(n+1) + (h-limit)/2. With h 600, limit 400 and
	 * n 3 the centres are 200, 300 and 400. If the view is not laid out yet, h falls back to 480.
	 */
	public void setBtnBitmaps(Bitmap... btnBitmaps) {
		this.btnBitmaps = btnBitmaps;
		nodeCount = btnBitmaps.length;
		btnRects = new Rect[nodeCount];
		int h = this.getHeight();
		this.getWidth();
		if (h <= 0) {
			h = 480;
		}

		for (int index = 0; index < nodeCount; index++) {
			int th = btnOffBitmaps[index].getHeight();
			int ty = limitHeight * (index + 1) / (nodeCount + 1) + (h - limitHeight) / 2 - (th /2);

			int tx = 0;
			Rect tr = new Rect(tx, ty, tx + btnOffBitmaps[index].getWidth(), ty
					+ th);
			btnRects[index] = tr;
		}

		invalidate();
		sendChanged();
	}

	/**
	 * 有改变时，发送改变消息
	 */
	private void sendChanged() {
		// The centre array is built only when a listener is set, and it is in current slot order.
		int[] selectedNodes = null;
		if (onChangeListener != null) {
			selectedNodes = new int[nodeCount];
			for (int index = 0; index < nodeCount; index++) {
				selectedNodes[index] = btnRects[index].centerY();
			}
			onChangeListener.onChanged(selectedNodes);
		}
	}

	/**
	 * 有点击时，发送处理消息
	 */
	private void sendPessed() {
		// Reports onPressedNode as it stands, including -1.
		if (pressedListener != null) {
			pressedListener.onPressed(onPressedNode);
		}
	}
}
