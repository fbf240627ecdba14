/*
 * Lets the user stretch the middle of an image that has been cut into three or four horizontal
 * pieces, with a live preview, and then applies the same stretch to the source image. onCreate
 * cuts the shown image at the node rows passed in the intent and stacks the pieces in four image
 * views. A vertical seek bar rescales the middle pieces' heights, always starting again from the
 * unscaled bitmaps. A handler message, sent once the views have a size and again on each resume,
 * switches the views to centred display when the pieces are narrower than the view. Confirming
 * rebuilds both the shown image and the source image through one ImageConverter, stores them on
 * SelectConverterActivity and finishes with result code 1.
 */
package com.torvario.outstanding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The listeners below read the piece bitmaps and heights that the end of onCreate fills in, so
 * they depend on onCreate having cut the image.
 */
@SuppressLint("NewApi")
public class ConvertingActivity extends Activity {
	
	// 是否已经初始化完成
	private boolean isInited = false;
	
	/**
	 * Pieces are shown top to bottom; imageView4 stays empty when only two nodes, and so three
	 * pieces, are given.
	 */
	private ImageView imageView1, imageView2, imageView3, imageView4;
	/**
	 * Its height is the vertical space that the stretched pieces have to fit into.
	 */
	private LinearLayout imagesLayout;
	// 拖动条
	private VerticalSeekBar verticalSeekBar;
	// 拖动条的两张Drawable
	private Drawable seekPoint1, seekPoint2;
	private TextView textView;
	
	private SoundPool soundPool;
	/**
	 * A zero id is treated as a failed load; the id is played on confirm.
	 */
	private int soundid;
	
