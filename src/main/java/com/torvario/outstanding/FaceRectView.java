/*
 * A transparent overlay that draws a red 100-pixel square around a detected face point and a
 * focus-frame bitmap centred on the last touch. Each touch restarts a two-second timer whose task
 * tells the handler to clear the touch point. A successful focus report instead starts a timer
 * that fires at once and clears it through the handler. Both timers post to the handler, so
 * pressedPointF is changed and invalidate is called on the thread that created this view.
 */
package com.torvario.outstanding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class FaceRectView extends View {
	private PointF midPoint = null;//圈出的人脸位置
	private PointF pressedPointF = null;//按压位置
	private Bitmap focusRect;//对焦框
	private int rectWidth;//对焦框宽度
	private int rectHeight;//对焦框高度
	private boolean isAutoFacusOk = false;//自动对焦是否成功
	private TimerTask task=null;
	private Timer timer;
	private TimerTask delaytask=null;
	private Timer delayTimer;

	public FaceRectView(Context context) {
		super(context);
		init();
	}

	public FaceRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FaceRectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setAutoFacusOk(boolean isAutoFacusOk) {
		this.isAutoFacusOk = isAutoFacusOk;
		invalidate();
		AutoFacusOK();
	}
	public PointF getMidPoint() {
		return midPoint;
	}

	public void setMidPoint(PointF midPoint) {
		this.midPoint = midPoint;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until a face point or a touch point is set.
		if ((midPoint != null) || (pressedPointF != null)) {
			Paint paint;
			canvas.save();
			if (midPoint != null) {
				float x = midPoint.x;
				float y = midPoint.y;
				paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(Color.RED);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(x - 50f, y - 50f, x + 50f, y + 50f, paint);
			}
			if (pressedPointF != null) {
				float x = pressedPointF.x;
				float y = pressedPointF.y;
				paint = new Paint();
				paint.setAntiAlias(true);
				// The paint colour is set to green after focus succeeds and to white before that.
				if(isAutoFacusOk)
				{
					paint.setColor(Color.GREEN);
				}
				else
				{
					paint.setColor(Color.WHITE);
				}
				paint.setStyle(Paint.Style.STROKE);
				// Centres the frame on the touch point; integer halves mean a 101-pixel-wide frame
				// is shifted left by 50.
				canvas.drawBitmap(focusRect, x - rectWidth/2, y - rectHeight/2, paint);
			}
			canvas.restore();
		}
	}

	public PointF getPressedPointF() {
		return pressedPointF;
	}

	public void setPressedPointF(PointF pressedPointF) {
		this.pressedPointF = pressedPointF;
		// A new touch resets the focus state, so the frame is again drawn with the white paint
		// until focus is reported.
		isAutoFacusOk=false;
		//如果一定时间收到下一次setPressedPointF，则取消当前delaytask计时并重新计时
		if(delaytask!=null){
			delaytask.cancel();
		}
		delaytask= new TimerTask() {		
			@Override
			public void run() {
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);	
			}
		};
		delayTimer=new Timer();
		// First run comes after 2000 ms and repeats every 10 ms until message 2 cancels
		// delayTimer.
		delayTimer.schedule(delaytask, 2000,10);
		invalidate();
	}
	//2000ms内没再收到SetPressPoint方法，则取消当前按压
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				pressedPointF = null;
				invalidate();
				// Cancelling the timer stops the repeating focus task after its first run.
				timer.cancel();
				task = null;
				break;
			case 2:
				pressedPointF=null;
				invalidate();
				delayTimer.cancel();
				delaytask=null;
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void AutoFacusOK(){
		if(task!=null)
		{
			task.cancel();
		}
		task=new TimerTask() {		
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		timer = new Timer();
		// Zero delay means the touch point is cleared on the handler's next pass after focus
		// succeeds, with the one-second period as a repeat.
		timer.schedule(task, 0, 1000);
	}

	private void init() {
		// rectWidth and rectHeight come from the decoded bitmap and are used to centre it in
		// onDraw.
		focusRect = BitmapFactory.decodeResource(getResources(), R.drawable.focusrect1);//设置焦点框样式
		rectWidth=focusRect.getWidth();
		rectHeight=focusRect.getHeight();
	}
}
