/*
 * Stand-in for the Weibo SDK, written from the app's calls: the parameters of a request, in the
 * order they were added.
 */
package com.weibo.net;

import android.util.Base64;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.ArrayList;

public class WeiboParameters {
	private ArrayList<String> mKeys = new ArrayList<String>();
	private ArrayList<String> mValues = new ArrayList<String>();

	public void add(String key, String value) {
		mKeys.add(key);
		mValues.add(value);
	}

	/**
	 * key=value&... form-encoded in UTF-8; a null value is sent empty. "pic" names a local picture
	 * file: its bytes are sent, base64-encoded, in place of the path.
	 */
	String encode() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mKeys.size(); i++) {
			if (i > 0) {
				sb.append('&');
			}
			String value = mValues.get(i) == null ? "" : mValues.get(i);
			if ("pic".equals(mKeys.get(i))) {
				RandomAccessFile file = new RandomAccessFile(value, "r");
				byte[] bytes = new byte[(int) file.length()];
				file.readFully(bytes);
				file.close();
				value = Base64.encodeToString(bytes, Base64.NO_WRAP);
			}
			sb.append(URLEncoder.encode(mKeys.get(i), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		return sb.toString();
	}
}