	// 结点
	private int node1 = -1, node2 = -1, node3 = -1, srcNode1 = -1, srcNode2 = -1, srcNode3 = -1;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.convertinglayout);	
		
		// 专用于多媒体的音量键与该应用程序绑定
		this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		
		// At most 2 sounds play at once, on the music stream, so the volume keys set above also
		// govern them.
		soundPool = new SoundPool(2, android.media.AudioManager.STREAM_MUSIC, 100);// 初始化SoundPool
        soundid = soundPool.load(this, R.raw.complete, 1); // 加载音频资源
        if (soundid == 0)
        	Toast.makeText(ConvertingActivity.this, "load sound error", Toast.LENGTH_LONG).show();
		
		this.imageView1 = (ImageView)this.findViewById(R.id.convertingImageView1);
		this.imageView2 = (ImageView)this.findViewById(R.id.convertingImageView2);
		this.imageView3 = (ImageView)this.findViewById(R.id.convertingImageView3);
		this.imageView4 = (ImageView)this.findViewById(R.id.convertingImageView4);
		this.imagesLayout = (LinearLayout)this.findViewById(R.id.imagesLayout);
		this.verticalSeekBar = (VerticalSeekBar)this.findViewById(R.id.convertingSeekBar);
		this.textView = (TextView)this.findViewById(R.id.convertingTextView);		
		
		// Progress runs 0..120 with an offset of 20, so the bar starts at 0 % and spans -20 % to
		// 100 %; the first touch may lower the top.
		this.verticalSeekBar.setMax(120);
		this.verticalSeekBar.setProgress(20);
		this.seekPoint1 = this.getResources().getDrawable(R.drawable.seekbarpoint1);
		this.seekPoint2 = this.getResources().getDrawable(R.drawable.seekbarpoint2);
		// 滚动时的监听器
		this.verticalSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {			
				// Views have no size until layout, so the width is measured lazily, without
				// padding; it is skipped when the handler has already set viewW to iw.
				if (viewW < 1) {
					viewW = imageView1.getWidth() - imageView1.getPaddingLeft() - imageView1.getPaddingRight();
					viewH = imagesLayout.getHeight();
				}
				// True once the view's width/height is at least the pieces' width/total height,
				// e.g. a 400x800 view and 400x800 pieces give 0.5 >= 0.5, and then
				// setDragStop(true) is called.
				boolean isNaturalBounds = viewW / viewH >= iw / ih;
				if(isNaturalBounds)
					verticalSeekBar.setDragStop(true);				
			}
	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (viewW < 1) {
					viewW = imageView1.getWidth() - imageView1.getPaddingLeft() - imageView1.getPaddingRight();
					viewH = imagesLayout.getHeight();
				}
				boolean isNaturalBounds = viewW / viewH >= iw / ih;
				if(isNaturalBounds)
					verticalSeekBar.setDragStop(true);				
			}
	
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// 修改比例时改变文本
				progress -= 20;
				// Example: progress 70 becomes 50, which is shown as "50 %", and ratio becomes 10.
				float ratio = progress / 5F;
				textView.setText("" + progress + " %");
				
				if (bitmap4 == null) {
					// With two nodes only the middle piece grows: ratio 10 gives x1.1, so a 200 px
					// piece becomes 220 px; ih adds the unchanged top and bottom heights.
					int ih2 = (int)(bitmap2.getHeight() * (1.0 + ratio / 100F));
					ih = ih1 + ih2 + ih3;
					imageView2.setImageBitmap(Bitmap.createScaledBitmap(bitmap2, bitmap2.getWidth(), ih2, true));
				}
				else {
					// With three nodes the first middle piece gets half the stretch of the second:
					// ratio 10 gives x1.05 and x1.1.
					int ih2 = (int)(bitmap2.getHeight() * (1.0 + ratio / 200F));
					int ih3 = (int)(bitmap3.getHeight() * (1.0 + ratio / 100F));
					ih = ih1 + ih2 + ih3 + ConvertingActivity.this.ih4;
					imageView2.setImageBitmap(Bitmap.createScaledBitmap(bitmap2, bitmap2.getWidth(), ih2, true));
					imageView3.setImageBitmap(Bitmap.createScaledBitmap(bitmap3, bitmap3.getWidth(), ih3, true));
				}
				if (viewW < 1) {
					viewW = imageView1.getWidth() - imageView1.getPaddingLeft() - imageView1.getPaddingRight();
					viewH = imagesLayout.getHeight();
				}
				
				// Checked again after ih has changed, so the drag stops as soon as the stretched
				// pieces reach the view's proportions.
				boolean isNaturalBounds = viewW / viewH >= iw / ih;
				if(isNaturalBounds)
					verticalSeekBar.setDragStop(true);		
			}	
		});
		
		// 拖动条绑定的触摸监听器
		this.verticalSeekBar.setOnTouchListener(new OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            int action = event.getAction();
	            switch (action) {
	                case MotionEvent.ACTION_DOWN:
	                	// Runs only on the first press, when the layout is sure to be measured.
	                	if (!ConvertingActivity.this.isInited) {
	                		int allHeight = ConvertingActivity.this.imagesLayout.getHeight();
	                		int h1 = ConvertingActivity.this.imageView1.getHeight();
	                		int h2 = ConvertingActivity.this.imageView2.getHeight();
	                		int h3 = ConvertingActivity.this.imageView3.getHeight();
	                		int h4 = ConvertingActivity.this.imageView4.getHeight();
	                		// Free pixels left in the layout below the four views.
	                		int maxDY = allHeight - h1 - h2 - h3 - h4;
                			int maxVal;
	                		
	                		if (ConvertingActivity.this.bitmap4 == null) {  // 2 nodes
	                			// Inverts the preview formula: the stretch is h2*(p-20)/500, so
	                			// setting it to maxDY gives p = maxDY/h2*500+20. For example,
	                			// maxDY 20 and h2 200 give 70.
	                			float maxRatio = (float)maxDY / h2 * 5F;
	                			// 2个结点时的最大放大比例
		                		maxVal = (int)(maxRatio * 100 + 20);	                			
	                		}
	                		else {  // 3 nodes
	                			// Two pieces grow with divisors 200 and 100, so their combined
	                			// stretch is estimated with the average divisor of 150.
	                			float maxRatio = (float)maxDY / (h2 + h3) * 5F;
	                			// 3个结点时的最大放大比例
		                		maxVal = (int)(maxRatio * 150 + 20);
	                		}
	                		// Only ever lowers the top below 120; for example, a computed 270
	                		// leaves the range unchanged.
	                		if (maxVal < 120)
	                			ConvertingActivity.this.verticalSeekBar.setMaxValue(maxVal);
	                		ConvertingActivity.this.isInited = true;
	                	}
	                	ConvertingActivity.this.verticalSeekBar.setThumb(seekPoint2);
	                    break;
	                case MotionEvent.ACTION_UP:
	                	ConvertingActivity.this.verticalSeekBar.setThumb(seekPoint1);
	                    break;
	            }
	            // Returning false lets the seek bar still receive the event and do its own
	            // dragging.
	            return false;
	        }
	    });	
		
		// 返回按钮以及事件监听器
		Button btn = (Button)this.findViewById(R.id.convertingBackBtn);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// No result is set, so the caller gets the default RESULT_CANCELED.
				v.setBackgroundResource(R.drawable.backbtn2);
				ConvertingActivity.this.finish();
			}
			
		});
		btn.setOnTouchListener(new OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            int action = event.getAction();
	            switch (action) {
	                case MotionEvent.ACTION_DOWN:
	                	v.setBackgroundResource(R.drawable.backbtn2);
	                    break;
	                case MotionEvent.ACTION_UP:
	                	v.setBackgroundResource(R.drawable.backbtn1);
	                    break;
	            }
	            // false keeps the click listener firing after the background swap.
	            return false;
	        }
	    });	
		
		// 确认按钮以及事件监听器
		btn = (Button)this.findViewById(R.id.convertingOkBtn);
		btn.setOnClickListener(new OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				v.setBackgroundResource(R.drawable.submitbtn2);
				
				// Same progress-to-ratio formula as onProgressChanged, applied to the final bar
				// position.
				int progress = ConvertingActivity.this.verticalSeekBar.getProgress();
				progress -= 20;
				float ratio = progress / 5F;		
				textView.setText("" + progress + " %");
				Bitmap bitmap;
				if (bitmap4 == null) {  // 2 nodes
					int ih2 = (int)(bitmap2.getHeight() * (1.0 + ratio / 100F));
					ih = ih1 + ih2 + ih3;
					bitmap = Bitmap.createScaledBitmap(bitmap2, bitmap2.getWidth(), ih2, true);
					// Outer pieces are passed unchanged; only the middle one is replaced by its
					// scaled copy.
					Bitmap[] bitmaps = {bitmap1, bitmap, bitmap3};
					converter.setTmpImages(bitmaps);
				}
				else {  // 3 nodes
					int ih2 = (int)(bitmap2.getHeight() * (1.0 + ratio / 200F));
					int ih3 = (int)(bitmap3.getHeight() * (1.0 + ratio / 100F));
					ih = ih1 + ih2 + ih3 + ConvertingActivity.this.ih4;
					bitmap = Bitmap.createScaledBitmap(bitmap2, bitmap2.getWidth(), ih2, true);
					Bitmap bitmap_3 = Bitmap.createScaledBitmap(bitmap3, bitmap3.getWidth(), ih3, true);
					Bitmap[] bitmaps = {bitmap1, bitmap, bitmap_3, bitmap4};
					converter.setTmpImages(bitmaps);
				}
				// The joined preview pieces become the new shown image.
				Bitmap newBmp = converter.getConvertedBitmap();
				SelectConverterActivity.setShowedImage(newBmp);
				// The same cut is then repeated on the source image, using the node extras, which
				// are rows in the source, instead of the real_node rows of the shown image.
				converter.setImageSrc(SelectConverterActivity.getImageSrc());//用原图进行切割
				if (bitmap4 == null) //2个结点切割
					converter.setNodes(srcNode1, srcNode2);
				else //3个结点切割
					converter.setNodes(srcNode1, srcNode2, srcNode3);
				converter.cutTheImage();//切割
				Bitmap[] tmpImages = converter.getTmpImages();	
				//按同样比例放大或缩小切割后的图
				if (bitmap4 == null) { //2个结点切割
					bitmap = tmpImages[1];
					int ih2 = (int)(bitmap.getHeight() * (1.0 + ratio / 100F));
					tmpImages[1] = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), ih2, true);

				}
				else { //3个结点切割
					bitmap = tmpImages[1];
					Bitmap bitmap_3 = tmpImages[2];
					int ih2 = (int)(bitmap.getHeight() * (1.0 + ratio / 200F));
					int ih3 = (int)(bitmap_3.getHeight() * (1.0 + ratio / 100F));
					tmpImages[1] = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), ih2, true);
					tmpImages[2] = Bitmap.createScaledBitmap(bitmap_3, bitmap_3.getWidth(), ih3, true);			
				}				
				converter.setTmpImages(tmpImages);
				// The joined source pieces replace the stored source image.
				SelectConverterActivity.setImageSrc(converter.getConvertedBitmap());//保存转化后的图
				
				// 播放声音
	            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	            // Plays at the current fraction of the music stream's maximum, e.g. volume 6 of 15
	            // plays at 0.4.
	            float currentVolume = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
	            		/ (float) am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
				soundPool.play(soundid, currentVolume, currentVolume, 1, 0, 1f);
				
				
				// Result code 1 tells the caller that both images were replaced.
				ConvertingActivity.this.setResult(1);
				ConvertingActivity.this.finish();
			}
		});	
		btn.setOnTouchListener(new OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            int action = event.getAction();
	            switch (action) {
	                case MotionEvent.ACTION_DOWN:
	                	v.setBackgroundResource(R.drawable.submitbtn2);
	                    break;
	                case MotionEvent.ACTION_UP:
	                	v.setBackgroundResource(R.drawable.submitbtn1);
	                    break;
	            }
	            return false;
	        }
	    });	
		
		// The converter starts on the shown image, since the real_node extras are rows in that
		// image.
		this.converter = new ImageConverter();
		this.converter.setImageSrc(SelectConverterActivity.getShowedImage());
		Intent intent = this.getIntent();
		if (intent != null) {
			this.node1 = intent.getIntExtra("real_node1", -1);
			this.node2 = intent.getIntExtra("real_node2", -1);
			this.node3 = intent.getIntExtra("real_node3", -1);
			this.srcNode1 = intent.getIntExtra("node1", -1);
			this.srcNode2 = intent.getIntExtra("node2", -1);
			this.srcNode3 = intent.getIntExtra("node3", -1);
			// 是否传入了有效的结点
			boolean imageChanged = false;
			// Missing extras read as -1: a set node3 means four pieces, otherwise a set node2
			// means three; node1 is not checked.
			if (this.node3 >= 0) {
				this.converter.setNodes(this.node1, this.node2, this.node3);
				imageChanged = true;
			}
			else if (this.node2 >= 0) {
				this.converter.setNodes(this.node1, this.node2);		
				imageChanged = true;
			}
			// When no valid nodes are passed, nothing is cut and the bitmap fields stay null.
			if (imageChanged) {
				this.converter.cutTheImage();
				
				Bitmap[] bitmaps = this.converter.getTmpImages();
				this.bitmap1 = bitmaps[0];
				this.iw = this.bitmap1.getWidth();
				this.ih1 = this.bitmap1.getHeight();
				this.imageView1.setImageBitmap(this.bitmap1);
				
				this.bitmap2 = bitmaps[1];
				this.ih2 = this.bitmap2.getHeight();
				this.imageView2.setImageBitmap(this.bitmap2);
				
				this.bitmap3 = bitmaps[2];
				this.ih3 = this.bitmap3.getHeight();
				this.imageView3.setImageBitmap(this.bitmap3);
				// Only the three-node cut yields a fourth piece.
				if (bitmaps.length > 3) {
					this.bitmap4 = bitmaps[3];
					this.ih4 = this.bitmap4.getHeight();
					this.imageView4.setImageBitmap(this.bitmap4);	
				}
			}
		}
		// 等待控件完成布局后再发送消息
		Runnable waitForLayoutRunnable = new Runnable() {

			@Override
			public void run() {
				View view = ConvertingActivity.this.findViewById(R.id.convertingImageView1);
				// Sizes stay 0 until layout, so the check is polled every 5 ms before message 1 is
				// sent.
				if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
					ConvertingActivity.this.handler.postDelayed(this, 5);
					return;
				}
				Message msg = new Message();
				msg.what = 1;
				ConvertingActivity.this.handler.sendMessage(msg);
				// Drops any other pending post of this runnable, so message 1 is sent from here
				// once.
				ConvertingActivity.this.handler.removeCallbacks(this);
			}
		};
		handler.postDelayed(waitForLayoutRunnable, 5);
	}
	
	@Override
	protected void onResume() {
		// Before layout imageView1 is 0 wide, so this message changes nothing and the polling
		// runnable's message does the work.
		Message msg = new Message();
		msg.what = 1;
		this.handler.sendMessage(msg);
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Frees the pool's sounds; it is not used after this.
		soundPool.release();
		super.onDestroy();
	}
	
	/**
	 * iw is the pieces' width and ih the total height of the stacked scaled pieces; their ratio is
	 * compared with viewW/viewH.
	 */
	float iw = 0, ih = 0;
	// 控件size
	float viewW = 0, viewH = 0;
	// 各张图片的高度
	private int ih1 = 0, ih2 = 0, ih3 = 0, ih4 = 0;
	// 拖动过程中需要用到的bitmap
	private Bitmap bitmap1 = null, bitmap2 = null, bitmap3 = null, bitmap4 = null;
	/**
	 * Used in two orders: setImageSrc, setNodes, cutTheImage, getTmpImages to cut, and
	 * setTmpImages then getConvertedBitmap to join.
	 */
	private ImageConverter converter;
	
	/**
	 * Created at field initialisation, so it exists before onCreate posts to it.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
				case 1:
					// Pieces narrower than the view are centred unscaled, and viewW is preset to
					// the pieces' width so the drag limit measures against the image rather than
					// the view.
					if (ConvertingActivity.this.iw < ConvertingActivity.this.imageView1.getWidth()) {
						ConvertingActivity.this.imageView1.setScaleType(ScaleType.CENTER_INSIDE);
						ConvertingActivity.this.imageView2.setScaleType(ScaleType.CENTER_INSIDE);
						ConvertingActivity.this.imageView3.setScaleType(ScaleType.CENTER_INSIDE);
						ConvertingActivity.this.imageView4.setScaleType(ScaleType.CENTER_INSIDE);
						ConvertingActivity.this.viewW = iw;
						ConvertingActivity.this.viewH = ConvertingActivity.this.imagesLayout.getHeight();
					}
					break;
			}
			// Every message is reported as handled, including unknown what values.
			return true;
		}
	});	
}
