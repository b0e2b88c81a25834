/*
 * Runs the Weibo token login inside a WebView and hands the result to the share screen. onCreate
 * keeps the url, mid and txt extras, sets up the Weibo singleton with the app key and secret, and
 * loads the authorize page with response_type=token. The WebViewClient passes the callback
 * navigation to handleCallback. That method stores the token and starts ShareActivity with the
 * three saved extras.
 */
package com.drararel.astro.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drararel.astro.R;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 绑定新浪微博：网页授权后保存token，再打开分享页面
 */
public class AccountActivity extends Activity implements View.OnClickListener {
	public static final String APP_KEY = "2011072901";
	public static final String APP_SECRET = "7d5cb5a4df08bfd5";
	// 授权后浏览器被带到这个地址，token在#后面
	public static final String CALLBACK_URL = "http://www.sample-feed.example/weibo/callback";

	AccountActivity instance;
	WebView accountWeb;
	Button btn_back;
	TextView tv_title;
	String url, mid, txt;
	SharedPreferences preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		instance = this;
		initMainViews();
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		mid = intent.getStringExtra("mid");
		txt = intent.getStringExtra("txt");
		Weibo.getInstance().setupConsumerConfig(APP_KEY, APP_SECRET);
		try {
			// redirect_uri is itself a URL carried inside this query string, so it must be
			// URL-encoded or its own characters would break the outer query.
			accountWeb.loadUrl(Weibo.URL_OAUTH2_ACCESS_AUTHORIZE + "?client_id=" + APP_KEY + "&redirect_uri="
					+ URLEncoder.encode(CALLBACK_URL, "utf-8") + "&response_type=token&display=mobile");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private void initMainViews() {
		btn_back = (Button) findViewById(R.id.title_left_btn);
		tv_title = (TextView) findViewById(R.id.title_center_txt);
		accountWeb = (WebView) findViewById(R.id.accountWeb);
		btn_back.setText("返回");
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		tv_title.setText(R.string.bind_weibo);
		accountWeb.getSettings().setJavaScriptEnabled(true);
		accountWeb.setWebViewClient(viewClient);
		preference = getSharedPreferences("sina_prefer", MODE_PRIVATE);
	}

	/**
	 * Both hooks test for the callback, so it is caught whichever one the WebView reports;
	 * onPageStarted also stops the load so the callback page itself is not fetched.
	 */
	WebViewClient viewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(CALLBACK_URL)) {
				handleCallback(url);
				return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (url.startsWith(CALLBACK_URL)) {
				view.stopLoading();
				handleCallback(url);
				return;
			}
			super.onPageStarted(view, url, favicon);
		}
	};

	/**
	 * 回调地址形如 CALLBACK_URL#access_token=...&expires_in=...&uid=...
	 */
	private void handleCallback(String callbackUrl) {
		// The same redirect can reach handleCallback from both hooks; the first call finishes the
		// activity, so this guard turns the second into a no-op.
		if (isFinishing()) {
			return;
		}
		// The token is in the fragment, which Uri does not parse as a query, so the fragment is
		// prefixed with "?" and parsed again. Example: fragment access_token=abc&expires_in=3600
		// becomes ?access_token=abc&expires_in=3600, giving abc. With no fragment the string is
		// "?null", the token is null and the failure branch runs.
		String token = Uri.parse("?" + Uri.parse(callbackUrl).getFragment()).getQueryParameter("access_token");
		if (TextUtils.isEmpty(token)) {
			Toast.makeText(instance, "授权失败", 2000).show();
			finish();
			return;
		}
		preference.edit().putString("token", token).putString("tokenSecret", APP_SECRET).commit();
		Weibo.getInstance().setAccessToken(new AccessToken(token, APP_SECRET));
		Intent intent = new Intent(instance, ShareActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("mid", mid);
		intent.putExtra("txt", txt);
		startActivity(intent);
		finish();
	}

	public void onClick(View v) {
		if (v == btn_back) {
			finish();
		}
	}
}
