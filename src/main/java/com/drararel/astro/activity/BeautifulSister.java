/*
 * Shows a paged, pull-to-refresh list of picture items fetched as JSON, and opens a tapped
 * picture's link in BeautifulWebActivity. LoadBeautifulTask appends a page and
 * RefreshBeautifulTask replaces the list with page 1. Both fetch on the worker thread through
 * getBeautifulListData, then post a numbered message to handler from the UI thread. handler shows
 * the list, caches it through CollectDB, notifies the adapter or shows a toast. beautifulList,
 * pageno and position are shared: the scroll listener advances pageno and records position before
 * each load, and both refresh paths reset them to 1 and 0.
 */
package com.drararel.astro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drararel.astro.R;
import com.drararel.astro.activity.AsyncImageLoader.ImageCallback;
import com.drararel.astro.activity.CustomListView.OnRefreshListener;
import com.drararel.astro.db.CollectDB;
import com.drararel.astro.util.GetNetData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *美女姐姐
 *
 */
public class BeautifulSister extends Activity implements OnClickListener {
	LinearLayout progressbar;
	CustomListView lvbeautiful;
	/**
	 * pageno is the 1-based page last requested; pageSize is both the request size and the
	 * threshold handler uses to decide whether to cache.
	 */
	int pageno = 1, pageSize = 10;
	JSONArray jsonArray;
	Button refresh_btn;
	TextView title_txt;
	/**
	 * Kept so the inner classes and anonymous listeners can use the activity as a Context.
	 */
	BeautifulSister instance;
	BeautifulAdapter beautifulAdapter;
	/**
	 * Each row maps numIid, title, picUrl, clickUrl, width and height to strings. Both tasks and
	 * the adapter share this one list, and it is changed only in onPostExecute on the UI thread.
	 */
	ArrayList<HashMap<String, String>> beautifulList = new ArrayList<HashMap<String, String>>();
	CollectDB database;
	/**
	 * position is the list size when the latest next-page load began, or 0 after the first load or
	 * a refresh. screenWidth is in pixels and is read once in onCreate for row sizing.
	 */
	int position,screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beautiful);
		instance = this;
		
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		initMainViews();
		// Without a network the first page is never requested. The list stays hidden until the
		// refresh button makes it visible.
		if (isNetworkAvailable()) {
			initData();
		} else {
			progressbar.setVisibility(View.GONE);
			Toast.makeText(instance, R.string.nonet, 2000).show();
		}
	}

	void initMainViews() {
		database = new CollectDB(this);
		lvbeautiful = (CustomListView) findViewById(R.id.listview_beautiful);
		progressbar = (LinearLayout) findViewById(R.id.progress_layout);
		title_txt = (TextView) findViewById(R.id.title_center_txt);
		refresh_btn = (Button) findViewById(R.id.refresh_btn);
		refresh_btn.setOnClickListener(this);
		refresh_btn.setVisibility(View.VISIBLE);
		title_txt.setText(R.string.main_beautiful);
		lvbeautiful.setOnRefreshListener(refreshListener);
		lvbeautiful.setOnScrollListener(scrollListener);
		// Stays hidden until handler message 1 first shows it.
		lvbeautiful.setVisibility(View.GONE);
	}

	void initData() {
		// Requests page 1 while position is still 0, so the result is routed to message 1.
		new LoadBeautifulTask().execute(pageno, pageSize);
	}

	/**
	 * Message codes: 1 shows and binds the list, 2 means no more pages, 3 means nothing new or a
	 * failed first load or refresh, and 4 means a page was appended. Each message is posted from
	 * onPostExecute, so handleMessage runs later on the same UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressbar.setVisibility(View.GONE);
				lvbeautiful.setVisibility(View.VISIBLE);
				// Only a list of at most one page replaces the cached copy, so appended pages are
				// never written to the database.
				if (beautifulList.size() <= pageSize) {
					// 缓存数据
					database.deleteBeautiful();
					database.addBeautiful(beautifulList);
				}
				// The adapter is set only once, when the first data arrives; later changes only
				// notify it.
				if (beautifulAdapter == null) {
					beautifulAdapter = new BeautifulAdapter();
					lvbeautiful.setAdapter(beautifulAdapter);
				} else {
					beautifulAdapter.notifyDataSetChanged();
				}
				lvbeautiful.onRefreshComplete();
				lvbeautiful.setSelection(1);
				break;
			// Reached when a next-page load added nothing. position then still equals the list
			// size, so the scroll listener requests no more pages until a refresh resets position
			// to 0.
			case 2:
				Toast.makeText(instance, "暂无更多数据可浏览", 1000).show();
				break;
			case 3:
				Toast.makeText(instance, "暂无新内容", 1000).show();
				lvbeautiful.onRefreshComplete();
				lvbeautiful.setSelection(1);
				progressbar.setVisibility(View.GONE);
				break;

			// After an appended page, the adapter only needs to re-read the grown beautifulList;
			// the cache is left as it was.
			case 4:
				if (beautifulAdapter != null) {
					beautifulAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;

			}
		}
	};

	/**
	 * Called with (pageno, pageSize) and appends the parsed rows to beautifulList.
	 */
	public class LoadBeautifulTask extends
			AsyncTask<Integer, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Integer... params) {
			return getBeautifulListData(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Each task parses its own result, so overlapping loads do not read each other's page.
			if (result != null) {
				if (result.has("GoodsList")) {
					try {
						// The shared jsonArray field is overwritten by every task that parses a
						// result.
						jsonArray = result.getJSONArray("GoodsList");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("numIid", jsonObject.getString("NumIid"));
							map.put("title", jsonObject.getString("Title"));
							map.put("picUrl", jsonObject.getString("PicUrl"));
							map.put("clickUrl",
									jsonObject.getString("ClickUrl"));
							map.put("width", jsonObject.getString("Width"));
							map.put("height", jsonObject.getString("Height"));
							beautifulList.add(map);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// position is 0 until the first scroll-to-end, and again from a refresh. After that it
				// holds the list size before the page was requested, so an equal size means the page
				// added nothing.
				if (position == 0) {
					handler.sendEmptyMessage(1);
				} else if (position == beautifulList.size()) {
					handler.sendEmptyMessage(2);
				} else if (beautifulList.size() >= position + 1) {
					handler.sendEmptyMessage(4);
				}
			} else {
				// A failed request also sends message 3, which hides the progress bar.
				handler.sendEmptyMessage(3);
			}
		}
	}

	/**
	 * Always started with page 1, after position has been reset to 0.
	 */
	public class RefreshBeautifulTask extends
			AsyncTask<Integer, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Integer... params) {
			return getBeautifulListData(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// A refresh replaces the list only when the new first page has at least one item. An
			// empty page, a failed request or an unreadable answer keeps the old items and reports
			// message 3.
			if (result != null) {
				if (result.has("GoodsList")) {
					try {
						// Parsing into tempList is what keeps the old items on failure: an
						// exception midway throws away the partial rows.
						ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
						jsonArray = result.getJSONArray("GoodsList");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("numIid", jsonObject.getString("NumIid"));
							map.put("title", jsonObject.getString("Title"));
							map.put("picUrl", jsonObject.getString("PicUrl"));
							map.put("clickUrl",
									jsonObject.getString("ClickUrl"));
							map.put("width", jsonObject.getString("Width"));
							map.put("height", jsonObject.getString("Height"));
							tempList.add(map);
						}
						if (!tempList.isEmpty()) {
							beautifulList.clear();
							beautifulList.addAll(tempList);
							// Example: 10 rows arrive and 10 is not more than pageSize, so message
							// 1 rewrites the cache with them.
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(3);
						}
					} catch (JSONException e) {
						Log.e("beautiful", e.getMessage());
						handler.sendEmptyMessage(3);
					}
				} else {
					handler.sendEmptyMessage(3);
				}
			} else {
				handler.sendEmptyMessage(3);
			}
		}
	}

	/**
	 * Runs on the AsyncTask worker thread. Returns this request's parsed response, or null when it
	 * failed.
	 */
	public JSONObject getBeautifulListData(int pageno, int pageSize) {
		JSONObject object = null;
		StringBuilder sBuilder = new StringBuilder();
		// Example: pageno 2 and pageSize 10 give the query pageno=2&pageSize=10.
		sBuilder.append("http://www.shop.example/tshop/GetGoodsList.aspx?pageno=").append(pageno)
				.append("&pageSize=").append(pageSize);
		try {
			object = GetNetData.getBeautifulData(sBuilder.toString());
		} catch (Exception e) {
			// Any exception from the fetch is logged here, and the method returns the null it
			// started with.
			Log.e("beautiful", e.getMessage());
		}
		return object;
	}

	/**
	 * One row per beautifulList entry, read live from the list. One image loader is shared by
	 * every row.
	 */
	class BeautifulAdapter extends BaseAdapter {

		AsyncImageLoader imgLoader = new AsyncImageLoader();

		public BeautifulAdapter() {
		}

		@Override
		public int getCount() {
			return beautifulList.size();
		}

		@Override
		public Object getItem(int position) {
			return beautifulList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// b_layout is hidden only when a row view is first inflated; recycled views keep it
			// hidden.
			if (convertView == null) {
				convertView = instance.getLayoutInflater().inflate(
						R.layout.new_list_item, null);
				LinearLayout b_layout = (LinearLayout) convertView
						.findViewById(R.id.b_layout);
				b_layout.setVisibility(View.GONE);
			}
			TextView title = (TextView) convertView.findViewById(R.id.content);
			ImageView pic = (ImageView) convertView.findViewById(R.id.main_img);
			final ProgressBar bar = (ProgressBar) convertView
					.findViewById(R.id.empty_loading);
			final HashMap<String, String> map = beautifulList.get(position);
			title.setText(map.get("title"));
			String picUrl = map.get("picUrl");
			// The URL tag lets the async callback find the ImageView that still shows this URL. If
			// the row has been recycled for another item, findViewWithTag fails and the late image
			// is dropped.
			pic.setTag(picUrl);

			// The row is sized from the item's stored width and height before any image arrives.
			setParams(pic, map);

			// The code treats a non-null return as an image ready to show now, and null as
			// pending, with imageLoaded called later.
			Drawable drawable = imgLoader.loadBeautiful(
					getApplicationContext(), picUrl, new ImageCallback() {

						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imgView = (ImageView) lvbeautiful
									.findViewWithTag(imageUrl);
							if (imgView != null && imageDrawable != null) {
								imgView.setImageDrawable(imageDrawable);
								imageDrawable.setCallback(null);
								notifyDataSetChanged();
								bar.setVisibility(View.GONE);
							}
						}
					});
			if (drawable != null) {
				pic.setImageDrawable(drawable);
				drawable.setCallback(null);
				bar.setVisibility(View.GONE);
			} else {
				// Clears a recycled row's old picture while the new one loads.
				pic.setImageResource(android.R.color.transparent);
				bar.setVisibility(View.VISIBLE);
			}
			// The listener is set again on each bind, so it captures the map of the row's current
			// item.
			pic.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(instance,
							BeautifulWebActivity.class);
					intent.putExtra("clickUrl", map.get("clickUrl"));
					instance.startActivity(intent);
				}
			});

			return convertView;
		}
		
		/**
		 * 设置图标
		 * @param pic
		 * @param map
		 */
		private void setParams(ImageView pic,HashMap<String, String> map){
			// parseInt throws NumberFormatException on a non-numeric size. A width of 0 turns the
			// ratio into Infinity or NaN, which the int cast makes Integer.MAX_VALUE or 0.
			int bWidth = Integer.parseInt(map.get("width"));
			int bHeight = Integer.parseInt(map.get("height"));
			int width = screenWidth-20;
			// Example: screenWidth 480 gives width 460. An 800x1600 item gives height 920, and
			// since 1600 falls in (1200, 3000] it becomes 770. An 800x4000 item gives 2300 minus
			// 150*2300/2000, which is 2127.5, cast to 2127.
			float height = (float) bHeight/bWidth*width;
			if (bHeight > 1200 && bHeight <= 3000) {
				height = height - 150;
			} else if (bHeight > 3000) {
				height = height - 150*height/2000;
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,(int)height);
			params.gravity = Gravity.CENTER;
			params.leftMargin = 5;
			params.topMargin = 5;
			params.rightMargin = 5;
			params.bottomMargin = 5;
			pic.setLayoutParams(params);
		}

		/**
		 * 图片调整
		 * 
		 * @param pic
		 * @param imageDrawable
		 */
		public void resizeBitmap(ImageView pic, Drawable imageDrawable) {
			// Stores the drawable under the R.string.bigimg tag key. The cast below throws
			// ClassCastException for any drawable that is not a BitmapDrawable.
			pic.setTag(R.string.bigimg, imageDrawable);

			Bitmap bMap = ((BitmapDrawable) imageDrawable).getBitmap();
			int margin;
			if (screenWidth >= 600) {
				margin = 40;
			} else if (screenWidth >= 480) {
				margin = 30;
			} else if (screenWidth >= 320) {
				margin = 20;
			} else {
				margin = 15;
			}
			int width = screenWidth - margin;
			// Example: screenWidth 480 gives margin 30 and width 450. A 300x600 bitmap gives
			// 600*450/300 = 900. The multiplication comes before the integer division, so less
			// precision is lost.
			int height = (bMap.getHeight() * width / bMap.getWidth());

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					width, height);
			params.gravity = Gravity.CENTER;
			params.weight = 1;
			params.setMargins(2, 5, 2, 5);
			pic.setLayoutParams(params);
			pic.setBackgroundDrawable(imageDrawable);

		}
	}

	OnScrollListener scrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The next page is requested only once scrolling stops with the last item visible, and
			// not while the last page asked for has added nothing yet (still loading, or no more).
			// pageno advances, and position records the size the new page will be appended after.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				if (isNetworkAvailable()) {
					if (view.getLastVisiblePosition() >= beautifulAdapter
							.getCount() - 1 && position != beautifulList.size()) {
						pageno++;
						position = beautifulList.size();
						new LoadBeautifulTask().execute(pageno, pageSize);
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	/**
	 * A pull refresh requests page 1 again. Without a network it ends the pull state at once and
	 * shows a toast.
	 */
	OnRefreshListener refreshListener = new OnRefreshListener() {

		@Override
		public void onRefresh() {
			if (isNetworkAvailable()) {
				pageno = 1;
				position = 0;
				new RefreshBeautifulTask().execute(pageno, pageSize);
			} else {
				lvbeautiful.onRefreshComplete();
				lvbeautiful.setSelection(1);
				Toast.makeText(instance, R.string.nonet, 2000).show();
			}

		}
	};

	/**
	 * Returns true if any network from getAllNetworkInfo reports connected. It does not check that
	 * the server can be reached.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
		for (int i = 0; i < networkInfo.length; i++) {
			if (networkInfo[i].isConnected()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == refresh_btn) {
			if (isNetworkAvailable()) {
				pageno = 1;
				position = 0;
				// Message 1 or 3 hides the progress bar again once the refresh finishes.
				progressbar.setVisibility(View.VISIBLE);
				lvbeautiful.setVisibility(View.VISIBLE);
				new RefreshBeautifulTask().execute(pageno, pageSize);
			} else {
				Toast.makeText(instance, R.string.nonet, 2000).show();
			}
		}
	}
}
