/*
 * Shows the converted picture and offers three ways onward: share through a one-key share dialog,
 * upload the saved file to a server, or leave with a result. The flag isWaiting is the shared
 * gate: while it is set, the share and next buttons and the back key do nothing. It is switched
 * only by the handler, where message 1 shows the waiting overlay and message 0 hides it. Sharing
 * to any platform other than email shows the overlay, and every finish, error or cancel hides it
 * again. onStart also hides it, so returning from another app clears a wait left open.
 */
package com.torvario.outstanding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

@SuppressLint("ShowToast")
public class EndAndShareActivity extends Activity {

	/**
	 * Path of the temporary JPEG written for QZone; it stays empty until such a share has written
	 * one.
	 */
	private String tmpImagePath="";
	/**
	 * Set by handler message 1 and cleared by message 0, and read by the share and next buttons
	 * and the back key.
	 */
	private boolean isWaiting = false;
	private OnekeyShare ioks = null;
	private String imgPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.endconverter_layout);
		// May be null; then the share dialog gets no image path and uploadImage has no file to
		// read.
		imgPath = getIntent().getStringExtra("savePath");

		Button shareButton;
		shareButton = (Button) this.findViewById(R.id.endLayoutShareBtn);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(!isWaiting)
				{
					// Deletes the share library's saved preferences file and logs out any valid
					// Wechat account, so each share starts without a stored login.
					File file = new File("/data/data/" + getPackageName() + "/shared_prefs/share_sdk_0.xml");
					if (file.exists())
						file.delete();
					ShareSDK.initSDK(EndAndShareActivity.this);
					Platform plat = ShareSDK.getPlatform(EndAndShareActivity.this, Wechat.NAME);
					if (plat.isValid()) {
						plat.removeAccount();
					}
					OnekeyShare oks = new OnekeyShare();
					ioks = oks;
					//设置监听器
					oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
						public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
							// The message is handled at once on the calling thread, because
							// dispatchMessage does not queue it.
							if(platform.getName() != Email.NAME)
							{
								Message message = new Message();
								message.what = 1;
								handler.dispatchMessage(message);
							}
							if(platform.getName() == QZone.NAME)
							{
								// getSaveFolder always returns a path ending in "/", so appending
								// the file name gives a full file path.
								String pathString = getSaveFolder();
								pathString+="tmp.jpg";
								File file = new File(pathString);
								if(file.exists()) 
									file.delete();
								Bitmap b = SelectConverterActivity.getShowedImage();	
								// Halves both sides once when either side is over 800, so 1200x900
								// becomes 600x450, while 2000x400 becomes 1000x200 and stays over
								// 800.
								if((b.getWidth() > 800) || (b.getHeight() > 800))
								{
									Matrix matrix = new Matrix();
									matrix.reset();
									matrix.postScale(0.5f, 0.5f);
									b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
								}						
								FileOutputStream out;
								try {
									out = new FileOutputStream(file);
									b.compress(Bitmap.CompressFormat.JPEG, 90, out);
									// The path is recorded before the stream is closed, so
									// onActivityResult can delete the file later even if closing
									// fails.
									tmpImagePath = pathString;
									paramsToShare.setImagePath(pathString);
									out.flush();
									out.close();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					});
					// Each outcome sends message 0 except for email, which never showed the
					// overlay, so a non-email share always ends its wait here.
					oks.setCallback(new PlatformActionListener() {
						public void onError(Platform platform, int i, Throwable throwable) {
							Log.d("share test", platform.getName() + "分享error: " + throwable.getMessage());
							if(platform.getName() != Email.NAME)
							{
								Message message = new Message();
								message.what = 0;
								handler.sendMessage(message);
							}
						}

						public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
							Log.d("share test", platform.getName() + "分享成功");
							if(platform.getName() != Email.NAME)
							{
								Message message = new Message();
								message.what = 0;
								handler.sendMessage(message);
							}
						}

						public void onCancel(Platform platform, int i) {
							Log.d("share test", platform.getName() + "分享取消");
							if(platform.getName() != Email.NAME)
							{
								Message message = new Message();
								message.what = 0;
								handler.sendMessage(message);
							}
						}
					});
					//关闭sso授权
					oks.disableSSOWhenAuthorize(); 
					oks.setTitle(getString(R.string.share));
					oks.setTitleUrl("http://www.appsite.example/share/");
					oks.setText(getResources().getString(R.string.share_text));
					oks.setNotification(R.drawable.ouricon, getResources().getString(R.string.app_name));
					if(imgPath != null)
						oks.setImagePath(imgPath);
					// 启动分享GUI
					oks.show(EndAndShareActivity.this);
				}
			}
		});
		shareButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (action)
				{
				case MotionEvent.ACTION_UP:
					view.setBackgroundResource(R.drawable.sharebtn1);
					break;
				case MotionEvent.ACTION_DOWN:
					view.setBackgroundResource(R.drawable.sharebtn2);
					break;
				default:
					break;
				}
				// Returning false lets the click listener still run after the pressed and released
				// backgrounds are swapped.
				return false;
			}
		});
		
		Button doNext = (Button) this.findViewById(R.id.endLayoutDoNextBtn);
		doNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!isWaiting)
				{
					view.setBackgroundResource(R.drawable.endandbackbtn2);
					// Result code 1 goes to the caller; the back button finishes without
					// setResult, so the caller gets the default cancelled result instead.
					setResult(1);
					finish();
				}
			}
		});
		doNext.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (action)
				{
				case MotionEvent.ACTION_UP:
					view.setBackgroundResource(R.drawable.endandbackbtn1);
					break;
				case MotionEvent.ACTION_DOWN:
					view.setBackgroundResource(R.drawable.endandbackbtn2);
					break;
				default:
					break;
				}
				return false;
			}
		});
		Button stoButton = (Button) this.findViewById(R.id.shareToOurBtn);
		stoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The upload runs on its own thread, since Android refuses network calls on the UI
				// thread.
				new Thread(new Runnable() {
					public void run() {
						uploadImage();
					}
				}).start();
			}
		});

		Button backButton = (Button) this.findViewById(R.id.endLayoutBackBtn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//图片转换Activity返回	
				EndAndShareActivity.this.finish();
			}
		});
		//获取转换后的图片，并显示
		ImageView imageView = (ImageView)this.findViewById(R.id.endLayoutImageView);
		Bitmap bmp;
		bmp = SelectConverterActivity.getImageSrc();
		imageView.setImageBitmap(bmp);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Deletes the QZone temporary image once the share flow returns a result to this activity.
		if(!tmpImagePath.isEmpty())
		{
			File file = new File(tmpImagePath);
			if(file.exists()) file.delete();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		Log.d("restart","back");
		// Hides a waiting overlay still shown when the activity comes back to the foreground, for
		// example after the user leaves a share app without a callback.
		Message message = new Message();
		message.what = 0;
		handler.sendMessage(message);
		super.onStart();
	}

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what)
			{
			case 0:
				if(isWaiting)
				{
					findViewById(R.id.endWaitingLayout).setVisibility(View.GONE);
					isWaiting = false;
				}
				break;
			case 1:
				if(!isWaiting)
				{
					findViewById(R.id.endWaitingLayout).setVisibility(View.VISIBLE);
					isWaiting = true;
				}
				break;
			default:
				break;
			}
			// Returning false lets the Handler fall through to its own handleMessage, which does
			// nothing here.
			return false;
		}
	});

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// While waiting, the back key is swallowed: the method still returns true and the
			// activity stays open.
			if (!isWaiting)
			{
				setResult(1);
				finish();
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Posts the file at imgPath as a single multipart part named "uploadedfile". The call blocks
	 * its thread until the first response line has been read; the toast and the title are shown
	 * on the UI thread.
	 */
	private void uploadImage()
	{
		// The server's address is a setting, so that a run can point it at another machine.
		String actionUrl = getSharedPreferences("settings", MODE_PRIVATE).getString("upload_url", "http://192.168.1.195/upload/upload.php");
		String filePath = imgPath;
		String fileName = imgPath;
		String end = "\r\n";
		String twoHyphens= "--";
		// A random UUID serves as the multipart boundary, so it is unlikely to occur inside the
		// image bytes.
		String boundary =  UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		FileInputStream fis = null;

		try
		{
			URL uri = new URL(actionUrl);
			conn = (HttpURLConnection) uri.openConnection();
			conn.setReadTimeout(10 * 1000);
			// Chunked streaming sends the body in 128 KB chunks instead of buffering the whole
			// file to find its length.
			conn.setChunkedStreamingMode(128 * 1024);//128K
			//设置允许输入、输出
			conn.setDoInput(true);
			conn.setDoOutput(true);
			//不使用缓存
			conn.setUseCaches(false);
			//使用POST方法
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+ boundary);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(twoHyphens + boundary + end);
			// Only the part after the last "/" is sent as the file name, so "/a/b/pic.jpg" is sent
			// as "pic.jpg".
			dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\""+ fileName.substring(fileName.lastIndexOf("/") + 1)  + "\"" + end);
			dos.writeBytes(end);

			fis = new FileInputStream(filePath);
			byte[] buffer = new byte[8192]; // 8k
			int count = 0;
			while ((count = fis.read(buffer)) != -1)
			{
				dos.write(buffer, 0, count);
			}
			fis.close();

			// The part ends with CRLF, then the closing boundary, which is "--", the boundary and
			// "--" again.
			dos.writeBytes(end);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
			dos.flush();

			InputStream is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			// Only the first response line is read, and it is shown as it stands in a long toast.
			String where = br.readLine();
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(EndAndShareActivity.this, where, Toast.LENGTH_LONG).show();
				}
			});
			dos.close();
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				public void run() {
					// Errors show up as the activity title, not as a toast.
					setTitle(e.getMessage());
				}
			});
		}
		finally
		{
			// The file and the connection are released on the error path too.
			try
			{
				if (fis != null)
					fis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * Picks a writable folder in order: "<external storage>/<app name>/download/", then the app
	 * cache directory, then "/OutstandingDown/" if the system root directory is writable. The
	 * cache path is set even when its checks fail, so the result is never empty and always ends in
	 * "/".
	 */
	private String getSaveFolder()
	{
		Boolean isExist = false;
		String savelocal = "";
		String savefolder = "";
		String appname = getString(R.string.app_name);
		String externalStatus = Environment.getExternalStorageState();
		if (externalStatus.equals(Environment.MEDIA_MOUNTED))
		{
			savelocal = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
			savefolder = savelocal + appname;
			File file = new File(savefolder);
			// The app folder is created only when the storage root is writable; the download
			// subfolder is made only inside a writable app folder.
			if (!file.exists() && Environment.getExternalStorageDirectory().canWrite())
				file.mkdir();
			if (file.exists())
			{
				if (file.canWrite())
				{
					savefolder += "/download";
					file = new File(savefolder);
					if (!file.exists())
						file.mkdir();
					if (file.exists())
						isExist = true;
				}
			}
			// The slash is added whether or not the download folder exists; the cache step below
			// overwrites savefolder when it does not.
			savefolder += "/";
		}
		if (!isExist)
		{
			File file = getCacheDir();
			if (!file.exists())
				file.mkdir();
			savefolder = file.getAbsolutePath() + "/";
			if (file.exists())
			{
				if (file.canWrite())
					isExist = true;
			}
		}
		if (!isExist)
		{
			File file = Environment.getRootDirectory();
			if (file.canWrite())
			{
				String path = "/OutstandingDown";
				file = new File(path);
				if (!file.exists())
					file.mkdir();
				if (file.exists())
				{
					savefolder = path + "/";
				}
			}
		}
		return savefolder;
	}
}
