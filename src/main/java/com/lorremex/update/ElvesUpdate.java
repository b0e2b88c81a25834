/*
 * Checks with an update service whether a newer build exists. isUpdate writes a GET query with the
 * version code and package name into the shared static url. requestUpdate fetches that address on
 * a new thread, and the response body goes back to the callback through a Handler.
 */
package com.lorremex.update;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ElvesUpdate {

	static final String URL = "http://api.update-service.example/api/api_open.php?c=other&a=version&from=android&";
	/**
	 * Filled by isUpdate and read by requestUpdate on the worker thread; each call replaces the
	 * whole address.
	 */
	static StringBuffer url;

	public static void isUpdate(int versionCode, String packageName,
			final UpdateCallBack callback) {
		url = new StringBuffer(URL);
		url.append("version=").append(versionCode);
		url.append("&name=").append(packageName);
		// The Handler is created on the calling thread, so updateSuccess runs there; that thread
		// must have a Looper, such as the main thread.
		final Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				String result = (String) msg.obj;
				callback.updateSuccess(result);
			};
		};
		new Thread() {
			public void run() {
				String result = requestUpdate();
				Message msg = handler.obtainMessage(1, result);
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Returns the body only for HTTP 200. Any other status or a caught exception yields the empty
	 * string, so the callback gets "" rather than null.
	 */
	private static String requestUpdate() {
		String response_message = "";
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url.toString());
		try {
			HttpResponse response = httpClient.execute(request);
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					response_message = EntityUtils.toString(response.getEntity());
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.i("Update", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("Update", e.getMessage());
		}
		return response_message;
	}

}
