/*
 * Collects feedback text and a contact field, requires a connected network and non-empty text,
 * then posts the form from a worker thread. The worker reports to handler on the main thread: code
 * 2 carries the server reply, and code 3 means the call threw or returned null. A reply of "1"
 * shows thanks and, a second later, code 1 finishes the activity. Any other reply shows a failure
 * toast.
 */
package com.drararel.astro.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drararel.astro.R;
import com.drararel.astro.util.GetNetData;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends Activity implements View.OnClickListener {
	private Button btn_left;
	private Button tijiao;
	private TextView tv_title;
	private EditText yijian;
	private EditText phone;
	/**
	 * Set in onCreate so the handler and timer can reach the activity for context and finish().
	 */
	FeedbackActivity instance;
	/**
	 * Holds the latest toast from the empty-text check or a failed reply, for onPause to cancel.
	 */
	Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		instance = this;
		initMains();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 1)
				instance.finish();
			else if (what == 2) {
				String result = (String) msg.obj;
				// Only the exact string "1" counts as success. Anything else, even "1" with
				// spaces, is a failure.
				if (result.equals("1")) {
					// Not the field that onPause cancels: the thanks stay up as the screen closes.
					Toast toast = Toast.makeText(instance, instance.getString(R.string.tjyijians), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					// The timer fires on its own thread. It posts back to this handler so that
					// finish() runs on the main thread, and then ends its thread.
					final Timer t = new Timer();
					t.schedule(new TimerTask() {

						@Override
						public void run() {
							handler.sendEmptyMessage(1);
							t.cancel();
						}
					}, 1000);
				} else {
					toast = Toast.makeText(instance, "提交失败！", 2000);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}else if(what==3){
				Toast.makeText(instance, "反馈失败，请稍候重试", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void initMains() {
		btn_left = (Button) findViewById(R.id.title_left_btn);
		tv_title = (TextView) findViewById(R.id.title_center_txt);
		btn_left.setVisibility(View.VISIBLE);
		yijian = (EditText) findViewById(R.id.yijian);
		phone = (EditText) findViewById(R.id.phone);
		tijiao = (Button) findViewById(R.id.tijiao);
		tijiao.setOnClickListener(this);
		btn_left.setOnClickListener(this);
		tv_title.setText(R.string.yijian);
	}

	@Override
	public void onClick(View v) {
		// Only the back and submit buttons use this listener, so any click other than back is a
		// submit.
		if (v == btn_left) {
			this.finish();
		} else {
			// The network is checked first, so with no connection an empty form gets the network
			// toast.
			if (isNetworkAvailable()) {
				if (TextUtils.isEmpty(yijian.getText())) {
					toast = Toast.makeText(this, "反馈不能为空", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					new Thread() {
						public void run() {
							String result = null;
							try {
								ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
								list.add(new BasicNameValuePair("from", "android"));
								list.add(new BasicNameValuePair("soft", "sister"));
								list.add(new BasicNameValuePair("user", phone.getText().toString()));
								list.add(new BasicNameValuePair("content", yijian.getText().toString()));
								result = GetNetData.tijiao("http://feedback.app.example/suggest.php", list);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// result stays null if tijiao throws or returns null. Both cases send
							// code 3.
							if (result == null) {
								handler.sendEmptyMessage(3);
							} else {
								Message msg = handler.obtainMessage(2, result);
								handler.sendMessage(msg);
							}
						};
					}.start();
				}
			} else {
				Toast.makeText(this, R.string.jianchanet, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * Returns true if any network the manager lists is connected. An empty array gives false.
	 */
	private boolean isNetworkAvailable() {
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = manager.getAllNetworkInfo();

		for (int i = 0; i < info.length; i++) {
			if (info[i].isConnected()) {
				flag = true;
				break;
			}
		}

		return flag;

	}
	
	
}
