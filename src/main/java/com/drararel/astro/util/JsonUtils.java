/*
 * Parses JSON response strings into list items, comment maps and count values. On malformed input
 * it returns an empty collection instead of throwing. The list parsers drop single broken entries
 * and keep the rest. isContains checks a URL's scheme against the shared static set, and
 * parseTagsDetail uses it to decide whether an entry is an ad.
 */
package com.drararel.astro.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.drararel.astro.bean.ListItemObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	static String TAG = "JsonUtils";

	/** Network URL scheme */
	private static final HashSet<String> sNetworkScheme = new HashSet<String>();

	static {
		// Only these exact lowercase schemes match, so a URL starting with HTTP: fails the set
		// lookup.
		sNetworkScheme.add("http");
		sNetworkScheme.add("https");
	}

	/**
	 * 解析json
	 * 
	 * @return
	 */
	public static ArrayList<ListItemObject> parseTagsDetail(String result) {
		// An invalid JSON string or a missing list array yields this empty list, never null.
		ArrayList<ListItemObject> datas = new ArrayList<ListItemObject>();
		JSONObject object = null;
		try {
			object = new JSONObject(result);
		} catch (JSONException e) {
		}
		if (object != null && object.has("list")) {
			JSONArray array = null;
			try {
				array = object.getJSONArray("list");
			} catch (JSONException e) {
			}
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					// Each entry has its own try, so a missing required key such as width drops
					// just that entry and the loop goes on to the next.
					try {
						ListItemObject data = new ListItemObject();
						JSONObject json = array.getJSONObject(i);
						data.setWid(json.getString("id"));
						data.setMid(json.getString("mid"));
						String imgUrl;

						String text = json.getString("text");
						if (!TextUtils.isEmpty(text)) {
							// The text is stored URL-decoded, and an empty value is stored as an
							// empty string.
							text = URLDecoder.decode(text, "utf-8");
							data.setContent(text);
						} else {
							data.setContent("");
						}

						String path = json.getString("image2");

						String is_gif = json.getString("is_gif");
						// The image URL is rewritten by suffix. With is_gif "0", a path ending
						// x_2.jpg becomes x_6.jpg; otherwise a path ending x_2.gif becomes
						// x_a_5.jpg. A path without the matching suffix is kept unchanged.
						if("0".equals(is_gif)){
							imgUrl = path.replace("_2.jpg", "_6.jpg");
							data.setImgUrl(imgUrl); 
						} else {
							 imgUrl = path.replace("_2.gif", "_a_5.jpg");
							 data.setImgUrl(imgUrl); 
						}
							
						data.setAddtime(json.getString("passtime"));
						data.setName(json.getString("name"));
						data.setWidth(json.getInt("width"));
						data.setHeight(json.getInt("height"));
						data.setWeibo(json.getString("url"));
						data.setUid(json.getString("uid"));
						data.setType(json.getString("type"));
						data.setRepost(json.getString("repost"));
						data.setComment(json.getString("comment"));
						data.setFavorite(json.getInt("favourite"));
						data.setLove(json.getInt("love"));
						data.setIs_gif(json.getString("is_gif"));
						data.setProfile(json.getString("profile_image"));
						// An entry counts as an ad only when adsense holds a non-empty url with an
						// http or https scheme. The ad url and type are still stored whenever url
						// is non-empty, even if the scheme check fails.
						if (json.has("adsense")) {
							JSONObject ad = json.getJSONObject("adsense");
							if (TextUtils.isEmpty(ad.getString("url"))) {
								data.setIs_ad(false);
							} else {
								data.setIs_ad(isContains(ad.getString("url")));
								data.setAd_url(ad.getString("url"));
								data.setAd_type(ad.getString("url_type"));
							}
						} else {
							data.setIs_ad(false);
						}
						datas.add(data);
					} catch (JSONException e) {
						Log.e(TAG, "parseTags " + e.getMessage());
					} catch (Exception e) {
						Log.e(TAG, "exception " + e.getMessage());
					}
				}
				return datas;
			}
		}
		return datas;
	}

	public static HashMap<String, String> parseCommendResult(String result) {
		// Only the result and count keys present in the JSON are copied, as strings, and bad JSON
		// gives an empty map.
		HashMap<String, String> datas = new HashMap<String, String>();
		JSONObject json = null;
		try {
			json = new JSONObject(result);
		} catch (JSONException e) {

		}
		if (json != null) {
			try {
				if (json.has("result")) {
					datas.put("result", json.getString("result"));
				}
				if (json.has("count")) {
					datas.put("count", json.getString("count"));
				}
			} catch (JSONException e) {

			}
		}
		return datas;
	}

	/**
	 * 解析评论列表
	 * 
	 * @param result
	 * @return
	 */
	public static ArrayList<HashMap<String, String>> parseCommends(String result) {
		ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
		JSONObject object = null;
		try {
			object = new JSONObject(result);
		} catch (JSONException e) {
			Log.i(TAG, "parseTags " + e.getMessage());
		}
		if (object != null && object.has("data")) {
			JSONArray array = null;
			try {
				array = object.getJSONArray("data");
			} catch (JSONException e) {
			}
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					HashMap<String, String> data = null;
					JSONObject json = null;
					try {
						json = array.getJSONObject(i);
					} catch (JSONException e) {

					}
					// An entry is kept only if it has a non-empty user object. If content is
					// missing, the entry is still added but lacks both content and ctime.
					if (json != null) {
						try {
							data = new HashMap<String, String>();
							data.put("content", json.getString("content"));
							data.put("ctime", json.getString("ctime"));
						} catch (JSONException e) {
						}
						JSONObject userobject = null;
						try {
							userobject = json.getJSONObject("user");
						} catch (JSONException e) {

						}
						try {
							if (userobject != null && userobject.length() > 0) {
								if(TextUtils.isEmpty(userobject.getString("profile_image"))){
									// A blank avatar becomes "default" followed by a random number
									// below 1000, so entries without an image get differing
									// values.
									double random = Math.random()*1000;
									data.put("profile_image", "default"+random);
								}else{
									data.put("profile_image", userobject.getString("profile_image"));
								}
								
								data.put("username", userobject.getString("username"));
								datas.add(data);
							}
						} catch (JSONException e) {
						}
					}
				}
				return datas;
			}
		}
		return datas;
	}

	public static boolean isContains(String urlString) {
		// Relative or scheme-less strings give a null scheme and so return false.
		Uri uri = Uri.parse(urlString);
		String scheme = uri.getScheme();
		return !TextUtils.isEmpty(scheme)
				&& sNetworkScheme.contains(scheme);
	}

	public static HashMap<String, Integer> parseTotalAndMaxid(String result) {
		HashMap<String, Integer> datas = new HashMap<String, Integer>();
		JSONObject json = null;
		try {
			json = new JSONObject(result);
			if (json.has("info")) {
				// Both values are read before either is stored, so the map gets total (taken from
				// count) and maxid together or neither.
				JSONObject o = json.getJSONObject("info");
				int counts = o.getInt("count");
				int maxid = o.getInt("maxid");
				datas.put("total", counts);
				datas.put("maxid", maxid);
			}
		} catch (JSONException e) {

		}
		return datas;
	}
}
