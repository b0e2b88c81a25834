/*
 * Downloads files one after another in a started service. Each onStartCommand shows a waiting
 * notification with a new id and queues a download on a single-thread executor, so requests run in
 * arrival order. The worker streams the response into apkPath and reports progress, success or
 * failure as messages to a main-thread Handler. On success or failure the handler updates that
 * request's notification, lowers the running count and stops the service when it reaches zero.
 */
package com.lorremex.update;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.drararel.astro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台下载推荐应用：一次下载一个，排队的显示等待，下载中显示进度，完成后显示成功或失败
 */
public class DownloadServer extends Service {
	ElvesNotification notification;
	ExecutorService queue = Executors.newSingleThreadExecutor();
	/**
	 * Changed only on the main thread, in onStartCommand and in the handler, so it needs no
	 * locking.
	 */
	int running = 0;// 未完成的下载数

	// 1: progress, 2: success, 3: failed
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String[] info = (String[]) msg.obj;
			if (msg.what == 1) {
				notification.notificationing(msg.arg1, android.R.drawable.stat_sys_download,
						Integer.parseInt(info[1]), Integer.parseInt(info[0]), info[2]);
			} else {
				if (msg.what == 2) {
					notification.notifySuccessed(msg.arg1, R.drawable.stat_sysl_complete, info[0]);
				} else {
					notification.notifyFailed(msg.arg1, R.drawable.stat_sysl_complete, info[0]);
				}
				running--;
				if (running == 0) {
					stopSelf();
				}
			}
		};
	};

	@Override
	public void onCreate() {
		super.onCreate();
		notification = new ElvesNotification(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String apkPath = intent.getStringExtra("apkPath");
		final String url = intent.getStringExtra("url");
		final String apkName = intent.getStringExtra("apkName");
		// The current time in milliseconds, cut to int, is this request's notification id and
		// travels with every later message as arg1.
		final int notifyId = (int) System.currentTimeMillis();
		running++;
		notification.notifyWait(notifyId, R.drawable.icon, 0, 0, apkName);
		queue.execute(new Runnable() {
			public void run() {
				download(notifyId, apkPath, url, apkName);
			}
		});
		// With START_NOT_STICKY the system does not restart the service with a null intent, so the
		// intent read above comes from a real start request.
		return START_NOT_STICKY;
	}

	private void download(int notifyId, String apkPath, String url, String apkName) {
		new File(apkPath).mkdirs();
		// The file is named after the last path segment of the URL; the final message reports this
		// full path.
		String fileName = apkPath + "/" + Uri.parse(url).getLastPathSegment();
		boolean isDownSuccess = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30 * 1000);
			// getContentLength returns -1 when the server sends no length, and the progress
			// messages then carry -1 as the total.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(fileName);
			byte[] b = new byte[1024];
			int temp, downloadLength = 0, i = 0;
			while ((temp = in.read(b)) != -1) {
				out.write(b, 0, temp);
				downloadLength += temp;
				// A progress message goes out on every 51st read of up to 1 KB, and also whenever
				// the byte count equals the total, so the notification is not updated on every
				// chunk.
				if (++i > 50 || downloadLength == total) {
					handler.obtainMessage(1, notifyId, 0,
							new String[] { downloadLength + "", total + "", apkName }).sendToTarget();
					i = 0;
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			isDownSuccess = true;
		} catch (Exception e) {
			Log.e("DownloadServer", "download " + url + ": " + e);
		}
		// This final message is what lets the handler lower running and eventually stop the
		// service.
		handler.obtainMessage(isDownSuccess ? 2 : 3, notifyId, 0, new String[] { fileName }).sendToTarget();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdown lets queued tasks finish but accepts no new ones.
		queue.shutdown();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
