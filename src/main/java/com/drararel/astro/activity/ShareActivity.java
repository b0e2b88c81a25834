/*
 * Lets the user post text to Sina Weibo, along with the picture named in the launching intent once
 * it has loaded. onCreate binds the views and calls initData, which trims the intent text and
 * starts LoadImage; that task downloads the picture, saves it as share.jpg in the cache folder and
 * records its path in pic. Submit runs shareContent on a new thread. It restores the Weibo access
 * token from the sina_prefer preferences when the Weibo instance holds none, then calls upload
 * when pic is set and update otherwise. Both hand the request to AsyncWeiboRunner with this
 * activity as listener, so onComplete, onIOException or onError report the outcome on the UI
 * thread.
 */
package com.drararel.astro.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drararel.astro.R;
import com.weibo.net.AccessToken;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.Oauth2AccessTokenHeader;
import com.weibo.net.Token;
import com.weibo.net.Utility;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ShareActivity  extends Activity implements View.OnClickListener,AsyncWeiboRunner.RequestListener{
	
	ImageView imageView ;
	Button btn_cancle,btn_submit;
	TextView tv_title,tv_tips;
	EditText et_content;
	
	ProgressBar pbar;
	
	/**
	 * Filled in initData from the intent extras of the same names.
	 */
	String mid,txt,url;
	/** The loaded picture, kept as a local file for Weibo's upload; null until it is loaded. */
	String pic;
	
	int screenWidth;
	
	SharedPreferences preference;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.share);
		// Read before initMainViews, which sizes the text box from it; resizeBitmap also uses it.
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		initMainViews();
		initData();
	}
	
	private void initMainViews(){
		btn_cancle = (Button)findViewById(R.id.title_left_btn);
		btn_submit = (Button)findViewById(R.id.title_right_button);
		tv_title = (TextView)findViewById(R.id.title_center_txt);
		imageView = (ImageView)findViewById(R.id.share_img);
		et_content = (EditText)findViewById(R.id.share_text);
		tv_tips = (TextView)findViewById(R.id.share_tip);
		pbar = (ProgressBar)findViewById(R.id.share_loading);
		
		// Makes the edit box 20 pixels narrower than the screen, for example 460 on a 480-pixel
		// display.
		et_content.setWidth(screenWidth-20);
		btn_cancle.setText("取消");
		btn_submit.setText("提交");
		tv_title.setText("分享到新浪微博");
		btn_cancle.setVisibility(View.VISIBLE);
		btn_submit.setVisibility(View.VISIBLE);
		btn_cancle.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
		// Holds the token and tokenSecret strings that shareContent falls back on.
		preference = getSharedPreferences("sina_prefer",MODE_PRIVATE);
	}
	
	private void initData(){
		Intent intent = this.getIntent();
		mid = intent.getStringExtra("mid");
		txt = intent.getStringExtra("txt");
		url = intent.getStringExtra("url");
		
		// Caps the prefilled text: a 150-character text becomes its first 100 characters followed
		// by "...".
		if (txt.length() > 100) {
			txt = txt.substring(0, 100)+"...";
		}
		et_content.setText(txt);
		new LoadImage(imageView, url).execute();

	}
	

	public void onClick(View v) {
		if( v == btn_cancle ){
			this.finish();
		}else if(v == btn_submit ){
			// The spinner stays up until onComplete or onError hides it.
			pbar.setVisibility(View.VISIBLE);
			this.shareContent();
		}
	}
	
	public void shareContent(){
		new Thread(){
			public void run() {
				try{
					Weibo weibo = Weibo.getInstance();
					Token token = weibo.getAccessToken();
					// A token already held by the shared Weibo instance is used as it is.
					// Otherwise one is rebuilt from the saved strings, which default to empty.
					if (token == null) {
						String t= preference.getString("token", "");
						String secret = preference.getString("tokenSecret", "");
						AccessToken accessToken = new AccessToken( t,secret );
						weibo.setAccessToken( accessToken );
						token = weibo.getAccessToken();
					}
					// An empty token skips the request and reports failure through onError.
					if( !TextUtils.isEmpty( token.getToken() ) ){
						// pic is set only after LoadImage has saved the file, so a submit before
						// that, or after a failed load, posts text only.
						if (!TextUtils.isEmpty(pic)) {
							// Both paths append the same fixed signature after a | separator. lon
							// and lat are passed empty, so they are left out of the request.
							upload(weibo, Weibo.getAppKey(), pic, et_content.getText().toString()+"|来自@示例应用 http://www.service.example", "", "");
						}else{
							update(weibo, Weibo.getAppKey(), et_content.getText().toString()+"|来自@示例应用 http://www.service.example", "", "");
						}
					}else{
						onError(null);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	


	  /**
	   * 
	   * @param weibo
	   * @param source   申请应用时分配的AppKey
	   * @param file      要上传的图片
	   * @param status    要发布的微博文本内容
	   * @param lon       经度
	   * @param lat       纬度
	   * @return
	 * @throws WeiboException 
	   */
	  public String upload(Weibo weibo ,String source, String file, String status, String lon, String lat) throws WeiboException {
	      WeiboParameters bundle = new WeiboParameters();
	      bundle.add("source", source);
	      // Carries the local file path written by LoadImage.
	      bundle.add("pic", file);
	      bundle.add("status", status); 
	      if (!TextUtils.isEmpty(lon)) {    
	          bundle.add("lon", lon);    
	      }    
	      if (!TextUtils.isEmpty(lat)) {    
	          bundle.add("lat", lat);    
	      }
	      // Unlike update, this sets the OAuth 2 authorization header before sending.
	      String url = Weibo.SERVER + "statuses/upload.json";
	      Utility.setAuthorization(new Oauth2AccessTokenHeader());
	      AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
	      weiboRunner.request(this, url, bundle, "POST", this);
	     
	      // Returns an empty string at once; the server's reply arrives later through onComplete.
	      return "";
	  }

	
		/**
		 * Posts text only to statuses/update.json. It builds the same parameters as upload except
		 * pic, and returns "" before any reply arrives.
		 */
		public String update(Weibo weibo ,String source, String status,
	                                String lon, String lat) throws MalformedURLException, IOException, WeiboException {
				WeiboParameters bundle = new WeiboParameters();
				bundle.add("source", source);
	    		 bundle.add("status", status); 
	    		         if (!TextUtils.isEmpty(lon)) {    
		              bundle.add("lon", lon);    
		          }    
		          if (!TextUtils.isEmpty(lat)) {    
			              bundle.add("lat", lat);    
			          }
			          String url = Weibo.SERVER + "statuses/update.json";
			         
			          AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
			          weiboRunner.request(this, url, bundle, "POST", this);
			         
			          return "";
				
			}
		
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
		}
		

		
	
	/**
	 * doInBackground fetches and saves the picture off the UI thread; onPostExecute then shows it
	 * and hides the spinner.
	 */
	class LoadImage extends AsyncTask<Void ,Void,Bitmap>{
		
		ImageView view;
		String imageUrl;
		public LoadImage( ImageView view , String imageUrl ){
			this.view = view;
			this.imageUrl =imageUrl;
		}
		
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bm = null;
			try{
				URL url = new URL(imageUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Waits up to 30 seconds to connect.
				conn.setConnectTimeout(30000);
				InputStream is = conn.getInputStream();
				bm = BitmapFactory.decodeStream(is);
				is.close();
				conn.disconnect();
				// Saves the decoded bitmap as a quality-100 JPEG in the app cache so the Weibo
				// upload can send a file path. Every load writes to the same file name.
				File file = new File(getCacheDir(), "share.jpg");
				FileOutputStream out = new FileOutputStream(file);
				bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				// Set last, so pic stays null if any step above throws.
				pic = file.getPath();
			}catch(Exception e){
				e.printStackTrace();
			}
			return bm;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A failed load passes null, which clears the image view.
			view.setImageBitmap(result);
			pbar.setVisibility(View.GONE);
		}

		/**
		 * Fits the image to the screen width minus a padding that steps with that width, keeping
		 * the aspect ratio. For example, a 480-pixel screen gives padding 20 and width 460, so a
		 * 200x100 bitmap is shown at 460x230.
		 */
		public void resizeBitmap(ImageView pic, Bitmap bitmap){
			// 动态调整ImageView控件的尺寸
			int padding = 0;
			if (screenWidth >= 600) {
				padding = 30;
			} else if (screenWidth >= 480) {
				padding = 20;
			} else if (screenWidth >= 320) {
				padding = 15;
			} else {
				padding = 12;
			}
			int drawableWidth = screenWidth - padding; // 减去间隔距离
			int drawableHeight = drawableWidth * bitmap.getHeight()
					/ bitmap.getWidth(); // 根据原图的比例来确定高度
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					drawableWidth, drawableHeight);
			linearParams.gravity = Gravity.CENTER;
			linearParams.weight = 1;
			linearParams.setMargins(2, 5, 2, 5); // 左上右下
			pic.setLayoutParams(linearParams);

			pic.setImageBitmap(bitmap);
		}
		
		
	}


	@Override
	public void onComplete(final String response) {
		// Runner callbacks may arrive on another thread, so view changes are posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				pbar.setVisibility(View.GONE);
				Toast.makeText(ShareActivity.this, R.string.send_sucess, Toast.LENGTH_LONG).show();
			}
		});
		this.finish();
	}

	@Override
	public void onIOException(IOException e) {
		// IO failures are shown the same way as Weibo errors.
		onError(null);
	}

	@Override
	public void onError(final WeiboException e) {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				pbar.setVisibility(View.GONE);
				Toast.makeText(ShareActivity.this, R.string.send_failed, Toast.LENGTH_LONG).show();
			}
		});
		
	}


}
