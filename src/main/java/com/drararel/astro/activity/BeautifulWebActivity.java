/*
 * Shows a link in a WebView with JavaScript enabled, with back, forward, reload and close buttons.
 * onCreate wires the views and clients, reads the clickUrl extra, then loads the page if any
 * network is connected. Otherwise it offers a dialog that opens Wi-Fi settings, and the return
 * through onActivityResult starts the load. The chrome client hides the loading overlay at 70%
 * progress and shows page alerts as native dialogs. The view client keeps link navigation inside
 * this WebView and updates the forward button.
 */
package com.drararel.astro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.drararel.astro.R;

/**
 * 美女姐姐网页浏览
 */
public class BeautifulWebActivity extends Activity implements OnClickListener{
	//美女姐姐页面关联
	WebView beautifulWeb;
	Button btn_pre,btn_next,btn_refresh,btn_main;
	LinearLayout progress;
	WebSettings settings;
	String url;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beautifulweb);
		
		initMainViews();
		// May be null when the extra is absent; initData then loads nothing but still shows the
		// overlay.
		url = getIntent().getStringExtra("clickUrl");
		if(isNetworkAvailable()){
			initData();
		}else{
			new AlertDialog.Builder(BeautifulWebActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("网络不可用").setNegativeButton("取消", null)
			.setPositiveButton("打开 WIFI", new DialogInterface.OnClickListener() {
					
				@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent setWifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivityForResult(setWifiIntent,WIFI_SET_REQUEST_CODE);
					}
			}).create().show();
		}
	}
	/**
	 * 处理网页弹窗和加载进度
	 */
	WebChromeClient chromeClient = new WebChromeClient(){
		// Returning true suppresses the WebView's own alert. result.confirm() or result.cancel()
		// must be called, or the page's script stays blocked waiting on the alert: OK confirms, and
		// closing the dialog with back or a touch outside cancels.
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(BeautifulWebActivity.this);
			builder.setTitle(view.getTitle());
			builder.setMessage(message);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			builder.create();
			builder.show();
			return true;
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// The overlay hides at 70%, before the page finishes. Later navigations never show it
			// again, because only initData makes it visible.
			if (newProgress >= 70) {
				if (progress.getVisibility() != View.GONE) {
					progress.setVisibility(View.GONE);
				}
			}
		}
	};
	
	WebViewClient viewClient = new WebViewClient(){
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every link inside this WebView. The
			// forward button is set from canGoForward as it stands at this call.
			view.loadUrl(url);
			if (beautifulWeb.canGoForward()) {
				btn_next.setEnabled(true);
			} else {
				btn_next.setEnabled(false);
			}
			Log.i("test", "------------" + url);
			return true;
		}
	};
	/**
	 * 加载数据
	 */
	private void initData(){
		if(!TextUtils.isEmpty(url)){
			beautifulWeb.loadUrl(url);
		}
		progress.setVisibility(View.VISIBLE);
	}
	/**
	 * 初始化主视图
	 */
	private void initMainViews(){
		beautifulWeb = (WebView)findViewById(R.id.beautifulWeb);
		btn_pre = (Button)findViewById(R.id.pre_btn);
		btn_next = (Button)findViewById(R.id.next_btn);
		btn_refresh = (Button) findViewById(R.id.refresh_btn);
		btn_main = (Button)findViewById(R.id.main_btn);
		progress = (LinearLayout)findViewById(R.id.progress_layout);
		
		settings = beautifulWeb.getSettings();
		settings.setJavaScriptEnabled(true);
		
		beautifulWeb.setWebChromeClient(chromeClient);
		beautifulWeb.setWebViewClient(viewClient);
		
		btn_pre.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		// Nothing has loaded yet at this point, so forward starts disabled.
		if(!beautifulWeb.canGoForward()){
			btn_next.setEnabled(false);
		}
		btn_refresh.setOnClickListener(this);
		btn_main.setOnClickListener(this);
	}
	/**
	 * 按钮响应
	 */
	@Override
	public void onClick(View v) {
		// Going back creates a forward entry, so forward is enabled. On the first page, back
		// closes the activity instead.
		if (v == btn_pre) {
			if (beautifulWeb.canGoBack()) {
				beautifulWeb.goBack();
				btn_next.setEnabled(true);
			} else {
				finish();
			}

		} else if (v == btn_next) {
			if (beautifulWeb.canGoForward()) {
				beautifulWeb.goForward(); // 显示下一页
			}
			// Checked again after moving forward, so the button is disabled at the newest entry.
			if (!beautifulWeb.canGoForward()) {
				btn_next.setEnabled(false);
			}
		} else if (v == btn_refresh) {
			beautifulWeb.reload();
		} else if (v == btn_main) {
			finish();
		}
	}
	
	/**
	 * 网络是否可用
	 * 
	 * @return
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
		for (int i = 0; i < networkInfo.length; i++) {
			if (networkInfo[i].isConnected()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * WIFI设置请求
	 */
	int WIFI_SET_REQUEST_CODE = 111;
	
	/**
	 * WIFI设置回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from settings reloads through initData, whatever resultCode is, and
		// connectivity is not checked again.
		if(requestCode == WIFI_SET_REQUEST_CODE){
			initData();
		}
	}
}
