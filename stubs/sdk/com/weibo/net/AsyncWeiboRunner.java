/*
 * Stand-in for the Weibo SDK, written from the app's calls: sends a request with the signed-in
 * token to the Weibo server on a background thread and hands the server's answer to the listener.
 */
package com.weibo.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncWeiboRunner {
	private Weibo mWeibo;

	public AsyncWeiboRunner(Weibo weibo) {
		mWeibo = weibo;
	}

	public void request(Context context, final String url, final WeiboParameters params, final String httpMethod,
			final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					Token token = mWeibo.getAccessToken();
					if (token != null) {
						params.add("access_token", token.getToken());
					}
					String query = params.encode();
					HttpURLConnection conn;
					if ("GET".equals(httpMethod)) {
						conn = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + query).openConnection();
					} else {
						conn = (HttpURLConnection) new URL(url).openConnection();
					}
					conn.setRequestMethod(httpMethod);
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					if (token != null && Utility.mAuth != null) {
						conn.setRequestProperty("Authorization", Utility.mAuth.getAuthorization(token));
					}
					if (!"GET".equals(httpMethod)) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream os = conn.getOutputStream();
						os.write(query.getBytes("UTF-8"));
						os.close();
					}
					int status = conn.getResponseCode();
					InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
					String body = read(is);
					conn.disconnect();
					if (status == 200) {
						listener.onComplete(body);
					} else {
						listener.onError(new WeiboException(body, status));
					}
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}

	private static String read(InputStream is) throws IOException {
		if (is == null) {
			return "";
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		is.close();
		return bos.toString("UTF-8");
	}

	public static interface RequestListener {
		public void onComplete(String response);

		public void onIOException(IOException e);

		public void onError(WeiboException e);
	}
}
