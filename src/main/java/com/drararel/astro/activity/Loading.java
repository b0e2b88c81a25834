/*
 * Splash and first-run guide. On the first launch the "flag" preference is false, so the guide
 * pages are shown, flings move between them, and the flag is saved at once. Later launches show
 * the version name while a thread opens TabHostActivity about two seconds after the activity was
 * built. From the guide, flinging past the last page or tapping on page 3 opens TabHostActivity.
 */
package com.drararel.astro.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.drararel.astro.R;

/**
 * 引导界面
 */

public class Loading extends Activity implements GestureDetector.OnGestureListener,
		View.OnTouchListener {

	RelativeLayout layout;
	ViewFlipper flipper;

	private TextView version;

	SharedPreferences preference;
	/**
	 * onCreate replaces this with a third of the screen width, 160 px on a 480 px screen.
	 */
	int FLING_MIN_DISTANCE = 0;
	int FLING_MIN_VELOCITY = 10;
	Animation leftin, leftout, rightin, rightout;
	GestureDetector detector;
	/**
	 * Taken when the activity object is built, so the wait in open() counts from then.
	 */
	long currTime = System.currentTimeMillis();
	Gallery screenGallery;
	/**
	 * Runs open() off the main thread, so the wait does not block the UI.
	 */
	Thread thread = new Thread() {
		@Override
		public void run() {
			Looper.prepare();
			open();
			// Nothing is posted to this looper, so it is quit at once and the thread ends.
			Looper.myLooper().quit();
			Looper.loop();
		}
	};
	/**
	 * Index of the shown guide page, from 0. The checks below treat 3 as the last.
	 */
	int currentPage;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme applies when the window is created.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);
		int width = getWindowManager().getDefaultDisplay().getWidth();
		FLING_MIN_DISTANCE = width / 3;
		setContentView(R.layout.load); // 预览界面

		initViews();

		preference = getSharedPreferences("scrren", MODE_PRIVATE);

		boolean flag = preference.getBoolean("flag", false);

		if (flag) {
			thread.start();
			flipper.setVisibility(View.GONE);
			version.setVisibility(View.VISIBLE);
		} else {
			// onDown returns false, so the detector leaves the down event unclaimed. Making the
			// layout long-clickable lets the view claim it, so the rest of the gesture still
			// reaches onTouch.
			layout.setOnTouchListener(this);
			layout.setLongClickable(true);
			leftin = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
			leftout = AnimationUtils.loadAnimation(this, R.anim.push_left_out);

			rightin = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
			rightout = AnimationUtils
					.loadAnimation(this, R.anim.push_right_out);

			// Saved as soon as the guide shows, so the guide appears only once even if it is left
			// early.
			preference.edit().putBoolean("flag", true).commit();
			detector.setOnDoubleTapListener(onDoubleTapListener);

		}
	}

	/**
	 * 等待两秒后打开主界面
	 */
	private void open() {
		// Loops until the clock passes currTime + 2000. If that time has already passed, it falls
		// straight through.
		while (currTime + 2000 >= System.currentTimeMillis()) {
		}

		Intent intent = new Intent(this, TabHostActivity.class);
		startActivity(intent);
		finish();

	}

	private void initViews() {
		detector = new GestureDetector(this);
		version = (TextView) findViewById(R.id.versionName);
		layout = (RelativeLayout) findViewById(R.id.linearLayout1);
		flipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
		flipper.setDisplayedChild(0);
		String versionName="V1.0";
		try {
			String packageName = this.getPackageName();
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_CONFIGURATIONS);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
		}
		version.setText(versionName);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Start x minus end x above the threshold is a leftward swipe, which moves forward.
		// Example: width 480 gives 160, so a swipe from x 400 to 200 covers 200 and shows the next
		// page. On page 3 the count becomes 4, which opens TabHostActivity.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// 下一页
			currentPage++;
			if (currentPage > 3) {
				Intent intent = new Intent(this, TabHostActivity.class);
				startActivity(intent);
				finish();
			} else {
				flipper.setInAnimation(leftin);
				flipper.setOutAnimation(leftout);
				flipper.showNext();
			}
			Log.i("tag", "page: " + currentPage);
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// 前一页
			if (currentPage > 0) {
				flipper.setInAnimation(rightin);
				flipper.setOutAnimation(rightout);
				flipper.showPrevious();
				currentPage--;
			} else {
				// A backward swipe on the first page changes nothing.
				currentPage = 0;
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	/**
	 * Every tap callback acts only on the last page (index 3), and only once: a double tap calls
	 * several of them. Each returns true so the tap counts as handled.
	 */
	GestureDetector.OnDoubleTapListener onDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (currentPage == 3 && !isFinishing()) {
				Intent intent = new Intent(Loading.this, TabHostActivity.class);
				startActivity(intent);
				finish();
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (currentPage == 3 && !isFinishing()) {
				Intent intent = new Intent(Loading.this, TabHostActivity.class);
				startActivity(intent);
				finish();
			}
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			if (currentPage == 3 && !isFinishing()) {
				Intent intent = new Intent(Loading.this, TabHostActivity.class);
				startActivity(intent);
				finish();
			}
			return true;
		}

	};
}
