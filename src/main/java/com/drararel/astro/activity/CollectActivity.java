/*
 * Shows the saved favourites from collectTable in a list whose rows offer only deletion. The list
 * is read once in initMainViews. Later reloads go through handler message 1, which re-queries the
 * table and notifies the adapter; both the delete button and the refresh broadcast, received only
 * while the activity is resumed, send that message. Each row sizes its picture from the stored
 * width and height and loads it through AsyncImageLoader, showing a no-network picture when
 * offline.
 */
package com.drararel.astro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drararel.astro.R;
import com.drararel.astro.activity.AsyncImageLoader.ImageCallback;
import com.drararel.astro.bean.ListItemObject;
import com.drararel.astro.db.CollectDB;
import com.mobclick.android.MobclickAgent;

import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * 我的收藏
 */
public class CollectActivity extends Activity {
	CollectActivity instance;// 指向该Activity本身
	private TextView title_txt;
	private ListView listview;// 收藏列表
	private ArrayList<ListItemObject> collectList;// 收藏的数据
	private MyAdapter myAdapter;
	private CollectDB database;
	private LayoutInflater inflater;
	RefreshReceiver refreshReceiver;
	/**
	 * The receiver is registered in onResume and unregistered in onPause, so it hears broadcasts
	 * only between those two callbacks; the pair must stay balanced, because unregistering a
	 * receiver that is not registered throws.
	 */
	IntentFilter filter = new IntentFilter();
	/** 手机屏幕宽 */
	private int screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		setContentView(R.layout.collectsister);
		instance = this;
		initMainViews();
	}

	private void initMainViews() {
		title_txt = (TextView) findViewById(R.id.title_center_txt);
		title_txt.setText(R.string.mycollect);
		listview = (ListView) findViewById(R.id.listview_collect);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		database = new CollectDB(this);
		refreshReceiver = new RefreshReceiver();
		// A null filter reads every favourite, sorted by CollectDB's ORDER.
		collectList = database.query("collectTable", isNetworkAvailable(), null);
		myAdapter = new MyAdapter();
		listview.setAdapter(myAdapter);
	}

	/**
	 * Returns true as soon as any network of any type reports connected, and false when none does.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		for (int i = 0; i < info.length; i++) {
			if (info[i].isConnected()) {
				return true;
			}
		}
		return false;
	}

	// 1：重新读取收藏列表
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Replacing the list reference and then notifying is enough, because getCount and
				// getView read collectList afresh each time.
				collectList = database.query("collectTable",
						isNetworkAvailable(), null);
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * 设置图片控件的大小
	 */
	private void setParams(ImageView pic, ListItemObject info) {
		// The picture is as wide as the screen minus 20 and keeps the item's aspect ratio, and
		// items taller than 1200 lose 150 from the computed height. Example: screen 480 and item
		// 400x600 give w=460, f=1.5, height 690; a 400x1300 item gives 460*3.25=1495, minus 150 =
		// 1345. A stored width of 0 makes f infinite, or NaN when height is also 0, which the int
		// cast turns into Integer.MAX_VALUE or 0.
		int w = screenWidth - 20;
		float f = ((float) info.getHeight()) / ((float) info.getWidth());
		float fq = f * w;
		if (info.getHeight() > 1200) {
			fq = fq - 150;
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, (int) fq);
		lp.gravity = Gravity.CENTER;
		lp.leftMargin = 5;
		lp.topMargin = 5;
		lp.rightMargin = 5;
		lp.bottomMargin = 5;
		pic.setLayoutParams(lp);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		unregisterReceiver(refreshReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		filter.addAction("android.astro.collect.refresh");
		registerReceiver(refreshReceiver, filter);
	}

	class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The reload is not done here but handed to the handler as message 1, the same path
			// the delete button uses.
			if (intent.getAction().equals("android.astro.collect.refresh")) {
				handler.sendEmptyMessage(1);
			}
		}
	}

	class MyAdapter extends BaseAdapter {
		/**
		 * One loader per adapter, so its cache is shared by every row and lives as long as the
		 * adapter.
		 */
		AsyncImageLoader imgLoader = new AsyncImageLoader();

		@Override
		public int getCount() {
			return collectList.size();
		}

		@Override
		public Object getItem(int position) {
			return collectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int p, View convertView, ViewGroup parent) {
			final Holder holder;
			// Rows are recycled: a new row is inflated and its child views looked up once, then
			// kept in a Holder stored as the view's tag, so later reuses skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.new_list_item, null);
				holder = new Holder();
				holder.writerName = (TextView) convertView
						.findViewById(R.id.writerName);
				holder.addtime = (TextView) convertView
						.findViewById(R.id.addtime);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.commentTimes = (TextView) convertView
						.findViewById(R.id.comment_times);
				holder.main_img = (ImageView) convertView
						.findViewById(R.id.main_img);
				holder.bar = (ProgressBar) convertView
						.findViewById(R.id.empty_loading);
				holder.col_layout = (LinearLayout) convertView
						.findViewById(R.id.col_layout);
				holder.collect = (TextView) convertView
						.findViewById(R.id.collect);
				// 收藏页只有删除
				convertView.findViewById(R.id.forward_layout).setVisibility(View.GONE);
				convertView.findViewById(R.id.share_layout).setVisibility(View.GONE);
				convertView.findViewById(R.id.comment_layout).setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			final ListItemObject data = collectList.get(p);
			holder.addtime.setText(data.getAddtime());
			holder.commentTimes.setText(instance.getString(R.string.commentTimes)
					+ "(" + data.getComment() + ")");
			holder.collect.setText(R.string.delete);
			try {
				// Name and content are URL-decoded as UTF-8. If either decode throws, the
				// exception is only printed and the rest of this block is skipped, so a recycled
				// row can keep text from its previous item.
				holder.writerName.setText(URLDecoder.decode(data.getName(),
						"utf-8"));
				holder.content.setText(URLDecoder.decode(data.getContent(),
						"utf-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			String imageUrl = data.getImgUrl();
			// The URL becomes the ImageView's tag so the asynchronous callback can find the row
			// that still wants this image; a recycled view gets a new tag, and findViewWithTag
			// then returns null for the old URL.
			holder.main_img.setTag(imageUrl);
			setParams(holder.main_img, data);
			Drawable drawable = imgLoader.loadDrawable(getApplicationContext(),
					imageUrl, new ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView iv = (ImageView) listview
									.findViewWithTag(imageUrl);
							if (iv != null && imageDrawable != null) {
								iv.setImageDrawable(imageDrawable);
								holder.bar.setVisibility(View.GONE);
							}
						}
					});
			// A cached drawable shows at once. A miss while offline shows the no-network picture
			// with no spinner. A miss while online shows a spinner over a transparent image until
			// the callback fills it in.
			if (drawable != null) {
				holder.main_img.setImageDrawable(drawable);
				holder.bar.setVisibility(View.GONE);
			} else if (!isNetworkAvailable()) {
				holder.bar.setVisibility(View.GONE);
				holder.main_img.setImageResource(R.drawable.nonet_img);
			} else {
				holder.bar.setVisibility(View.VISIBLE);
				holder.main_img.setImageResource(android.R.color.transparent);
			}
			// 点击--删除按钮
			holder.col_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletes every favourite row with this wid, then reloads through the handler
					// so the list and the adapter stay in step.
					database.deleteCollect(data.getWid());
					Toast.makeText(instance, R.string.delete_success, 2000)
							.show();
					handler.sendEmptyMessage(1);
				}
			});
			return convertView;
		}

		class Holder {
			TextView writerName, addtime, content, commentTimes, collect;
			ImageView main_img;
			LinearLayout col_layout;
			ProgressBar bar;
		}
	}
}
