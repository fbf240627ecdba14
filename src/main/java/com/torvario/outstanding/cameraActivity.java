/*
 * Shows a live camera preview with tap-to-focus, a vertical zoom bar, switching between camera 0
 * and camera 1, still capture, a review screen and submit. SurfaceCallBack opens the camera when
 * the surface appears and releases it when the surface goes away. cameraOrViewChanged sets the
 * picture size, zoom range and orientation, then starts the preview with PostPreviewCallback
 * attached. One preview frame is decoded by decodeToBitMap, turned upright, scanned for faces, and
 * the first face's midpoint goes to FaceRectView. A capture flows from takePicture to PicCallBack
 * to GetImageTask, which fills photoBitmap and shows the review layout. Two shared flags,
 * isHasBtnPressed and isShowedImageView, decide which buttons respond.
 */
package com.torvario.outstanding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.FaceDetector;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.List;

@SuppressLint("NewApi")
public class cameraActivity extends Activity {
	private SurfaceView surfaceView;
	private RelativeLayout submitLayout;
	private SurfaceCallBack surfaceCallBack;
	private PostPreviewCallback mPreviewCallback;
	/**
	 * Holds the open camera, or null when no surface exists or opening failed; surfaceDestroyed
	 * and changCamera release it and set it back to null.
	 */
	private Camera camera = null;
	/**
	 * Written by GetImageTask on a background thread, then read on the UI thread by onPostExecute
	 * and by the submit button.
	 */
	private Bitmap photoBitmap;
	private Button captureBtn,chgcmrBtn,cancelButton,submitButton;
	private ImageView mImageView;
	private Drawable seekPoint1,seekPoint2;
	/**
	 * Busy flag, set when a capture or camera switch starts and cleared by
	 * GetImageTask.onPostExecute or changCamera; capture, switch, back, cancel and submit clicks
	 * are ignored while it is true.
	 */
	private Boolean isHasBtnPressed = false;
	/**
	 * True while the captured photo is on screen; capture, switch and back clicks are ignored
	 * then.
	 */
	private Boolean isShowedImageView= false;
	/**
	 * Index passed to Camera.open, toggled between 0 and 1 by changCamera; index 0 frames are
	 * rotated 90°, the other camera's frames are mirrored and then rotated 270°.
	 */
	private int cameraIdx=0;
	/**
	 * Preview height in view pixels, set by setViewSize.
	 */
	private int displayheight;
	private VerticalSeekBar zoomSeekBar;
	private FaceRectView faceRectView;
	private FaceDetector mFaceDetect;
	private FaceDetector.Face [] mFace; 
	/**
	 * Most faces FaceDetector is asked to find per frame; only the first result is drawn.
	 */
	private int numberOfFace = 2;
	private SoundPool soundPool;
	private int soundid;
	/**
	 * Face count from the last findFaces call; stays at its default 0 until a portrait frame has
	 * been scanned.
	 */
	private int numberOfFaceDetected;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cameralayout);
        // Volume keys then adjust the music stream, which is the stream the shutter sound plays
        // on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);	
        
        // Up to two simultaneous streams on the music stream; SoundPool.load is asynchronous, so
        // the id is usable only once loading has finished.
        soundPool = new SoundPool(2 , AudioManager.STREAM_MUSIC , 100);
        soundid = soundPool.load(this, R.raw.camera, 1);
        
        mPreviewCallback = new PostPreviewCallback();
        
        faceRectView = (FaceRectView)findViewById(R.id.faceRectView);
        
        surfaceView = (SurfaceView)findViewById(R.id.cameraview);
        SurfaceHolder holder = surfaceView.getHolder();
        surfaceCallBack = new SurfaceCallBack();
        holder.addCallback(surfaceCallBack);
        // Push-buffer surfaces are what older Android versions require for a camera preview.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        // A single-finger touch on the overlay records the point and starts autofocus; multi-touch
        // is ignored, and returning true consumes every event.
        faceRectView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
			public boolean onTouch(View v, MotionEvent event) {
		         int cnt = event.getPointerCount();

		         if(cnt == 1)
		         {
		        	 float x = event.getX();
		             float y = event.getY();
		             faceRectView.setPressedPointF(new PointF(x,y));
		             if (camera != null)
		             {
		            	 camera.autoFocus( new Camera.AutoFocusCallback() 
		            	 {
		        			@Override
		        			public void onAutoFocus(boolean success, Camera camera) {
		        				// The marker is flagged as focused whether or not focusing
		        				// succeeded.
		        				faceRectView.setAutoFacusOk(true);
		        			}
		        		});
		             }
		         }
				return true;
	        }
        });
        
        seekPoint1 = getResources().getDrawable(R.drawable.seekbarpoint1);
        seekPoint2 = getResources().getDrawable(R.drawable.seekbarpoint2);
        zoomSeekBar = (VerticalSeekBar)findViewById(R.id.zoomSeekBar);
        zoomSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress is used directly as the zoom index; cameraOrViewChanged sets the bar's
				// maximum to getMaxZoom, so progress stays between 0 and that value.
				Camera.Parameters parameters = camera.getParameters();
		        parameters.setZoom(progress);
		        camera.setParameters(parameters);
			}
        	
        });
        // Swaps the thumb image, seekPoint2 while the finger is down and seekPoint1 after release;
        // returning false lets the seek bar still handle the drag.
        zoomSeekBar.setOnTouchListener( new View.OnTouchListener() {

	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	                final int action = event.getAction();
	                switch (action) {
	                    case MotionEvent.ACTION_DOWN: {
	                    	zoomSeekBar.setThumb(seekPoint2);
	                        break;
	                    }

	                    case MotionEvent.ACTION_UP:
	                    	zoomSeekBar.setThumb(seekPoint1);
	                        break;
	                }
	                return false;
	        	}
	        });
        
        captureBtn = (Button)findViewById(R.id.cameraBtn); 
        captureBtn.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) 
        	{
        		// Setting the busy flag before takePicture stops a second tap from starting
        		// another capture before GetImageTask finishes.
        		if (!isHasBtnPressed && !isShowedImageView)
        		{
        			isHasBtnPressed = true;
        			captureBtn.setBackgroundResource(R.drawable.camerapicbtn2);
        			AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        			float streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Plays the shutter sound once, with no loop and at normal rate.
                    soundPool.play(soundid, streamVolume, streamVolume, 1, 0, 1f);
                    takePicture();
        		}
        	} 
        });
        captureBtn.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	// While not reviewing, a down event shows the pressed image, and any event outside
	        	// the button's visible rect restores the normal image, so sliding off drops the
	        	// pressed look; returning false keeps onClick working.
	        	if (!isShowedImageView)
	        	{
	                final int action = event.getAction();
	                switch (action) {
	                    case MotionEvent.ACTION_DOWN: {
	                    	captureBtn.setBackgroundResource(R.drawable.camerapicbtn2);
	                        break;
	                    }
	                }
	                Rect r = new Rect();
	                v.getLocalVisibleRect(r);
	                if (!r.contains((int) event.getX(), (int) event.getY()))
	                	captureBtn.setBackgroundResource(R.drawable.camerapicbtn1);
	        	}
	         return false;
	        }
	        });
        
        chgcmrBtn = (Button)findViewById(R.id.changeCameraBtn);
        chgcmrBtn.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) 
        	{
        		if (!isHasBtnPressed && !isShowedImageView)
        		{
            		// changCamera clears this flag again when it finishes.
            		isHasBtnPressed = true;
    				changCamera();
        		}

        	} 
        });    
        chgcmrBtn.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	           
	                final int action = event.getAction();
	                switch (action) {
	                    case MotionEvent.ACTION_DOWN: {
	                    	v.setBackgroundResource(R.drawable.camerachangebtn2);
	                        break;
	                    }

	                    case MotionEvent.ACTION_UP:
	                    	v.setBackgroundResource(R.drawable.camerachangebtn1);
	                        break;
	                }
	                return false;
	        }
	        });              
        
        Button backButton = (Button)findViewById(R.id.cameraBackBtn); 
        backButton.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) 
        	{  		
        		// Back closes the activity only when no action is running and no photo is being
        		// reviewed.
        		if (!isHasBtnPressed &&  !isShowedImageView)
        		{
	        		v.setBackgroundResource(R.drawable.closebtn2);
	        		finish(); 
        		}
        	} 
        });    
        backButton.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	           
	                final int action = event.getAction();
	                switch (action) {
	                    case MotionEvent.ACTION_DOWN: {
	                    	v.setBackgroundResource(R.drawable.closebtn2);
	                        break;
	                    }

	                    case MotionEvent.ACTION_UP:
	                    	v.setBackgroundResource(R.drawable.closebtn1);
	                        break;
	                }
	                return false;
	        }
	        });     
        
        submitLayout = (RelativeLayout)findViewById(R.id.cameraSubmitLayout);
        mImageView = (ImageView)findViewById(R.id.cameraImageView);
        cancelButton = (Button)findViewById(R.id.cameraCancelBtn);
        submitButton = (Button)findViewById(R.id.cameraSubmitBtn);
        cancelButton.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) 
        	{   
        		// Discards the photo: restarts the frozen preview and swaps the review layout for
        		// the zoom bar. No preview callback is installed here, so face scanning does not
        		// run again.
        		if (!isHasBtnPressed)
        		{
	        		cancelButton.setBackgroundResource(R.drawable.closebtn2);
	        		captureBtn.setBackgroundResource(R.drawable.camerapicbtn1);
					camera.startPreview();
					isShowedImageView = false;
					zoomSeekBar.setVisibility(View.VISIBLE);
					submitLayout.setVisibility(View.INVISIBLE); 
        		}
        	} 
        });    
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	           
	                final int action = event.getAction();
	                switch (action) {
	                    case MotionEvent.ACTION_DOWN: {
	                    	v.setBackgroundResource(R.drawable.closebtn2);
	                        break;
	                    }

	                    case MotionEvent.ACTION_UP:
	                    	v.setBackgroundResource(R.drawable.closebtn1);
	                        break;
	                }
	                return false;
	        	}
	        });    
        
        submitButton.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) 
        	{   
        		if (!isHasBtnPressed)
        		{
	        		submitButton.setBackgroundResource(R.drawable.submitbtn2);
	        		// The bitmap is handed over through a static setter, and the caller sees
	        		// result code 1 with no Intent data.
	        		SelectConverterActivity.setImageSrc(photoBitmap);
	        		setResult(1);
	        		finish(); 
        		}
        	} 
        });    
        submitButton.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	           
	                final int action = event.getAction();
	                switch (action) {
	                    case MotionEvent.ACTION_DOWN: {
	                    	v.setBackgroundResource(R.drawable.submitbtn2);
	                        break;
	                    }

	                    case MotionEvent.ACTION_UP:
	                    	v.setBackgroundResource(R.drawable.submitbtn1);
	                        break;
	                }
	                return false;
	        	}
	        });    
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	Log.d("activity","is resulted");
    	super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Keeps the surface's width and sets its height to the preview's aspect with width and height
     * swapped, because the display is turned 90°. Example: surface 720×1280 and preview 640×480
     * give ih = 720·640/480 = 960, so the view is laid out 160 px in from both top and bottom and
     * displayheight becomes 960.
     */
    private void setViewSize(Camera.Size s)
    {
    	int w = surfaceView.getWidth();
        int h = surfaceView.getHeight();
        int iw = w;
        int ih = w * s.width / s.height;
        surfaceView.layout(0, surfaceView.getTop() + (h-ih)/2, iw, surfaceView.getBottom() - (h - ih)/2);
        displayheight = ih;
    }
    private void takePicture()
    {
    	// Only the JPEG callback is given; the shutter and raw callbacks are null.
    	camera.takePicture(null, null, new PicCallBack());
    }
    /**
     * With more than one camera, toggles cameraIdx, releases the current camera, opens the other
     * one and reconfigures it through cameraOrViewChanged. With a single camera, only the zoom
     * reset and busy-flag clear below run.
     */
    private void changCamera()
	{
		if (camera != null)
		{
			int cnt = Camera.getNumberOfCameras();
			if (cnt > 1)
			{
				if (cameraIdx == 0)
					cameraIdx = 1;
				else
					cameraIdx = 0; 
				// The preview callback is detached before stopping and releasing, so no frame is
				// delivered for a released camera.
				camera.setPreviewCallback(null);
				camera.stopPreview();
		        // The old camera is released before the next open, because Camera.open fails while
		        // the device is still held.
		        camera.release();
		        camera = null;
	            SurfaceHolder holder = surfaceView.getHolder();

	            camera = Camera.open(cameraIdx);
	            try 
	            {
	                camera.setPreviewDisplay(holder);
	            } 
	            catch (IOException e) 
	            {
	                e.printStackTrace();
	                camera.release();
	                camera = null;
	            }
	            cameraOrViewChanged();
			}
			// Moving the bar to 0 fires onProgressChanged, which sets the newly opened camera's
			// zoom to 0 to match the bar.
			zoomSeekBar.setProgress(0);
    		isHasBtnPressed = false;
		}
    }
	/**
	 * Returns at once without a camera. Otherwise it takes the first supported picture size with
	 * both sides in 600..1500 and a long-to-short ratio under 1.6: 1280×960 (1.33) is chosen,
	 * 1280×720 (1.78) is skipped. If no size qualifies, the camera's current picture size stays.
	 */
	private void cameraOrViewChanged()
	{
		if (camera == null) 
			return;
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> sz = parameters.getSupportedPictureSizes();
		int h,w;
		float s;
		for (Camera.Size size : sz) {
			h = size.height;
			w = size.width;
			if (h>=600 && h<=1500 && w <=1500 && w>=600)
			{
				if (w > h)
					s = (float)w / (float)h;
				else
					s = (float)h / (float)w;
				if (s<1.6) {
					parameters.setPictureSize(size.width, size.height);
					break;
				}
			}

		}
	    // The zoom bar's range follows the current camera's maximum zoom index.
	    zoomSeekBar.setMax(parameters.getMaxZoom());

        parameters.setPictureFormat(ImageFormat.JPEG);
		Camera.Size previewSize = parameters.getPreviewSize();

        // Uses the camera's existing preview size, since this method never changes it.
        setViewSize(previewSize);

		// The preview is shown rotated 90° for portrait for both cameras.
		camera.setDisplayOrientation(90);
		camera.setParameters(parameters);
		// Each setup hands the face marker's callback on; it is taken off again after one frame.
		camera.setPreviewCallback(mPreviewCallback);

        // Runs on every surfaceChanged and after each camera switch, and each run attaches the
        // preview callback again.
        camera.startPreview();
	}
	@Override
    protected void onResume() {
            super.onResume();
    }
    @Override
    protected void onPause() {
            super.onPause();
    }
    /**
     * Uses only the first detected face, and sets its midpoint on the overlay only when its
     * confidence exceeds 0.4; with no faces the marker is cleared with null.
     */
    private void DrawRectOnFace()
    {
    	if (numberOfFaceDetected>0)
    	{
	    	float ratio;
	    	Camera.Size size = camera.getParameters().getPreviewSize();
	    	ratio = (float)surfaceView.getWidth() / (size.width * 2);
	    	
	    	PointF f = new PointF();
	    	mFace[0].getMidPoint(f);
	    	if (f != null && mFace[0].confidence()>0.4)
	    	{
	    		PointF p = new PointF(f.x*ratio, f.y*ratio);
	    		p.offset(0, (surfaceView.getHeight() - displayheight)/2);
	    		faceRectView.setMidPoint(f);
	    	}	
    	}
    	else
    		faceRectView.setMidPoint(null);
    }
    /**
     * Allocates a fresh result array and detector sized to this bitmap on every call. FaceDetector
     * needs an RGB_565 bitmap, which the caller supplies, and stores its count in
     * numberOfFaceDetected.
     */
    private void FindFacesInBitmap(Bitmap myBitmap)
    {

        int imageWidth = myBitmap.getWidth();
        int imageHeight = myBitmap.getHeight();
        android.util.Log.i("FaceScan", "imageWidth="+imageWidth+",  imageHeight="+imageHeight);
        mFace = new FaceDetector.Face[numberOfFace];
        
        mFaceDetect = new FaceDetector(imageWidth, imageHeight,numberOfFace);
        numberOfFaceDetected = mFaceDetect.findFaces(myBitmap, mFace);
        if (numberOfFaceDetected >0)
        {
        	Log.d("FaceScan", "numberOfFaceDetected="+numberOfFaceDetected);
        }
    }
    /**
     * Returns a new bitmap rotated 90° clockwise with filtering, with width and height swapped.
     */
    private Bitmap rotateMyBitmap(Bitmap bitmap) 
    {
    	int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(90);

        Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,matrix, true);
        
        return rotateBitmap;
    }
    /**
     * Returns the bitmap it was given unchanged.
     */
    private Bitmap scaleMyBitmap(Bitmap bitmap) 
    {
        return bitmap;
    }
    /**
     * Turns one raw preview frame into a Bitmap by compressing it to JPEG at quality 80 and
     * decoding that, since YuvImage offers no direct Bitmap output. In portrait it rotates or
     * mirrors the image like GetImageTask, scales it to the view's size and scans it for faces.
     * DrawRectOnFace then runs in every orientation, using the last face count. Any exception is
     * logged and ignored.
     */
    private void decodeToBitMap(byte[] data, android.hardware.Camera _camera) {
    	Camera mCameraDevice = camera;
    	final int orientation = getRequestedOrientation();

        // Stop receiving further preview frames.
        mCameraDevice.setPreviewCallback(null);
        Camera.Size size = mCameraDevice.getParameters().getPreviewSize();
        try {
            // The frame is read as NV21, the camera's default preview format, which this class
            // never changes.
            android.graphics.YuvImage image = new android.graphics.YuvImage(data,
                     ImageFormat.NV21, size.width, size.height, null);

            if (image != null) { 
                java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();                
                image.compressToJpeg(new android.graphics.Rect(0, 0, size.width, size.height), 80, stream);

                Bitmap myBitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
                stream.close();

                Bitmap bMapRotate = myBitmap;
                Configuration c= getResources().getConfiguration();	
                
    	    	if( c.orientation== Configuration.ORIENTATION_PORTRAIT)
    	    	{
		    		Matrix matrix = new Matrix();
		    		matrix.reset();
		    		if (cameraIdx == 0)
		    		{	        		
			        	matrix.postRotate(90);
		    		}
		    		else
		    		{
		    			// Negates y, flipping the image top to bottom, before the 270° rotation is
		    			// applied.
		    			float mirrorY[] = {
			                    1, 0, 0,
			                    0, -1, 0,
			                    0, 0, 1};

		    			matrix.setValues(mirrorY);
		    			matrix.postRotate(270);
		    		}
	            	bMapRotate = Bitmap.createBitmap(bMapRotate, 0, 0, bMapRotate.getWidth(), bMapRotate.getHeight(), matrix, true);

		        	// Scaling to the surface view's width and height puts detected face
		        	// coordinates in the view's pixel space.
		        	Bitmap bMapScaled = Bitmap.createScaledBitmap(bMapRotate, surfaceView.getWidth(),surfaceView.getHeight(), true);
		        	// A mutable RGB_565 copy is passed because that is the only format
		        	// FaceDetector accepts.
		        	FindFacesInBitmap(bMapScaled.copy(Bitmap.Config.RGB_565, true));
    	        }
                DrawRectOnFace();

                // Frees the pixels of the first decoded bitmap; in landscape this is also
                // bMapRotate, which is not used after this point.
                if (myBitmap != null)
                	myBitmap.recycle();
            }

        } catch (Exception ex) {
            Log.e("Sys", "Error:" + ex.getMessage());
        }  
    }

    /**
     * Forwards each delivered frame to decodeToBitMap. Camera callbacks arrive on the looper of
     * the thread that called open, which here is the UI thread.
     */
    private final class  PostPreviewCallback implements android.hardware.Camera.PreviewCallback 
	{
		@Override
		public void onPreviewFrame(byte[] data, android.hardware.Camera camera)
		{
			decodeToBitMap(data, camera);
		}        
	};
	/**
	 * Decodes the captured JPEG off the UI thread and applies the same portrait rotation or
	 * mirroring as the preview path, storing the result in photoBitmap. onPostExecute then runs on
	 * the UI thread, shows the photo and clears the busy flag.
	 */
	public class GetImageTask extends AsyncTask<byte[], Integer, Boolean>
	{
		@Override
        protected Boolean doInBackground(byte[]... params) 
		{
			byte[] data = params[0];
			
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
   		 	Configuration c= getResources().getConfiguration();	
    	    if( c.orientation== Configuration.ORIENTATION_PORTRAIT)
    	    {
        		Matrix matrix = new Matrix();
        		matrix.reset();
	    		if (cameraIdx == 0)
	    		{	        		
	    			matrix.postRotate(90);
	    		}
	    		else
	    		{
	    			float mirrorY[] = {
			                    1, 0, 0,
			                    0, -1, 0,
			                    0, 0, 1};

	    			matrix.setValues(mirrorY);
	    			matrix.postRotate(270);
	    		}
		        Bitmap bMapRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		        Log.d("size",""+bitmap.getWidth()+" * "+bitmap.getHeight());
		        bitmap = bMapRotate;
    	    }
    	    // In landscape the decoded bitmap is kept without rotating it.
    	    photoBitmap = bitmap;
			return true;	
		}
		
		@Override
        protected void onPostExecute(Boolean result) 
		{
			mImageView.setImageBitmap(photoBitmap);
			cancelButton.setBackgroundResource(R.drawable.closebtn1);
			submitLayout.setVisibility(View.VISIBLE);
			zoomSeekBar.setVisibility(View.INVISIBLE);
			// Entering review mode and clearing the busy flag together lets only cancel and submit
			// respond.
			isShowedImageView = true;
			isHasBtnPressed = false;
		}
	}
	public class PicCallBack implements Camera.PictureCallback
	{

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		   	// Freezes the preview, and the JPEG bytes go to a background task for decoding.
		   	camera.stopPreview();
		   	new GetImageTask().execute(data);
		}		
	}
	 /**
	  * Ties the camera's lifetime to the preview surface: created opens it, changed configures it
	  * and starts the preview, destroyed releases it. onPause does nothing itself, so the camera
	  * is released here when the surface is torn down.
	  */
	 public class SurfaceCallBack implements SurfaceHolder.Callback
	 {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d("surface","destroyed called");

			if(camera != null)
			{
		        camera.setPreviewCallback(null);
				camera.stopPreview();
		        camera.release();
		        camera = null;
			}
				
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d("surface","created called");
			// Opens the camera only if none is held, so a repeated create does not open the device
			// twice.
			if(camera == null)
			{
				camera = android.hardware.Camera.open(cameraIdx);
		        try 
		        {
		            // If attaching the surface fails, the camera is released and the field stays
		            // null, so cameraOrViewChanged will return without doing anything.
		            camera.setPreviewDisplay(holder);
		        } 
		        catch (IOException e) 
		        {
		            e.printStackTrace();
		            camera.release();
		            camera = null;
		        }
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.d("surface","Changed called");
			// Each size or format change reconfigures the camera and restarts the preview, which
			// also re-enables face scanning for one frame.
			cameraOrViewChanged();
			
		}
		 
	 }

	    
}
