/*
 * Static helpers fetch data over HTTP. GET requests return a decoded bitmap, a raw stream, a
 * string body or a parsed JSON object, and form POSTs return the response body. Each call builds
 * its own client, so calls share no state. The methods report failure differently: some return
 * null, getBeautifulData and tijiao throw on network errors, tijiao returns "0" on a non-200
 * status, and requestCount returns an empty string.
 */
package com.drararel.astro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 获取网络数据
 * 
 */
public class GetNetData {

	/* 获得细节图片不用库 */
	public static Bitmap requestImg(String imgUrl) {
		// Stays null when the status is not 200, when the request throws, or when BitmapFactory
		// cannot decode the stream.
		Bitmap img = null;
		HttpClient client = new DefaultHttpClient();
		try {
			// The URL is percent-decoded before the request, so %2F is sent as a literal slash and
			// a plus sign becomes a space.
			imgUrl = URLDecoder.decode(imgUrl, "utf-8");
			HttpGet get = new HttpGet(imgUrl);
			HttpResponse responses = client.execute(get);
			if (responses.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream input = responses.getEntity().getContent();
				img = BitmapFactory.decodeStream(input);
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, so the client's connections are released whether or not the
			// download succeeded.
			client.getConnectionManager().shutdown();
		}
		return img;
	}

	/* 获取网络输入流 */
	public static InputStream requestStream(String streamUrl) {
		// Null is returned when the URL is malformed or the stream cannot be opened; otherwise the
		// caller owns the stream and must close it.
		InputStream is = null;
		try {
			URL url = new URL(streamUrl);
			url.openConnection();
			is = url.openStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * get方式请求
	 * 
	 * @param strUrl
	 * @return
	 */
	public static String getHttpResponse(String strUrl) {
		// Null means either a non-200 status or an exception, and callers cannot tell the two
		// apart.
		String result = null;
		try {
			HttpGet httpRequest = new HttpGet(strUrl);
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * get方式请求，返回JSON对象
	 * 
	 * @param strUrl
	 * @return
	 */
	public static JSONObject getBeautifulData(String strUrl) throws Exception{
			HttpGet httpRequest = new HttpGet(strUrl);
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			// Stays null for a non-200 status or an empty body, while network errors and malformed
			// JSON propagate to the caller.
			JSONObject object = null;
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				if(!TextUtils.isEmpty(result)){
					object = new JSONObject(result);
				}
			}
		return object;
	}

	/**
	 * 提交表单
	 */
	public static String tijiao(String strUrl,
			List<NameValuePair> nameValuePairs) throws Exception {
		HttpPost httpRequest = new HttpPost(strUrl);
		HttpClient httpClient = new DefaultHttpClient();
		// Returned when the status is not 200 or the response has no entity; network and encoding
		// errors are thrown instead.
		String msg = "0";
		UrlEncodedFormEntity se = new UrlEncodedFormEntity(nameValuePairs,
				"utf-8");
		httpRequest.setEntity(se);
		HttpResponse httpResponse = httpClient.execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				msg = EntityUtils.toString(httpResponse.getEntity());
			}
		}
		return msg;

	}

	/**
	 * Posts the form with 20-second socket and connect timeouts and returns the body. It returns
	 * an empty string on a non-200 status or on any exception, which is only logged.
	 */
	public static String requestCount(Context context, String url,
			ArrayList<NameValuePair> nameValuePairs) {
		HttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost(url);
		String responseBody = "";
		try {
			// set connection time out
			client.getParams().setIntParameter(
					CoreConnectionPNames.SO_TIMEOUT, 20000);
			client.getParams().setIntParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			UrlEncodedFormEntity formentity = new UrlEncodedFormEntity(
					nameValuePairs, "utf-8");
			request.setEntity(formentity);
			HttpResponse httpResponse = client.execute(request);
			if (httpResponse != null
					&& httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				responseBody = EntityUtils.toString(httpResponse.getEntity());
			}

		} catch (Exception e) {
			Log.e("connet", "exception: " + e.getMessage());
		}
		return responseBody;
	}
}
