/*
 * A tab container that hosts four activities: new, collect, beautiful and settings. Its own bottom
 * bar of FrameLayouts switches tabs and marks the chosen one selected. A receiver registered for
 * three custom actions drives a badge through the handler, and isRefresh lets a tap on the
 * already-selected new tab broadcast a refresh. Back must be pressed twice to leave, and a delayed
 * handler message resets the count.
 */
package com.drararel.astro.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.drararel.astro.R;
import com.mobclick.android.MobclickAgent;

public class TabHostActivity extends TabActivity implements View.OnClickListener {
	private TabHost tabhost;
	private ImageView new_background, collect_background, beautiful_background,
			set_background;
	private FrameLayout new_layout, collect_layout, beautiful_layout,
			set_layout;
	/**
	 * True while the badge is shown; it makes a tap on the already-selected new tab send a refresh
	 * broadcast.
	 */
	boolean isRefresh;
	/**
	 * Counts back presses; handler message 4 resets it to 0.
	 */
	int keyback = 0;
	/**
	 * Filled from the "num" extra, shown on the badge and sent on in the refresh broadcast.
	 */
	private int newinfocounts;//最新通知数
	private Button noticeNum;
	NotifyReceiver notifyReceiver;
	String actionNew = "android.intent.action.astro.new";
	String actionNum = "android.intent.action.astro.num";
	String actionGone = "android.intent.action.astro.gone";
	/**
	 * Gets its three actions in initMainViews, which must run before registerReceiver.
	 */
	IntentFilter filter = new IntentFilter();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabhost);
		initMainViews();
		// Runs after initMainViews because notifyReceiver is still null until that method creates
		// it.
		registerReceiver(notifyReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(notifyReceiver);
	}

	private void initMainViews() {
		// The order the tabs are added gives indices 0 to 3, which onClick passes to
		// setCurrentTab.
		tabhost = this.getTabHost();
		TabHost.TabSpec newSpec = tabhost.newTabSpec("new");
		newSpec.setContent(new Intent(this, NewSisterActivity.class));
		newSpec.setIndicator("new");
		tabhost.addTab(newSpec);
		TabHost.TabSpec collectSpec = tabhost.newTabSpec("collect");
		collectSpec.setContent(new Intent(this, CollectActivity.class));
		collectSpec.setIndicator("collect");
		tabhost.addTab(collectSpec);
		TabHost.TabSpec beautifulSpec = tabhost.newTabSpec("beautiful");
		beautifulSpec.setContent(new Intent(this, BeautifulSister.class));
		beautifulSpec.setIndicator("beautiful");
		tabhost.addTab(beautifulSpec);
		TabHost.TabSpec setSpec = tabhost.newTabSpec("set");
		setSpec.setContent(new Intent(this, SisterSetActivity.class));
		setSpec.setIndicator("set");
		tabhost.addTab(setSpec);
		tabhost.setCurrentTab(0);
		new_background = (ImageView) findViewById(R.id.new_background);
		collect_background = (ImageView) findViewById(R.id.collect_background);
		beautiful_background = (ImageView) findViewById(R.id.beautiful_background);
		set_background = (ImageView) findViewById(R.id.set_background);
		new_layout = (FrameLayout) findViewById(R.id.new_layout);
		collect_layout = (FrameLayout) findViewById(R.id.collect_layout);
		beautiful_layout = (FrameLayout) findViewById(R.id.beautiful_layout);
		set_layout = (FrameLayout) findViewById(R.id.set_layout);
		new_layout.setOnClickListener(this);
		collect_layout.setOnClickListener(this);
		beautiful_layout.setOnClickListener(this);
		set_layout.setOnClickListener(this);
		new_layout.setSelected(true);
		noticeNum=(Button)findViewById(R.id.notice);
		notifyReceiver = new NotifyReceiver();
		filter.addAction(actionNew);
		filter.addAction(actionNum);
		filter.addAction(actionGone);
	}

	@Override
	public void onClick(View v) {
		Intent mIntent;
		switch (v.getId()) {
		case R.id.new_layout:
			MobclickAgent.onEvent(TabHostActivity.this, "btm_new");
			// Only a repeat tap while a badge is pending sends "android.astro.refresh" with the
			// count, clears the flag and hides the badge through message 3. A tap from another tab
			// only switches.
			if(new_layout.isSelected()&&isRefresh){
				mIntent=new Intent();
				mIntent.putExtra("num", this.newinfocounts);
				mIntent.setAction("android.astro.refresh");
				this.sendBroadcast(mIntent);
				isRefresh=false;
				handler.sendEmptyMessage(3);
			}
				// Clears every selection first, so exactly one layout is left selected.
				initStatus();
				tabhost.setCurrentTab(0);
				new_layout.setSelected(true);
			break;
		case R.id.collect_layout:
			MobclickAgent.onEvent(TabHostActivity.this, "btm_collect");
				initStatus();
				tabhost.setCurrentTab(1);
				collect_layout.setSelected(true);
				// The collect tab broadcasts a refresh each time it is chosen.
				mIntent=new Intent();
				mIntent.setAction("android.astro.collect.refresh");
				this.sendBroadcast(mIntent);
			break;
		case R.id.beautiful_layout:
			MobclickAgent.onEvent(TabHostActivity.this, "btm_feedback");
				initStatus();
				tabhost.setCurrentTab(2);
				beautiful_layout.setSelected(true);
			break;
		case R.id.set_layout:
			MobclickAgent.onEvent(TabHostActivity.this, "btm_set");
				initStatus();
				tabhost.setCurrentTab(3);
				set_layout.setSelected(true);
			break;
		}
	}
	/**
	 * Hides all four background images and clears the selected state of all four layouts.
	 */
	public void initStatus() {
		new_background.setVisibility(View.GONE);
		collect_background.setVisibility(View.GONE);
		beautiful_background.setVisibility(View.GONE);
		set_background.setVisibility(View.GONE);
		new_layout.setSelected(false);
		collect_layout.setSelected(false);
		beautiful_layout.setSelected(false);
		set_layout.setSelected(false);
	}
	    @Override  
	    public boolean onKeyDown(int keyCode, KeyEvent event) 
	    { 
	      // The first back press shows the sure_back toast; later ones go to the default handling.
	      // It returns true for every key.
	      if (keyCode == KeyEvent.KEYCODE_BACK)   
	      { 
	    	keyback++;
			if (keyback == 1) {
				Toast toast = Toast.makeText(this, R.string.sure_back, 2000);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				super.onKeyDown(keyCode, event);
			}
	     } 
	      return true;
	    }
	    @Override
	    public boolean dispatchKeyEvent(KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// The first press shows the toast and schedules the reset. The second press calls
				// finish and then System.exit(0), which ends the whole process.
				keyback++;
				if (keyback == 1) {
					Toast toast = Toast.makeText(TabHostActivity.this,R.string.sure_back, 2000);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					// a second back within the toast's two seconds leaves; later it asks again
					handler.sendEmptyMessageDelayed(4, 2000);
					return true;
				} else {
					finish();
					System.exit(0);
					return true;
				}
			}
			// Keys other than a back press go to the default dispatch.
			return super.dispatchKeyEvent(event);
		}
	    /**
	     * 后台通知
	     */
		class NotifyReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Maps each action to a handler message. For example, actionNum with num=5 sets
				// newinfocounts to 5 and sends message 2, so the badge shows "5"; a missing extra
				// gives 0.
				if (intent.getAction().equals(actionNew)) {
					handler.sendEmptyMessage(1);
				} else if (intent.getAction().equals(actionNum)) {
					newinfocounts = intent.getIntExtra("num",0);
					handler.sendEmptyMessage(2);
				} else if (intent.getAction().equals(actionGone)) {
					handler.sendEmptyMessage(3);
				}
			}

		}
		
		/**
		 * Messages 1 and 2 show the badge with "new" or the count and set isRefresh. Message 3
		 * hides it and clears the flag, and message 4 resets the back counter.
		 */
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					noticeNum.setVisibility(View.VISIBLE);
					noticeNum.setText("new");
					isRefresh=true;
				}else if(msg.what==2){
					noticeNum.setVisibility(View.VISIBLE);
					noticeNum.setText(newinfocounts+"");
					isRefresh=true;
				}else if(msg.what==3){
					noticeNum.setVisibility(View.GONE);
					isRefresh=false;
				}else if(msg.what==4){
					keyback=0;
				}
			}
		};
}
