/*
 * A settings screen whose five buttons open feedback, clear cached rows, open an about page, open
 * a recommendations list and check for an app update. The update check reads the installed
 * versionCode and passes it to ElvesUpdate.isUpdate with this activity as the callback.
 * updateSuccess forwards the raw reply to the handler as message 7. The handler parses the reply
 * and offers a download dialog, or a "no update" toast. When the dialog is confirmed and external
 * storage is missing, message 8 shows a storage notice instead.
 */
package com.drararel.astro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drararel.astro.R;
import com.drararel.astro.db.CollectDB;
import com.lorremex.update.ElvesUpdate;
import com.lorremex.update.UpdateCallBack;
import com.lorremex.update.UpdateUtils;

import java.util.HashMap;

public class SisterSetActivity extends Activity implements View.OnClickListener,UpdateCallBack{
	private TextView title_txt;
	private Button recommend;
	private Button about_us;
	private Button cache;
	private Button update;
	private Button feedback;
	private CollectDB database;
	/**
	 * Set in onCreate and used as the Context inside the handler and dialog listener, where a bare
	 * this would be the Handler or listener rather than the activity.
	 */
	SisterSetActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setsister);
		instance = this;
		initMainViews();
	}
	public void initMainViews(){
		title_txt = (TextView)findViewById(R.id.title_center_txt);
		cache = (Button)findViewById(R.id.cache);
		about_us= (Button)findViewById(R.id.about_us);
		recommend= (Button)findViewById(R.id.recommend);
		update= (Button)findViewById(R.id.updates);
		feedback =(Button)findViewById(R.id.feedback);
		feedback.setOnClickListener(this);
		cache.setOnClickListener(this);
		about_us.setOnClickListener(this);
		recommend.setOnClickListener(this);
		update.setOnClickListener(this);
		// Opened here and used only by the cache button.
		database = new CollectDB(this);
		title_txt.setText(R.string.myset);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.feedback:{
				Intent intent = new Intent(this,FeedbackActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.cache: {
				// Clears the "cacheTable" rows through CollectDB.
				database.delete("cacheTable", 0);
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.cache, 2000);
				toast.setGravity(Gravity.CENTER, 0, 0);
				// The default toast view is cast to LinearLayout so an image can be inserted at
				// index 0, above the message text.
				LinearLayout toastView = (LinearLayout) toast.getView();
				ImageView tipImage = new ImageView(getApplicationContext());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 80);
				params.gravity=Gravity.CENTER_HORIZONTAL;
				tipImage.setLayoutParams(params);
				tipImage.setBackgroundResource(R.drawable.collect_tip);
				toastView.addView(tipImage, 0);
				toast.show();
				break;
			}
			case R.id.about_us:
				// The about page, recommendations and the update check each need a connection;
				// without one, each shows the nonet toast.
				if(isNetworkAvailable()){
					Intent in = new Intent(this,DetailContentActivity.class);
					in.putExtra("operator", "aboutus");
					in.putExtra("url", "http://m.sample-host.example/more_about_xingzuo.html");
					startActivity(in);
				}else{
					Toast.makeText(this, R.string.nonet, 1000).show();
				}
				break;
			case R.id.recommend:
				if(isNetworkAvailable()){
					Intent rintent = new Intent(this,RecommendActivity.class);
					startActivity(rintent);
				}else{
					Toast.makeText(this, R.string.nonet, 1000).show();
				}
				break;
			case R.id.updates:
				if(isNetworkAvailable()){
					check_update();
				}else{
					Toast.makeText(SisterSetActivity.this, R.string.nonet, 1000).show();
				}
				break;
		}
	}
	private void check_update(){
		if(isNetworkAvailable()){
			// Falls back to 1 if the package lookup throws, so the update check still runs.
			int versionCode = 1;

			try {
				String packageName = this.getPackageName();
				PackageInfo pinfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);// 获取到版本信息
				versionCode = pinfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("astro", e.getMessage());
			}

			// Passes this as the UpdateCallBack, so the reply comes back through updateSuccess.
			ElvesUpdate.isUpdate(versionCode, "astro", this);
		}
	}
	/**
	 * Returns true as soon as any network reports connected, e.g. Wi-Fi down but mobile connected
	 * gives true. An empty array gives false.
	 */
	private boolean isNetworkAvailable(){
		ConnectivityManager manager= (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo[] info=manager.getAllNetworkInfo();
		
		for(int i=0;i<info.length;i++){
			if(info[i].isConnected()){
				return true;
			}
		}
		return false;
	}
	@Override
	public void updateSuccess(String result) {
		// Message 7 carries the raw reply string; parsing and dialogs happen in handleMessage.
		Message msg = handler.obtainMessage(7,result);
		handler.sendMessage(msg);
	}
	/**
	 * Created as a field while the activity is constructed, so it is bound to the main thread's
	 * looper. Message 7 handles an update reply and 8 the missing-storage notice.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 7:
					String result = (String)msg.obj;
					final HashMap<String,String> map = UpdateUtils.parseUpdate(result);
					// Only a "result" entry equal to "1" offers an update; a missing key or any
					// other value shows noupdate.
					if(map.containsKey("result") && "1".equals(map.get("result"))){
						AlertDialog.Builder alert = new AlertDialog.Builder(instance);				
						alert.setTitle(R.string.update_title);
						String tips = map.get("tips");
						alert.setMessage(tips);
						alert.setPositiveButton(R.string.update_btn_sure, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Downloads the file at the reply's "url" into the "/elves" folder
								// under external storage; if sdIsExit is false, it posts message 8
								// instead.
								if(UpdateUtils.sdIsExit()){
									StringBuilder builder = new StringBuilder(Environment.getExternalStorageDirectory().getPath());
									builder.append("/elves");
									UpdateUtils utils = new UpdateUtils(instance);
									utils.downloadApk(builder.toString(),map.get("url"));								
								}else{
									handler.sendEmptyMessage(8);
								}						}
						});
						// A null listener just dismisses the dialog.
						alert.setNegativeButton(R.string.update_btn_cancel, null);
						alert.show();
					}else{
						Toast.makeText(instance, R.string.noupdate, 2000).show();
					}
					break;
				case 8:
					AlertDialog.Builder alert = new AlertDialog.Builder(instance);
					alert.setTitle(R.string.sd_title);
					alert.setMessage(R.string.sd_message);
					alert.setPositiveButton(R.string.update_btn_sure, null);
					alert.show();
					break;
			}
		}
	};
}
