/*
 * Drives the app from launch to its main screen under Robolectric and prints what each screen
 * shows. The test resolves the launcher activity, starts it and flings four times leftward through
 * the guide. It then starts the activity the guide launched and waits for the sign grid in its
 * first tab to have children. Last, it prints the visible texts and saves the drawn main screen as
 * a PNG.
 */
package com.drararel.astro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.drararel.astro.activity.Loading;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the host (Robolectric) opens the app from its launcher intent, a
 * user flings through the guide, and each screen reached is printed with its visible texts. The
 * main screen is written to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) throws if no activity answers the launcher intent.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Loading loading = (Loading) TestSupport.start(launch).setup().get();
		for (int page = 1; page <= 4; page++) {
			show("guide page " + page, loading);
			// Each fling runs from x 300 to x 20 with velocity -2000, a fast leftward swipe, and
			// calls the guide's onFling directly instead of dispatching touch events.
			MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0);
			MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 20, 200, 0);
			loading.onFling(down, up, -2000, 0);
		}
		// The intent the guide started after the last fling; the cast fails unless that activity
		// is a TabActivity.
		Intent next = shadowOf(loading).getNextStartedActivity();
		TabActivity main = (TabActivity) TestSupport.start(next).setup().get();
		Activity tab = TestSupport.openTab(main);
		TestSupport.waitFor("the sign grid", () -> {
			GridView grid = tab.findViewById(R.id.gridview);
			return grid != null && grid.isShown() && grid.getChildCount() > 0;
		});
		SystemClock.sleep(100);
		show("main screen", main);
		View root = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		// try-with-resources closes the stream even if compress throws; the path is relative to
		// the working directory.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("main screen picture: " + png.getAbsolutePath());
	}

	private static void show(String what, Activity activity) {
		System.out.println("== " + what + " (" + activity.getClass().getSimpleName() + ")");
		for (String text : TestSupport.visibleTexts(activity.getWindow().getDecorView())) {
			System.out.println("   " + text);
		}
	}
}
