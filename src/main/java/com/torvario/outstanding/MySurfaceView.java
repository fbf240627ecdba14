/*
 * Draws focus markers on a transparent surface that sits above its window: a red square around
 * midPoint and a larger square around pressedPointF that is white until autofocus is reported and
 * green after. setPressedPointF and setAutoFacusOk redraw at once, while setMidPoint only stores
 * the point for the next doDraw. setAutoFacusOk starts a Timer whose task posts message 1 to the
 * Handler. The Handler then clears pressedPointF, redraws and cancels the timer, so the focus box
 * goes away once focus succeeds. midPoint, pressedPointF and isAutoFacusOk are shared between the
 * setters, the timer path and doDraw.
 */
package com.torvario.outstanding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Timer;
import java.util.TimerTask;

public class MySurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {

	protected SurfaceHolder sh;
	/**
	 * Centre of the 100 px red square; null skips it.
	 */
	private PointF midPoint = null;
	/**
	 * Centre of the 200 px focus square; null skips it, and the Handler resets it to null.
	 */
	private PointF pressedPointF = null;
	/**
	 * Chooses green over white for the focus square; each new pressed point sets it back to false.
	 */
	private boolean isAutoFacusOk = false;
	private Timer timer;
	private TimerTask task;

	public MySurfaceView(Context context) {
		super(context);
		init();
	}

	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MySurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setAutoFacusOk(boolean isAutoFacusOk) {
		this.isAutoFacusOk = isAutoFacusOk;
		AutoFacusOK();
	}

	/**
	 * A transparent pixel format plus setZOrderOnTop lets cleared pixels show whatever lies
	 * beneath the surface.
	 */
	void init() {
		sh = this.getHolder();
		sh.addCallback(this);
		// 设置SurfaceView为透明效果
		sh.setFormat(PixelFormat.TRANSPARENT);
		setZOrderOnTop(true);

	}

	/**
	 * 画点
	 */
	void doDraw() {
		// lockCanvas gives null while the surface is not ready, so the whole draw is skipped.
		Canvas canvas = getHolder().lockCanvas();
		if (canvas != null) {
			// 清除上一次所画内容: the locked buffer itself is cleared, since a double-buffered surface
			// hands back an older frame; so the old frames are wiped even when both points are null.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			if (midPoint != null) // 画矩形框
			{
				float x = midPoint.x;
				float y = midPoint.y;
				int half = 50;
				Paint mPaint = new Paint();
				mPaint.setAntiAlias(true);
				mPaint.setColor(Color.RED);
				mPaint.setStyle(Paint.Style.STROKE);
				// With half 50, a midPoint of (200,300) gives the rectangle (150,250)-(250,350).
				canvas.drawRect(x - half, y - half, x + half, y + half, mPaint);
			}
			if (pressedPointF != null) // 画矩形框
			{
				float x = pressedPointF.x;
				float y = pressedPointF.y;
				// Twice the red square's half size, so the focus square is 200 px wide.
				int half = 100;
				Paint mPaint = new Paint();
				mPaint.setAntiAlias(true);
				if (isAutoFacusOk) {
					mPaint.setColor(Color.GREEN);
				} else {
					mPaint.setColor(Color.WHITE);
				}
				mPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(x - half, y - half, x + half, y + half, mPaint);
			}

			// Each successful lockCanvas must be paired with this call, or the surface stays
			// locked.
			getHolder().unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * 清除所有内容
	 */
	void clearDraw() {
		// Wipes every pixel with a CLEAR transfer mode but keeps both points, so the next doDraw
		// paints them again.
		Canvas canvas = getHolder().lockCanvas(null);
		if (canvas != null) {
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
			mPaint.setXfermode(mode);
			canvas.drawPaint(mPaint);
			getHolder().unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	public PointF getMidPoint() {
		return midPoint;
	}

	public void setMidPoint(PointF midPoint) {
		this.midPoint = midPoint;

	}

	public PointF getPressedPointF() {
		return pressedPointF;
	}

	public void setPressedPointF(PointF pressedPointF) {
		this.pressedPointF = pressedPointF;
		// A new press starts unfocused, so the square is drawn white until setAutoFacusOk(true).
		isAutoFacusOk = false;
		doDraw();

	}

	/**
	 * Paints the current state, then arms a timer whose first run comes at once and hands the
	 * clearing step to the Handler rather than drawing on the timer thread.
	 */
	public void AutoFacusOK() {
		task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		doDraw();
		// Each call makes a new Timer, so the one before is cancelled; the handler cancels the latest.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		// Delay 0 and period 1000 ms: the first run is immediate, and runs repeat each second
		// until the Handler cancels.
		timer.schedule(task, 0, 1000);
	}

	/**
	 * The no-argument Handler is bound to the Looper of the thread that builds the view, so
	 * handleMessage runs there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 清除按下的对焦框并停止计时器
				pressedPointF = null;
				doDraw();
				// Stops further runs so the cleared square is not cleared again every second.
				timer.cancel();
				break;
			}
			super.handleMessage(msg);
		}
	};

}
