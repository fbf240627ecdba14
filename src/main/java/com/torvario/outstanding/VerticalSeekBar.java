package com.torvario.outstanding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged upright: the bottom is 0 and the top is max. Dragging can be held
 * below a value (setMaxValue) or stopped from going any higher (setDragStop).
 */
public class VerticalSeekBar extends SeekBar {
	private OnSeekBarChangeListener listener = null;
	// 拖动能达到的最大值
	private int maxValue = Integer.MAX_VALUE;
	// 为true时不能再向上拖动
	private boolean dragStop = false;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMaxValue(int v) {
		this.maxValue = v;
	}

	public void setDragStop(boolean stop) {
		this.dragStop = stop;
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		this.listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// The horizontal bar is turned so that its start lies at the bottom.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Places the thumb again for the turned bar.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		// Places the new thumb for the turned bar, as setProgress does.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (listener != null) {
				listener.onStartTrackingTouch(this);
			}
			// 按下时滑块也跳到触摸位置
		case MotionEvent.ACTION_MOVE:
			int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
			if (progress < getProgress()) {
				// Moving the thumb down lets it go up again.
				dragStop = false;
			} else if (dragStop) {
				progress = getProgress();
			}
			if (progress > maxValue) {
				progress = maxValue;
			}
			setProgress(progress);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			break;
		default:
			break;
		}
		return true;
	}
}
