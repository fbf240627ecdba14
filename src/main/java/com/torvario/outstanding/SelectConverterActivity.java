/*
 * Lets the user place two or three dividing positions along a photo's height, then either passes
 * those positions to ConvertingActivity or saves the photo as a JPEG. The image comes either as
 * encoded bytes in the intent, decoded and turned upright here, or as a file path decoded on a
 * background AsyncTask. Afterwards a runnable polls every 5 ms until the image view has a size and
 * the source bitmap exists, then the handler fits the image to the view and sets up the select
 * bar. Handle positions flow from SelectBar's change listener into nodes, which MyImageView draws
 * and which submit converts to source-image rows. Saving picks a date-plus-counter file name
 * tracked in shared preferences and then opens EndAndShareActivity.
 */
package com.torvario.outstanding;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SelectConverterActivity extends Activity{		
	/**
	 * Full-size working bitmap that rotation, saving and node scaling all read; static, so it is
	 * shared by every instance and reachable through the public accessors.
	 */
	private static Bitmap imageSrc = null;
	/**
	 * Scaled copy of imageSrc that is actually displayed; its height is the select bar's limit
	 * height. It may be the same object as imageSrc when the source already fits the view.
	 */
	private static Bitmap showedImage = null;
	
    private Bitmap selectBitmap;
    private ImageButton twoLineButton, threeLineButton;
    private ImageButton rotateButton;
    private Bitmap twoLine1, twoLine2;
    private Bitmap threeLine1, threeLine2;
    private MyImageView myImageView;
    private SelectBar selectBar;	
    /**
     * Latest handle positions reported by the select bar, in select-bar pixels; null until the bar
     * first reports, which blocks submit and rotate.
     */
    private int[] nodes;
    
    /**
     * True only until the first extra shrink in setImageView, so that shrink is applied once per
     * activity instance.
     */
    private boolean isLoaded = true;
    /**
     * Width chosen for the displayed image on the first fit; zero means not fitted yet, and later
     * calls reuse it so rotations keep the same width.
     */
    private int showImageWidth = 0;
    
    public static Bitmap getShowedImage() {
		return SelectConverterActivity.showedImage;
	}

	public static void setShowedImage(Bitmap showedImage) {
		SelectConverterActivity.showedImage = showedImage;
	}
 
	public static Bitmap getImageSrc() {
		return SelectConverterActivity.imageSrc;
	}

	/**
	 * Recycles the previous source only when a different bitmap replaces it and the old one is
	 * still live, so passing the current bitmap again leaves it usable.
	 */
	public static void setImageSrc(Bitmap imageSrc) {
		if (imageSrc != SelectConverterActivity.imageSrc) {
			if (SelectConverterActivity.imageSrc != null) {
				if (!SelectConverterActivity.imageSrc.isRecycled()) {
					SelectConverterActivity.imageSrc.recycle();
					SelectConverterActivity.imageSrc = null;
		        }
			}
		}
        SelectConverterActivity.imageSrc = imageSrc;  
        System.gc();
	}
	
	
	/**
	 * Runs on the UI thread; what == 1 is sent by the layout-polling runnables once the view has a
	 * size and a source bitmap exists.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// First display always starts in three-handle mode, so the button that switches to two
			// handles is the one made visible.
			if (msg.what == 1) {
				setImageView();
				setSelectBarState(3);
				threeLineButton.setVisibility(View.GONE);
				twoLineButton.setVisibility(View.VISIBLE);
            }
			return true;
		}
	});
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   	
        setContentView(R.layout.converterlayout);
           
        isLoaded = true;
        // One handle bitmap is reused for every select-bar handle in both modes.
        selectBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.left);
       
        myImageView = (MyImageView)findViewById(R.id.imageView);
        selectBar = (SelectBar)findViewById(R.id.selectBar);
        
        threeLineButton = (ImageButton)findViewById(R.id.threeLineBtn);
		twoLineButton = (ImageButton)findViewById(R.id.twoLineBtn);
		Resources res = getResources();
		twoLine1 = BitmapFactory.decodeResource(res, R.drawable.twolinebtn1);
		twoLine2 = BitmapFactory.decodeResource(res, R.drawable.twolinebtn2);
		threeLine1 = BitmapFactory.decodeResource(res, R.drawable.threelinebtn1);
		threeLine2 = BitmapFactory.decodeResource(res, R.drawable.threelinebtn2);
		
		//backbuton
		Button backButton = (Button)findViewById(R.id.backBtn);
  	  	backButton.setOnClickListener(new View.OnClickListener()
  	  	{
  	  		public void onClick(View v)
  	  		{
  	  			v.setBackgroundResource(R.drawable.backbtn2);
  	  			goBack();
  	  		}
  	  	});
  	  	// Only swaps the pressed and released backgrounds; returning false lets the click listener
  	  	// still fire.
  	  	backButton.setOnTouchListener(new View.OnTouchListener(){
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
                return false;
 			}
 	    });
  	  	
  	    //change two line/three line
		twoLineButton.setOnClickListener(new ImageButton.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Switches to two handles and shows the button that switches back; the two buttons
				// are never visible together.
				setSelectBarState(2);
				threeLineButton.setVisibility(View.VISIBLE);
				twoLineButton.setVisibility(View.GONE);
			}
		});
		twoLineButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
 				int action = event.getAction(); 
                switch (action) { 
                case MotionEvent.ACTION_DOWN: 
                	twoLineButton.setImageBitmap(twoLine2);
                    break; 
                case MotionEvent.ACTION_UP:  
                	twoLineButton.setImageBitmap(twoLine1);
                	break; 
                }
                return false;
 			}
 	    });
		threeLineButton.setOnClickListener(new ImageButton.OnClickListener(){
			@Override
			public void onClick(View v) {
				setSelectBarState(3);
				threeLineButton.setVisibility(View.GONE);
				twoLineButton.setVisibility(View.VISIBLE);
			}
		});
		threeLineButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
 				int action = event.getAction(); 
                switch (action) { 
                case MotionEvent.ACTION_DOWN: 
                	threeLineButton.setImageBitmap(threeLine2);
                    break; 
                case MotionEvent.ACTION_UP:  
                	threeLineButton.setImageBitmap(threeLine1); 
                	break; 
                }
                return false;
 			}
 	    });
		
		//rotate the image
		rotateButton = (ImageButton)findViewById(R.id.rotateBtn);
		rotateButton.setOnClickListener(new ImageButton.OnClickListener(){
			@Override
			public void onClick(View v) {
				rotateImage();
			}
		});
		
		rotateButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
 				int action = event.getAction(); 
                switch (action) { 
                case MotionEvent.ACTION_DOWN: 
                	rotateButton.setImageResource(R.drawable.rotatebtn2);
                    break; 
                case MotionEvent.ACTION_UP:  
                	rotateButton.setImageResource(R.drawable.rotatebtn1); 
                	break; 
                }
                return false;
 			}
 	    });
		
		//Convert
		Button submitButton = (Button)findViewById(R.id.submitBtn);
		submitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Nothing is sent before the select bar has reported at least two positions.
				if (nodes==null)
					return;
				if (nodes.length<2)
					return;
				int h = SelectConverterActivity.imageSrc.getHeight();
				int lh = selectBar.getLimitHeight();
				// hh is the gap above the image when the limit height is centered in the bar, so
				// nodes[i]-hh is a row measured from the image's top edge.
				int hh = (selectBar.getHeight()-lh)/2;
				Intent intent = new Intent(SelectConverterActivity.this, ConvertingActivity.class);
				for (int i=0; i<nodes.length; i++){					
					intent.putExtra("real_node"+(i+1), nodes[i]-hh);
					// Example: bar height 800 and limit height 600 give hh 100; node 400 becomes
					// real_node 300, and with a 1200-row source, node 300*1200/600 = 600. Keys are
					// numbered from 1.
					intent.putExtra("node"+(i+1), (nodes[i]-hh)*h/lh);
				}
				// Request code 1 is matched in onActivityResult to restore the view when
				// ConvertingActivity returns.
				startActivityForResult(intent, 1);
			}
		});
		submitButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
 				int action = event.getAction(); 
                switch (action) { 
                case MotionEvent.ACTION_DOWN: 
                	v.setBackgroundResource(R.drawable.startconerterbtn2);
                    break; 
                case MotionEvent.ACTION_UP:  
                	v.setBackgroundResource(R.drawable.startconerterbtn1); 
                	break; 
                }
                return false;
 			}
 	    });
		
		//Nodes Change
		selectBar.setOnChangeListener(new OnChangeListener(){
			@Override
			public void onChanged(int... node) {
				// Keeps the array the bar passed and forwards the same positions to the image view
				// for drawing.
				SelectConverterActivity.this.nodes = node;
				myImageView.setNodes(node);
			}
		});
		//line's color cnange when onTouched
		selectBar.setPressedListener(new OnPressedListener(){
			@Override
			public void onPressed(int index) {
				myImageView.setPressedLine(index);
			}
		});
		
		// Stays true except on the file-path route, where the AsyncTask's completion starts the
		// layout polling instead.
		boolean needLoadImg = true;	
		Intent intent = getIntent();
		byte[] data = intent.getByteArrayExtra("image");
		int cameraIdx = intent.getIntExtra("cameraIdx", 0);
		
		if (data != null){
	        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
	        Configuration config = getResources().getConfiguration();
	        // In portrait, camera data is turned before display: camera index 0 is rotated 90
	        // degrees; any other index is mirrored vertically, then rotated 270 degrees.
	        if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
	        {
	        	Matrix matrix = new Matrix();
	        	matrix.reset();
	        	if (cameraIdx==0)
	        	    matrix.postRotate(90); //确定旋转幅度
	        	else{
	        		// Row-major 3x3 matrix whose -1 negates y, flipping the image top to bottom
	        		// before the rotation.
	        		float[] mirrorY = {
	        		            1,0, 0,
	        		            0,-1,0,
	        		            0,0,  1};
	        		matrix.setValues(mirrorY);
	        		matrix.postRotate(270);
	        	}
        	              
	        	// Filtered copy through the matrix; width and height swap with the quarter turn.
	        	Bitmap bMapRotate = Bitmap.createBitmap(b,0,0, b.getWidth(), b.getHeight(), matrix,true);
	        	Log.d("size", b.getWidth() + " * " + b.getHeight());
	        	b = bMapRotate;
	        }
	        myImageView.setImageBitmap(b); 
	        SelectConverterActivity.imageSrc = b;
		}else{
			// Paths of one character or fewer are ignored and no image is loaded from here.
			String filePath = intent.getCharSequenceExtra("imagepath").toString();
	        if (filePath.length()>1){
	        	// Both shared bitmaps are recycled before the background load replaces the source.
	        	if (SelectConverterActivity.imageSrc != null) {
	        		SelectConverterActivity.imageSrc.recycle();
	        		SelectConverterActivity.imageSrc = null;
	        	}
	        	if (SelectConverterActivity.showedImage != null) {
	        		SelectConverterActivity.showedImage.recycle();
	        		SelectConverterActivity.showedImage = null;
	        	}
	        	needLoadImg = false;
	        	(new loadImage()).execute(filePath);
	        }
		}
		
		//save
		Button saveButton = (Button) findViewById(R.id.saveBtn);
		saveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    // Nothing is saved while no image has been read.
			    if (SelectConverterActivity.imageSrc == null)
			    	return;
			    // Nothing happens when external storage is not writable, and no message is shown.
			    if (Environment.getExternalStorageDirectory().canWrite())
			    {
			    	String appName = getResources().getString(R.string.app_name);
			    	String folderpath = "";
			    	File dir=Environment.getExternalStorageDirectory();
			    	// Images go in a folder named after the app's name string at the root of
			    	// external storage, created when missing.
			    	folderpath=dir.getAbsolutePath()+"/"+appName;
		
			    	dir=new File(folderpath);   
			     
			    	if(!dir.exists() &&Environment.getExternalStorageDirectory().canWrite()){  
			    		dir.mkdir(); 
			    	}  
			    	if(dir.canWrite()){
						// The stored date and counter let each day's saves be numbered in order
						// across runs.
						SharedPreferences saveSettings = getSharedPreferences("photosave_time", MODE_PRIVATE);
						SharedPreferences.Editor saveSettingsEditor = saveSettings.edit();
				        
						String od = saveSettings.getString("date", "");
						int cnt = 1;
				        
						// File names are this day prefix followed by a counter and .jpg.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_");     
						Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
						String str = formatter.format(curDate);
				        
						// A new day restarts the counter at 1; the same day continues from the
						// last stored count plus one.
						if (!str.equals(od)) {
					        saveSettingsEditor.putString("date", str);
					        saveSettingsEditor.putInt("cnt", 1);
						}else{
							cnt = saveSettings.getInt("cnt", 1)+1;
						}
						
						String spath = folderpath+"/"+str+cnt+".jpg";
						File f1 = new File(spath);
						boolean nExist = f1.exists();
						// Steps the counter past files already on disk, so an existing image is
						// never overwritten by this naming.
						while (nExist){
							cnt++;
							spath = folderpath+"/"+str+cnt+".jpg";
							f1 = new File(spath);
							nExist = f1.exists();
						}

						if (saveBitmap(spath)){
							String s = getResources().getString(R.string.file_saved);
							Toast toast = Toast.makeText(SelectConverterActivity.this, s, Toast.LENGTH_SHORT);
					        toast.setGravity(Gravity.CENTER, 0, 0);
					        toast.show();
					        
					        // Asks the media scanner to index the new file so the gallery can find
					        // it; the callback only logs the result.
					        MediaScannerConnection.scanFile(SelectConverterActivity.this, new String[]{spath}, null, new MediaScannerConnection.OnScanCompletedListener() {
					            public void onScanCompleted(String path, Uri uri) {
						           Log.i("ExternalStorage", "Scanned " + path + ":");
						           Log.i("ExternalStorage", "-> uri=" + uri);
					            }
					        });
							saveSettingsEditor.putInt("cnt", cnt);
							Intent intent = new Intent(SelectConverterActivity.this, EndAndShareActivity.class);
							intent.putExtra("savePath", spath);
					    	// Request code 2 lets onActivityResult close this screen when
					    	// EndAndShareActivity returns result 1.
					    	startActivityForResult(intent, 2);
					    	
					        saveSettingsEditor.putInt("cnt", cnt);
					        // Editor changes, including a new date, are committed only after a
					        // successful write, so a failed save leaves the stored date and
					        // counter unchanged.
					        saveSettingsEditor.commit();
						}
					}
			    }
			}
		});
		saveButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction(); 
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                	v.setBackgroundResource(R.drawable.savebtn2);
                    break; 
                case MotionEvent.ACTION_UP:  
                	v.setBackgroundResource(R.drawable.savebtn1); 
                	break; 
                }
                return false;
 			}
 	    });
		
		if (needLoadImg) {
			// Reposts itself every 5 ms until the image view has a nonzero size and a source
			// bitmap exists, then asks the handler to display it once.
			Runnable waitForLayoutRunnable = new Runnable() {
				@Override
				public void run() {
					View v = findViewById(R.id.imageView);
					if(v!=null && v.getWidth()>0 && v.getHeight()>0 && SelectConverterActivity.imageSrc != null){
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
						// Removes any pending repost of this runnable after the display message
						// has been sent.
						handler.removeCallbacks(this);
					}
					else{
						handler.postDelayed(this, 5);
					}
				}		
			};
			handler.postDelayed(waitForLayoutRunnable, 5);
		}
	}
	
	@Override     
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {     
		// Request 1 result 1 redraws the image and restores the earlier handles; request 2 result
		// 1 closes this activity; everything else is only passed to the superclass.
		switch (requestCode) {     
			case 1:           // Returning from ConvertingActivity
				switch (resultCode) {     
					case 	1:
						setImageView();
						// The array reference is taken first so the earlier positions are what
						// gets passed back to the bar after its handles are reset.
						int[] tmpNodes = nodes;
						setSelectBarState(nodes.length);
						selectBar.setNodes(tmpNodes);

						super.onActivityResult(requestCode, resultCode, data);
						break;
					default:
						super.onActivityResult(requestCode, resultCode, data);
				}
				break;     
			case 2:           // Returning from EndAndShareActivity
				switch (resultCode) {     
					case	1:
						this.finish();
						super.onActivityResult(requestCode, resultCode, data);
						break;
					default:
						super.onActivityResult(requestCode, resultCode, data);
				}
				break;     
			default:     
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void goBack() {
		// Result code 2 reports a back press to the activity that started this one.
		setResult(2);
		this.finish();
	}
	
	/**
	 * Writes the source as a JPEG at quality 90, scaling it so neither side exceeds 1280; returns
	 * true only if the stream was written and closed without an exception.
	 */
	private boolean saveBitmap(String filepath) {
		boolean retBool = false;
		int w = SelectConverterActivity.imageSrc.getWidth();
		int h = SelectConverterActivity.imageSrc.getHeight();
		int nw, nh;
		Bitmap b = null;
		// Example: 2560x1920 becomes 1280x960 and 1920x2560 becomes 960x1280; a square over 1280
		// takes the else branch and becomes 1280x1280; images within 1280 are written unscaled.
		if (!(w > 1280 || h >1280)) {
			b = SelectConverterActivity.imageSrc;
		}else{
			if (w > h){
				nw = 1280;
				nh = nw*h/w;
			}else{
				nh = 1280;
				nw = nh*w/h;
			}

			b = Bitmap.createScaledBitmap(SelectConverterActivity.imageSrc, nw, nh, true);
		}
		
	    File f = new File(filepath);
	    // Deletes an existing file at the path before writing the new one.
	    if (f.exists()) {
	        f.delete();  
	    }
	    try {
	        FileOutputStream out = new FileOutputStream(f);
	        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
	        out.flush();
	        out.close();
	        retBool = true;
	    }
	    catch (FileNotFoundException e) {
	        e.printStackTrace();
	    }
	    catch (IOException e) {
	        e.printStackTrace();
	    }
	    return retBool;
	}
	
	/**
	 * Fits the source inside the image view keeping its aspect ratio, stores the result as
	 * showedImage and displays it; needs the view laid out, since its width and height drive the
	 * scaling.
	 */
	private void setImageView() {
		int w, h, iw, ih, nw, nh;
		iw = SelectConverterActivity.imageSrc.getWidth();
		ih = SelectConverterActivity.imageSrc.getHeight();
		w = myImageView.getWidth();
		h = myImageView.getHeight();
		// First fit: scale down by whichever side overshoots the view more; images that already
		// fit are shown as they are.
		if (showImageWidth ==0) {
			if (iw <= w && ih <= h){
				nw = iw;
				SelectConverterActivity.showedImage = SelectConverterActivity.imageSrc;
			}else{
				// Example: a 2000x1000 image in an 800x600 view gives ratios 2.5 and 1.67, so the
				// width limits it to 800x400; a 1000x2000 image gives 1.25 and 3.33, so the height
				// limits it to 300x600.
				if ((float)iw/w > (float)ih/h){
					if (iw > w)
						nw = w;
					else
						nw = iw;
					nh = (int)((float)nw*(float)ih/(float)iw);
				}else{
					if (ih > h)
						nh = h;
					else
						nh = ih;
					nw = (int)((float)nh*(float)iw/(float)ih);
				}
				SelectConverterActivity.showedImage = Bitmap.createScaledBitmap(SelectConverterActivity.imageSrc, nw, nh, true);
			}
			showImageWidth = nw;
			// Keeps the image no taller than five sixths of the view: the 300x600 case in a
			// 600-high view becomes 250x500 (500*300/600 = 250).
			if (SelectConverterActivity.showedImage.getHeight()*120/100>h) {
				int nh2 = h*100/120;
				int nw2 = nh2*nw/SelectConverterActivity.showedImage.getHeight();
				if (isLoaded) {
					SelectConverterActivity.showedImage = Bitmap.createScaledBitmap(SelectConverterActivity.showedImage, nw2, nh2, true);
					showImageWidth = nw2;
					isLoaded = false;
				}
			}
		}else{
			// Later calls keep the first width and derive height from the source's current aspect;
			// after a rotation of a 2000x1000 source, width 250 gives height 250*1000/2000 = 125.
			nw = showImageWidth;
			nh = nw*ih/iw;
			SelectConverterActivity.showedImage = Bitmap.createScaledBitmap(SelectConverterActivity.imageSrc, nw, nh, true);
		}
		
		myImageView.setImageBitmap(SelectConverterActivity.showedImage);	        
	}
	
	private void setSelectBarState(int cnt) {
		// The handles are limited to the height of the shown image; a count of 3 gives three
		// handles and any other count gives two. Before an image is shown there is nothing to set.
		if (SelectConverterActivity.showedImage == null)
			return;
		selectBar.setLimitHeight(SelectConverterActivity.showedImage.getHeight());
		if (cnt == 3)
			selectBar.setBtnBitmaps(selectBitmap, selectBitmap, selectBitmap);
		else
			selectBar.setBtnBitmaps(selectBitmap, selectBitmap);
	}

	/**
	 * Rotates the source 90 degrees and recycles the old bitmap; until the select bar has set the
	 * nodes, the image is not shown yet and nothing is rotated.
	 */
	private void rotateImage() {
		if (nodes == null)
			return;
		// Quarter turn clockwise; the new bitmap swaps width and height.
		Matrix matrix = new Matrix();
    	matrix.reset();
    	matrix.postRotate(90); //确定旋转幅度
    	      
    	Bitmap old = SelectConverterActivity.imageSrc;
    	// The replacement is created before the old bitmap is recycled, since the copy is made
    	// from it.
    	SelectConverterActivity.imageSrc = Bitmap.createBitmap(old, 0, 0, old.getWidth(), old.getHeight(), matrix,true);
    	old.recycle();
    	System.gc();
    	// Redisplays at the stored width and resets the bar's limit to the new height, keeping the
    	// current handle count.
    	setImageView();
		setSelectBarState(nodes.length);
	}
	
	/**
	 * Decodes the image file on a background thread and publishes it as the shared source; display
	 * happens afterwards on the UI thread in onPostExecute.
	 */
	public class loadImage extends AsyncTask<String, Integer, Boolean> {
		 @Override
		 protected Boolean doInBackground(String... pathArr) {
			 boolean ret = false;
			 if (pathArr.length > 0) {
				 
				 Bitmap b = BitmapFactory.decodeFile(pathArr[0]);
				 // An unreadable file or one that is no image gives no bitmap, and nothing is shown.
				 if (b == null)
					 return ret;
				 
				 int w, h;
				 w = b.getWidth();
				 h = b.getHeight();
				 
				 // Large images are decoded again at half resolution
				 if (w > 2500 || h >2500) {
					 BitmapFactory.Options options = new BitmapFactory.Options();
					 // A sample size of 2 halves each side, so 4000x3000 is decoded as 2000x1500.
					 options.inSampleSize = 2;
					 b = BitmapFactory.decodeFile(pathArr[0], options);
				 }
				 
				 // Assigned directly rather than through setImageSrc; onCreate has already
				 // recycled the previous bitmaps on this route.
				 SelectConverterActivity.imageSrc = b;
				 
				 ret = true;
			 }
			 return ret;
		 }
		 
		 @Override
		protected void onPostExecute(Boolean ret) {
	    	 if (ret) {
	    		 // Runs on the UI thread; on success it starts the same layout polling used for
	    		 // the intent-bytes route, and on failure nothing is shown.
	    		 Runnable waitForLayoutRunnable = new Runnable() {
						@Override
						public void run() {
							View v = findViewById(R.id.imageView);
							if(v!=null && v.getWidth()>0 && v.getHeight()>0 && SelectConverterActivity.imageSrc != null){
								Message message = new Message();
								message.what = 1;
								handler.sendMessage(message);
								handler.removeCallbacks(this);
							}
							else{
								handler.postDelayed(this, 5);
							}
						}		
					};
					handler.postDelayed(waitForLayoutRunnable, 5);
	    	 }
			super.onPostExecute(ret);
		}
	 }

}
