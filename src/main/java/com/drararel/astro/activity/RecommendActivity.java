/*
 * Shows a list of recommended apps fetched from a web API and lets the user start downloading one.
 * onCreate binds the views and, when any network reports connected, shows the spinner and calls
 * initData, which fetches the list on a background thread and posts the response text to handler
 * as what 1, or sends what 2 when the response is empty. The handler parses the text into the
 * shared jsonArray field and installs a RecommendAdapter, whose rows read that array by position.
 * A row's download button starts DownloadServer, or sends what 8 so the handler shows the SD card
 * dialog on the UI thread.
 */
package com.drararel.astro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drararel.astro.R;
import com.drararel.astro.util.GetNetData;
import com.lorremex.update.DownloadServer;
import com.lorremex.update.UpdateCallBack;
import com.lorremex.update.UpdateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends Activity implements UpdateCallBack,View.OnClickListener {
	
	/**
	 * Set to this in onCreate so the handler, the adapter and the click listeners can use the
	 * activity as a Context.
	 */
	RecommendActivity instance;
	
	String TAG = "RecommendActivity"; 
	
	ListView recommendList;
	ProgressBar pbarLoading;
	TextView tvempty;
	
	Button left_btn;
	TextView center_tv;
	
	/**
	 * Filled only by the handler's what 1 branch and null until then, which
	 * RecommendAdapter.getCount reports as zero rows.
	 */
	JSONArray jsonArray;
	
	/**
	 * Built while the activity is constructed, so messages sent from the loader thread in initData
	 * or from a row's click listener are handled on the UI thread, where view changes are allowed.
	 */
	Handler handler =  new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			// 8: the SD card is not mounted
			if (what == 8) {
				showSdDialogs();
			}
			else if( what == 1 ){
				try{
					String result = (String)msg.obj;
					// Responses of ten characters or fewer show the empty text instead of a list;
					// for example, a two-character "[]" never reaches the parser.
					if( result.length() > 10 ){
						if(!TextUtils.isEmpty(result)){
			        		jsonArray = new JSONArray(result);
			        	}
			        	if (jsonArray != null) {
			        		tvempty.setVisibility(View.GONE);
			        		pbarLoading.setVisibility(View.GONE);
			    			recommendList.setAdapter(new RecommendAdapter());
		    			}else{
		    				pbarLoading.setVisibility(View.GONE);
		    				tvempty.setVisibility(View.VISIBLE);
		    			}
					}else{
						tvempty.setVisibility(View.VISIBLE);
						pbarLoading.setVisibility(View.GONE);
					}
				}catch(Exception e){
					// A parse failure from JSONArray lands here and shows the same empty state as
					// a short response.
					e.printStackTrace();
					pbarLoading.setVisibility(View.GONE);
					tvempty.setVisibility(View.VISIBLE);
				}
			}else if( what == 2 ){
				// what 2 means the loader got an empty response, so a toast is shown as well as
				// the empty text.
				pbarLoading.setVisibility(View.GONE);
				tvempty.setVisibility(View.VISIBLE);
				Toast.makeText(instance, "获取数据失败",Toast.LENGTH_SHORT).show();
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.recommend);
		
		instance = this;
		
		initView();
		// Without a connected network no fetch starts, so the handler never gets what 1 or 2 and
		// no adapter is set; only a toast is shown.
		if( isNetworkAvailable() ){
			pbarLoading.setVisibility(View.VISIBLE);
			initData();
		}else{
			Toast.makeText(this, R.string.nonet, Toast.LENGTH_SHORT).show();
		}
	}
	
	
	private void initView(){
		recommendList = (ListView)findViewById(R.id.recommend_list);
		pbarLoading = (ProgressBar)findViewById(R.id.recommend_loading);
		tvempty = (TextView)findViewById(R.id.recommend_empty);
		
		left_btn = (Button)findViewById(R.id.title_left_btn);
		center_tv = (TextView)findViewById(R.id.title_center_txt);
		
		left_btn.setText("返回");
		center_tv.setText("姐的推荐");
		left_btn.setVisibility(View.VISIBLE);
		center_tv.setVisibility(View.VISIBLE);
		left_btn.setOnClickListener(this);
		
	}
	


	
	private void initData(){
		new Thread(){
			@Override
			public void run() {
			  // Lowers this thread's priority so the network call competes less with the UI
			  // thread.
			  android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			  StringBuffer sbf = new StringBuffer("http://api.service.example/api/api_open.php?");
			  sbf.append("c=other&a=recommend&pos=").append("3").append("&name=").append("star").append("&from=android&version=").append("3");
				String result = GetNetData.getHttpResponse(sbf.toString());
				// An empty result is reported as what 2; any other text goes out as what 1, where
				// it may still be judged too short.
				if(!TextUtils.isEmpty(result)){
					Message msg = handler.obtainMessage(1, result);
					handler.sendMessage(msg);
				}else{
					handler.sendEmptyMessage( 2 );
				}
			}
		}.start();
	}
	
	private void showSdDialogs(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("提示");
		alert.setMessage("您的SD卡未挂载好");
		alert.setPositiveButton("确定", null);
		alert.setNegativeButton("取消", null);
		alert.show();
	}

	@Override
	public void updateSuccess(String result) {
	}
	
	@Override
	public void onClick(View v) {
		if( v == left_btn ){
			this.finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Returns true as soon as any entry from getAllNetworkInfo reports connected, and false when
	 * none do.
	 */
	private boolean isNetworkAvailable(){
		boolean flag=false;
		ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
		for (int i = 0; i < info.length; i++) {
			if(info[i].isConnected()){
				flag=true;
				break;
			}
		}
		return flag;
    }
	
	
	/**
	 * Reads rows from the outer jsonArray on every call, so the rows always follow whatever that
	 * field holds.
	 */
	private class RecommendAdapter extends BaseAdapter{
		/**
		 * One loader per adapter. getView treats a non-null return from loadDrawable as an image
		 * that is ready now, and otherwise waits for the callback.
		 */
		AsyncImageLoader imgLoader = new AsyncImageLoader();

		public RecommendAdapter() {
		}

		@Override
		public int getCount() {
			return jsonArray != null ? jsonArray.length() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so a reused convertView has every field below reset for the new
			// position.
			if( convertView== null ){
				convertView = instance.getLayoutInflater().inflate(R.layout.recommend_item, null);
			}
			ImageView icon = (ImageView)convertView.findViewById(R.id.re_item_icon);
			TextView text = (TextView)convertView.findViewById(R.id.re_item_text);
			Button download = (Button)convertView.findViewById(R.id.re_item_button);

			try{
				JSONObject jsonObject = jsonArray.getJSONObject(position);
				String logo = jsonObject.getString("logo");
				// The logo URL is kept as the view's tag so the callback can find this ImageView
				// by URL. If the row has been reused for another logo, findViewWithTag finds no
				// match and the late image is dropped.
				icon.setTag(logo);
				Drawable iconDrawable = imgLoader.loadDrawable(instance, logo, new AsyncImageLoader.ImageCallback(){
					public void imageLoaded(Drawable imageDrawable,String imageUrl) {
						ImageView imageViewByTag = (ImageView)recommendList.findViewWithTag(imageUrl);
						if (imageViewByTag != null && imageDrawable != null) {
							imageViewByTag.setBackgroundDrawable(imageDrawable);
						}
					}
				});
				
				if (iconDrawable != null) {
					icon.setBackgroundDrawable(iconDrawable);
				}else{
					// Shows the app icon as a placeholder until the callback delivers the logo.
					icon.setBackgroundResource(R.drawable.icon);
				}
				final String apkName = jsonObject.getString("name");
				text.setText(apkName);
				final String download_url = jsonObject.getString("url");
				// A new listener is set on every bind, so a recycled button downloads the item at
				// its current position.
				download.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if( UpdateUtils.sdIsExit() ){
							// Downloads go to elves/apk on external storage. DownloadServer gets
							// the folder, the URL and the app name as extras.
							String apkPath = Environment.getExternalStorageDirectory().getPath()+"/elves/apk";
							Intent intent = new Intent(instance,DownloadServer.class);
							intent.putExtra("apkPath", apkPath);
							intent.putExtra("url",download_url);
							intent.putExtra("apkName",apkName);
							instance.startService(intent);
						}else{
							// what 8 sends the SD card dialog through the handler.
							handler.sendEmptyMessage(8);
						}
					}
				});
			}catch(JSONException e){
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
