/*
 * Handles the rest of an app update: parsing the check response, downloading the APK with
 * notification progress, opening the installer and fetching an occasional server message.
 * downloadApk streams the file on a worker thread and posts coded messages to handler. The handler
 * splits the "&"-joined payloads and drives ElvesNotification on the thread that built this
 * object. notifyMessage allows the message request at most once per seven days, using a timestamp
 * kept in SharedPreferences.
 */
package com.lorremex.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.drararel.astro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtils {

	Context context;
	ElvesNotification notification;
	private StringBuffer messageurl = new StringBuffer(
	"http://message.update-service.example/message.php?type=android");
	
	public UpdateUtils(Context context) {
		this.context = context;
		notification = new ElvesNotification(context);
	}

	/**
	 * Copies only the result, url and tips keys that are present. If the input is not valid JSON,
	 * the map comes back empty, not null.
	 */
	public static HashMap<String, String> parseUpdate(String updateInfo) {
		HashMap<String, String> update = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(updateInfo);
			if (json.has("result")) {
				update.put("result", json.getString("result"));
			}
			if (json.has("url")) {
				update.put("url", json.getString("url"));
			}
			if (json.has("tips")) {
				update.put("tips", json.getString("tips"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("UpdateUtils", e.getMessage());
		}
		return update;
	}

	// 999999: download finished, 888888: download failed, 777777: progress update
	Handler handler = new Handler() {
		// Payload fields are read by position in the order downloadApk joins them. Finish and fail
		// carry the file path and notification id. Progress carries downloaded bytes, total, file
		// name and id, e.g. "51200&204800&app.apk&12345".
		public void handleMessage(Message msg) {
			if (msg.what == 999999) {
				String result = (String) msg.obj;
				String fileName = result.split("&")[0];
				int notifyId = Integer.parseInt(result.split("&")[1]);
				notification.notifySuccessed(notifyId, R.drawable.stat_sysl_complete, fileName);
			}
			else if(msg.what == 888888){
				String result = (String) msg.obj;
				String fileName = result.split("&")[0];
				int notifyId = Integer.parseInt(result.split("&")[1]);
				notification.notifyFailed(notifyId, R.drawable.stat_sysl_complete, fileName);
			}
			else if(msg.what == 777777){
				String result = (String) msg.obj;
				int total = Integer.parseInt(result.split("&")[1]);
				int progress = Integer.parseInt(result.split("&")[0]);
				String filename = result.split("&")[2];
				int notifyId = Integer.parseInt(result.split("&")[3]);
				notification.notificationing(notifyId, android.R.drawable.stat_sys_download, total, progress, filename);
			}
		};
	};

	/**
	 * Creates filepath if it is missing and saves the file under the last path segment of url. For
	 * example, /sdcard/dl with a url ending in /app.apk gives /sdcard/dl/app.apk.
	 */
	public void downloadApk(final String filepath, final String url) {
		new Thread() {
			public void run() {
				boolean isDownSuccess = false;
				// Every message of this download carries this id, so they all update one
				// notification.
				int notifyId = (int) System.currentTimeMillis();
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				String fileName = filepath + "/";
				File tempFile = new File(filepath);
				if (!tempFile.exists()) {
					tempFile.mkdirs();
				}
				HttpURLConnection conn = null;
				FileOutputStream out = null;
				InputStream in = null;
				try {

					Log.i("url", url);
					URL myURL = new URL(url);
					conn = (HttpURLConnection) myURL.openConnection();
					conn.setConnectTimeout(30 * 1000);
					conn.connect();
					in = conn.getInputStream();
					// getContentLength returns -1 when the server sends no length, so total can be
					// -1 in progress messages.
					int total = conn.getContentLength();
					int downloadLength = 0;
					String filename = Uri.parse(url).getLastPathSegment();
					fileName = fileName + filename;
					out = new FileOutputStream(fileName);
					byte[] b = new byte[1024];
					int temp = 0;
					int i = 0;
					while ((temp = in.read(b)) != -1) {
						downloadLength = downloadLength + temp;
						out.write(b, 0, temp);
						out.flush();
						i++;
						// Progress is posted on every 51st read of up to 1024 bytes, which keeps
						// notification updates well below one per chunk.
						if(i>50){
							Message msg = handler.obtainMessage(777777, downloadLength+
									"&"+total+"&" + filename+"&"+notifyId);
							handler.sendMessage(msg);
							i=0;
						}
					}
					// Reached only when the stream ends without an exception.
					isDownSuccess = true;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally { // 关闭http链接，io关闭
					// If the failure comes before the file name is known, fileName is still the
					// directory path followed by "/".
					if(!isDownSuccess){
						Message msg = handler.obtainMessage(888888, fileName+"&"+notifyId);
						handler.sendMessage(msg);
					}else{
						Message msg = handler.obtainMessage(999999, fileName+"&"+notifyId);
						handler.sendMessage(msg);
					}
					if (conn != null) {
						conn.disconnect();
					}
					try {
						if (in != null){
							in.close();
						}
						if (out != null){
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	public static void installApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + path),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * True only when external storage is mounted with write access; a read-only mount returns
	 * false.
	 */
	public static boolean sdIsExit() {
		String sdcardState = Environment.getExternalStorageState();
		return sdcardState.equals(Environment.MEDIA_MOUNTED);
	}
	
	public void notifyMessage(int icon, String packageName,String version){
		
		SharedPreferences prefer = context.getSharedPreferences("elves_preference", Context.MODE_PRIVATE);
		long lasttime  = prefer.getLong("receive_time", 0);
		// Fetches only when no time is stored or the last fetch is more than 7 days old.
		// 1000*24*3600*7 is 604,800,000 ms, which still fits in an int.
		if(lasttime==0||lasttime<(System.currentTimeMillis()-1000*24*3600*7))
		{
			// The time is saved before the request, so a failed or empty response still waits
			// another week.
			prefer.edit().putLong("receive_time", System.currentTimeMillis()).commit();
			int notifyId = (int) System.currentTimeMillis();
			// Runs the HTTP request on the calling thread, so notifyMessage must not be called on
			// the main thread.
			String info = requestMessage(packageName,version);
			if(!TextUtils.isEmpty(info))
				notification.notifyMessage(notifyId, icon, packageName, info);
		}
	}
	
	/**
	 * Returns the body decoded as UTF-8 only for status 200 with an entity. Otherwise it returns
	 * the empty string, which notifyMessage treats as nothing to show.
	 */
	private String requestMessage(String packageName, String version) {
		String response_message = "";
		HttpClient client = new DefaultHttpClient();
		// Each request appends its parameters to a copy, so the base address stays as it is.
		StringBuffer messageurl = new StringBuffer(this.messageurl);
		// Only the package name is URL-encoded; the version is appended exactly as passed.
		messageurl.append("&name="+URLEncoder.encode(packageName));
		messageurl.append("&version="+version);
		HttpGet request = new HttpGet(messageurl.toString());
		try {
			HttpResponse response = client.execute(request);
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					if (response.getEntity() != null) {
						response_message = EntityUtils.toString(response.getEntity(),
								"utf-8");
					}
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return response_message;

	}
}
