/*
 * Shows a paged feed of posts for one chosen category. The category comes from a stored preference
 * or from a twelve-cell picker grid; a list page is fetched off the main thread, parsed, copied
 * into a local cache table, and a header banner reports how many items arrived. Most UI work goes
 * through the single handler by message number, so background threads, timers and AsyncTask
 * callbacks post numbers instead of touching views. maxid and page are shared state: a full reload
 * resets them, scrolling to the end advances page, and a background loop asks every minute for a
 * count of newer items once maxid is set. Without a connection the list falls back to the cache
 * table, which a manual button can refill with a hundred items.
 */
package com.drararel.astro.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drararel.astro.R;
import com.drararel.astro.activity.AsyncImageLoader.ImageCallback;
import com.drararel.astro.activity.CustomListView.OnRefreshListener;
import com.drararel.astro.bean.ListItemObject;
import com.drararel.astro.db.CollectDB;
import com.drararel.astro.util.GetNetData;
import com.drararel.astro.util.JsonUtils;
import com.lorremex.update.ElvesUpdate;
import com.lorremex.update.UpdateCallBack;
import com.lorremex.update.UpdateUtils;
import com.mobclick.android.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 最新的
 */
public class NewSisterActivity extends Activity implements OnClickListener,
		UpdateCallBack, OnRefreshListener, OnScrollListener, Constants {
	/**
	 * Kept so anonymous listeners and inner classes can reach the activity as a Context; set in
	 * onCreate before initMainViews wires those listeners.
	 */
	NewSisterActivity instance;// 指向该Activity本身
	private TextView title_txt, f5_toast;// 标题中间按钮
	private Button title_close_button, left_load, refresh_btn;
	// title_close_button--gridview消失编按钮、left_load--手动离线按钮、refresh_btn--刷新按钮
	private FrameLayout gridview_layout, gridview_layout_parent;// 标题下隐藏的GridView
	private GridView gridview;// 点击标题显示的gridView视图容器
	private CustomListView listview;// 新的列表容器
	/**
	 * Page size used only to cap the count shown in the refresh banner; it matches per=10 in the
	 * list request built by getListData.
	 */
	private int total = 10;// 每次加载的最大项
	/**
	 * Count of newer items, from the amount request or a refresh broadcast. -1 means no count is
	 * known, which makes message 10 report the list size instead. A reply that fails to parse
	 * leaves the previous value in place.
	 */
	private int newinfocounts = -1;// 有新的微博数量
	private int realcount = -1;
	/**
	 * Total reported by the server for the last page-1 load, read in message 14 and shown in the
	 * refresh banner.
	 */
	private int foreCounts;// 点击刷新按钮之后的微博数目
	AlarmManager alarmManager;
	PendingIntent pendingIntent;
	/**
	 * Id returned with the last page-1 load. Empty means no list has been loaded yet, which stops
	 * checkNewCount from polling. Every full reload clears it before fetching.
	 */
	String maxid = "";// 最大id
	private LinearLayout progressbar;// 进度条
	private ProgressBar probar_loadData;// 下拉手动缓存ProgressBar
	private ArrayList<ListItemObject> newList;// 新的数据列表
	private MyAdapter myAdapter;// 适配器对象
	private CollectDB database;
	private LayoutInflater inflater;
	/** 当前页数 * */
	int page = 1;
	/** 线程是否运行 */
	boolean threadRunning = true;
	/** 是否正在加载更多 */
	boolean isRequestMore = false;
	/** 是否在下载 */
	boolean isupdating = false;
	/** 偏好设置 */
	private SharedPreferences preference;
	/**
	 * Runs RealThread. It is started the first time a category is known; after that it is
	 * interrupted instead, so its sleep ends early and a count check is posted at once.
	 */
	Thread realThread;
	/**
	 * Category label sent as the tag parameter. It is empty until the user picks a grid cell, and
	 * it is stored under "ctype" so later launches skip the picker.
	 */
	private String type;// 星座的种类
	RefreshReceiver refreshReceiver;
	IntentFilter filter = new IntentFilter();
	/**
	 * Time of the last count request; checkNewCount waits until 60000 ms have passed since it.
	 */
	private long time;// 上次查询新内容的时间
	private String updataString;
	// 得到年份
	private String year;
	// 得到月份
	private String month;
	// 得到日期
	private int day;
	/**
	 * Set while the hundred-item cache download runs, so the button cannot start a second one.
	 * Cleared by message 18, or when that download returns nothing.
	 */
	private boolean loadOneHundred = false;// 是否下载100条缓存数据
	int WIFI_SET_REQUEST_CODE = 1111111;
	/** 手机屏幕宽 */
	private int screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The width is read before the layout is built so setParams can size every picture from
		// it.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		setContentView(R.layout.newsister);
		instance = this;
		initMainViews();
		// Called after the views exist because its answer comes back through updateSuccess and the
		// handler, which builds a dialog on this activity.
		check_update();
		MobclickAgent.onError(this);
	}

	/**
	 * 检测升级
	 */

	private void check_update() {
		// Without a connection no version check is made at all.
		if (isNetworkAvailable()) {
			// Falls back to 1 when the package lookup fails, and that fallback is still sent.
			int versionCode = 1;
			try {
				String packageName = getPackageName();
				PackageInfo pinfo = this.getPackageManager().getPackageInfo(
						packageName, PackageManager.GET_CONFIGURATIONS);
				versionCode = pinfo.versionCode;
			} catch (NameNotFoundException e) {

			}
			// The reply arrives through updateSuccess, which passes it on to message 2.
			ElvesUpdate.isUpdate(versionCode, "astro", this);
		}
	}

	/**
	 * Returns true as soon as any listed network reports connected, and false when none do or the
	 * list is empty.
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

	/**
	 * Wires the views, then picks a start path from the stored category: none shows the picker;
	 * otherwise the list loads from the network, or from the cache via message 15 when offline.
	 */
	private void initMainViews() {
		progressbar = (LinearLayout) findViewById(R.id.progress_layout);// 进度条
		title_txt = (TextView) findViewById(R.id.title_center_txt);
		title_txt.setOnClickListener(this);
		refresh_btn = (Button) findViewById(R.id.refresh_btn);// 刷新按钮
		// 新的列表
		listview = (CustomListView) findViewById(R.id.listview);
		listview.setOnRefreshListener(this);
		listview.setOnScrollListener(this);
		f5_toast = (TextView) findViewById(R.id.f5_toast);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		refresh_btn.setOnClickListener(this);
		// 显示刷新按钮
		refresh_btn.setVisibility(View.VISIBLE);
		database = new CollectDB(NewSisterActivity.this);
		myAdapter = new MyAdapter();
		preference = getSharedPreferences("sina_prefer", MODE_PRIVATE);
		refreshReceiver = new RefreshReceiver();
		time = System.currentTimeMillis();
		// The thread is created here but only started once a category is known, either below or in
		// gridviewItemPressed.
		realThread = new Thread(new RealThread());
		// 关闭按钮
		title_close_button = (Button) findViewById(R.id.title_right_button);
		left_load = (Button) findViewById(R.id.title_right_btn);
		left_load.setOnClickListener(this);
		title_close_button.setOnClickListener(this);
		probar_loadData = (ProgressBar) findViewById(R.id.load_probar);
		gridview = (GridView) findViewById(R.id.gridview);
		gridview_layout = (FrameLayout) findViewById(R.id.gridview_layout);
		gridview_layout_parent = (FrameLayout) findViewById(R.id.gridview_layout_parent);
		type = preference.getString("ctype", "");
		// An empty stored category means first use: the picker grid is shown and nothing is
		// fetched until a cell is tapped.
		if (type.equals("")) {
			initGridView();
			// 初始化gridView视图容器
		} else {
			changeShow();
			// 更换标题
			if (isNetworkAvailable()) {
				new GetData().execute();
				// On this first pass the thread has not been started, so the else branch starts
				// it.
				if (realThread.isAlive()) {
					realThread.interrupt();
				} else {
					realThread.start();
				}

			} else {
				// Message 15 reads the cache table, shows it if anything is stored, and toasts
				// that there is no network.
				handler.sendEmptyMessage(15);

			}
		}
		// Cell positions follow the order in which initGridView adds its twelve entries, so the
		// two must stay in step. With a connection, each case sets type, runs gridviewItemPressed
		// so the title shows the new value, then stores it under "ctype". Without one, only a
		// toast appears and type stays as it was.
		gridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				switch (pos) {
				case 0:
					if (isNetworkAvailable()) {
						type = (String) instance.getText(R.string.baiyang);
						gridviewItemPressed();
						preference
								.edit()
								.putString("ctype",
										(String) instance
												.getText(R.string.baiyang))
								.commit();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.jianchanet, 2000).show();
					}
					break;

				case 1:
					if (isNetworkAvailable()) {
						type = (String) instance.getText(R.string.jinniu);
						gridviewItemPressed();
						preference
								.edit()
								.putString("ctype",
										(String) instance
												.getText(R.string.jinniu))
								.commit();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.jianchanet, 2000).show();
					}
					break;
				case 2:
					if (isNetworkAvailable()) {
						type = (String) instance.getText(R.string.shuangzi);
						gridviewItemPressed();
						preference
								.edit()
								.putString("ctype",
										(String) instance
												.getText(R.string.shuangzi))
								.commit();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.jianchanet, 2000).show();
					}
					break;
				case 3:
					if (isNetworkAvailable()) {
						type = (String) instance.getText(R.string.juxie);
						gridviewItemPressed();
						preference
								.edit()
								.putString("ctype",
										(String) instance
												.getText(R.string.juxie))
								.commit();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.jianchanet, 2000).show();
					}
					break;
				case 4:
					if (isNetworkAvailable()) {
						type = (String) instance.getText(R.string.shizi);
						gridviewItemPressed();
						preference
								.edit()
								.putString("ctype",
										(String) instance
												.getText(R.string.shizi))
								.commit();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.jianchanet, 2000).show();
					}
					break;
				case 5:
					if (isNetworkAvailable()) {
						type = (String) instance.getText(R.string.chunv);
						gridviewItemPressed();
						preference
								.edit()
								.putString("ctype",
										(String) instance
												.getText(R.string.chunv))
								.commit();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.jianchanet, 2000).show();
					}
					break;
				case 6:
					if (isNetworkAvailable()) {
						type = (String) instance.getText(R.string.tianping);
						gridviewItemPressed();
						preference
								.edit()
								.putString("ctype",
										(String) instance
												.getText(R.string.tianping))
								.commit();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.jianchanet, 2000).show();
					}
					break;
				case 7:
					if (isNetworkAvailable()) {
						type = (String) instance.getText(R.string.tianxie);
						gridviewItemPressed();
						preference
								.edit()
								.putString("ctype",
										(String) instance
												.getText(R.string.tianxie))
								.commit();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.jianchanet, 2000).show();
					}
					break;
				case 8:
					if (isNetworkAvailable()) {
						type = (String) instance.getText(R.string.sheshou);
						gridviewItemPressed();
						preference
								.edit()
								.putString("ctype",
										(String) instance
												.getText(R.string.sheshou))
								.commit();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.jianchanet, 2000).show();
					}
					break;
				case 9:
					if (isNetworkAvailable()) {
						type = (String) instance.getText(R.string.moxie);
						gridviewItemPressed();
						preference
								.edit()
								.putString("ctype",
										(String) instance
												.getText(R.string.moxie))
								.commit();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.jianchanet, 2000).show();
					}
					break;
				case 10:
					if (isNetworkAvailable()) {
						type = (String) instance.getText(R.string.shuiping);
						gridviewItemPressed();
						preference
								.edit()
								.putString("ctype",
										(String) instance
												.getText(R.string.shuiping))
								.commit();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.jianchanet, 2000).show();
					}
					break;
				case 11:
					if (isNetworkAvailable()) {
						type = (String) instance.getText(R.string.shuangyu);
						gridviewItemPressed();
						preference
								.edit()
								.putString("ctype",
										(String) instance
												.getText(R.string.shuangyu))
								.commit();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.jianchanet, 2000).show();
					}
					break;
				}
			}
		});
		// 当前日期，用于显示发布时间
		Calendar c = Calendar.getInstance();

		// Today's date is kept in the forms getView compares against: year as text, month as
		// two-digit text, day as a plain int.
		int y = c.get(Calendar.YEAR);

		int m = c.get(Calendar.MONTH);

		int d = c.get(Calendar.DATE);
		year = String.valueOf(y);
		// Calendar.MONTH counts from zero, so m + 1 is the real month. m below 9 covers months one
		// to nine, which get a leading zero: m = 8 gives "09", and m = 9 gives "10".
		if (m < 9) {
			month = "0" + (m + 1);
		} else {
			month = String.valueOf(m + 1);
		}
		day = d;
	}

	/**
	 * Resets the counters so the next banner reports the list size (newinfocounts -1). It also
	 * clears maxid, so polling pauses until the new category has loaded.
	 */
	public void gridviewItemPressed() {
		// 隐藏关闭按钮
		title_close_button.setVisibility(View.GONE);
		upGridviewAnimation();
		changeShow();
		newinfocounts = -1;
		foreCounts = 0;
		maxid = "";
		// 延时隐藏星座列表并加载数据
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(21);
			}
		}, 800);
		if (realThread.isAlive()) {
			realThread.interrupt();
		} else {
			realThread.start();
		}
	}

	/**
	 * Rebuilds the grid each time it opens. This also hides the refresh and cache buttons and
	 * shows the close button.
	 */
	public void downGridviewAnimation() {
		Animation downAnimation = AnimationUtils.loadAnimation(
				NewSisterActivity.this, R.anim.hide_down_gridview);
		gridview_layout.setAnimation(downAnimation);
		initGridView();
		gridview.setVisibility(View.VISIBLE);
		gridview_layout.setVisibility(View.VISIBLE);
		downAnimation.start();
	}

	public void upGridviewAnimation() {
		Animation upAnimation = AnimationUtils.loadAnimation(instance,
				R.anim.hide_up_gridview);
		gridview_layout.setAnimation(upAnimation);
		upAnimation.start();
	}

	/**
	 * Shows the list-mode buttons and puts the current category in the title, so type must be set
	 * before this runs.
	 */
	public void changeShow() {
		refresh_btn.setVisibility(View.VISIBLE);
		left_load.setVisibility(View.VISIBLE);
		title_txt
				.setBackgroundResource(R.drawable.title_center_txt_background);
		title_txt.setText(type);
	}

	/**
	 * Builds twelve maps whose text values are URL-decoded string resources. SimpleAdapter then
	 * copies ItemImage, ItemName and timeStamp into the view, type and timestamp ids, matched by
	 * position in the two arrays.
	 */
	public void initGridView() {
		// 隐藏刷新按钮，隐藏缓存按钮
		left_load.setVisibility(View.GONE);
		refresh_btn.setVisibility(View.GONE);
		title_close_button.setText(R.string.colse);
		title_close_button.setVisibility(View.VISIBLE);
		title_txt.setBackgroundResource(R.drawable.title_center_txt_bgt);
		title_txt.setText(R.string.new_title_txt);
		// 生成动态数组，并且转载数据
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.baiyang);
		map.put("ItemName",
				URLDecoder.decode((String) this.getText(R.string.baiyang)));
		map.put("timeStamp",
				URLDecoder.decode((String) this.getText(R.string.baiyang_tamp)));
		lstImageItem.add(map);
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.jinniu);
		map.put("ItemName",
				URLDecoder.decode((String) this.getText(R.string.jinniu)));
		map.put("timeStamp",
				URLDecoder.decode((String) this.getText(R.string.jinniu_tamp)));
		lstImageItem.add(map);
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.shuangzi);
		map.put("ItemName",
				URLDecoder.decode((String) this.getText(R.string.shuangzi)));
		map.put("timeStamp", URLDecoder.decode((String) this
				.getText(R.string.shuangzi_tamp)));
		lstImageItem.add(map);
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.juxie);
		map.put("ItemName",
				URLDecoder.decode((String) this.getText(R.string.juxie)));
		map.put("timeStamp",
				URLDecoder.decode((String) this.getText(R.string.juxie_tamp)));
		lstImageItem.add(map);
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.shizi);
		map.put("ItemName",
				URLDecoder.decode((String) this.getText(R.string.shizi)));
		map.put("timeStamp",
				URLDecoder.decode((String) this.getText(R.string.shizi_tamp)));
		lstImageItem.add(map);
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.chunv);
		map.put("ItemName",
				URLDecoder.decode((String) this.getText(R.string.chunv)));
		map.put("timeStamp",
				URLDecoder.decode((String) this.getText(R.string.chunv_tamp)));
		lstImageItem.add(map);
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.tianping);
		map.put("ItemName",
				URLDecoder.decode((String) this.getText(R.string.tianping)));
		map.put("timeStamp", URLDecoder.decode((String) this
				.getText(R.string.tianping_tamp)));
		lstImageItem.add(map);
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.tianxie);
		map.put("ItemName",
				URLDecoder.decode((String) this.getText(R.string.tianxie)));
		map.put("timeStamp", URLDecoder.decode((String) this
				.getText(R.string.tianxie_tamp)));
		lstImageItem.add(map);
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.sheshou);
		map.put("ItemName",
				URLDecoder.decode((String) this.getText(R.string.sheshou)));
		map.put("timeStamp", URLDecoder.decode((String) this
				.getText(R.string.sheshou_tamp)));
		lstImageItem.add(map);
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.moxie);
		map.put("ItemName",
				URLDecoder.decode((String) this.getText(R.string.moxie)));
		map.put("timeStamp",
				URLDecoder.decode((String) this.getText(R.string.moxie_tamp)));
		lstImageItem.add(map);
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.shuiping);
		map.put("ItemName",
				URLDecoder.decode((String) this.getText(R.string.shuiping)));
		map.put("timeStamp", URLDecoder.decode((String) this
				.getText(R.string.shuiping_tamp)));
		lstImageItem.add(map);
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.shuangyu);
		map.put("ItemName",
				URLDecoder.decode((String) this.getText(R.string.shuangyu)));
		map.put("timeStamp", URLDecoder.decode((String) this
				.getText(R.string.shuangyu_tamp)));
		lstImageItem.add(map);
		SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem,
				R.layout.gridview_item, new String[] { "ItemImage", "ItemName",
						"timeStamp" }, new int[] { R.id.view, R.id.type,
						R.id.timestamp });
		gridview.setAdapter(saImageItems);
		// All three layers are made visible, because messages 19, 20 and 21 hide all three.
		gridview_layout_parent.setVisibility(View.VISIBLE);
		gridview_layout.setVisibility(View.VISIBLE);
		gridview.setVisibility(View.VISIBLE);
	}

	/**
	 * 更新UI
	 */
	private void runOnUIActivity() {
		// Posted with runOnUiThread so background threads may call it. The list is hidden while
		// notifyDataSetChanged runs and shown again afterwards.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listview.setVisibility(View.GONE);
				myAdapter.notifyDataSetChanged();
				listview.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void updateSuccess(String result) {
		// The result is handed to message 2 so the dialog is built on the main thread, whichever
		// thread calls this. Message 2 also clears isupdating first.
		Message msg = handler.obtainMessage(2, result);
		handler.sendMessage(msg);
	}

	private void showUpdateDialog(String result) {
		// Only a parsed result of "1" shows a dialog; any other value, or a missing result key,
		// does nothing. tips becomes the dialog text and url the download source.
		final HashMap<String, String> map = UpdateUtils.parseUpdate(result);
		String str;
		if (map.containsKey("result")) {
			str = map.get("result");
			if ("1".equals(str)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(instance);
				alert.setTitle(R.string.update_title);
				String tips = map.get("tips");
				alert.setMessage(tips);
				alert.setPositiveButton(R.string.update_btn_sure,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// isupdating stops repeated taps from starting more downloads. It
								// is cleared only when message 2 arrives again.
								if (isupdating == false) {

									// Without external storage the download is skipped, and
									// message 8 shows the storage dialog instead.
									if (UpdateUtils.sdIsExit()) {
										isupdating = true;
										String apkPath = Environment
												.getExternalStorageDirectory()
												.getPath() + "/elves";

										new UpdateUtils(NewSisterActivity.this)
												.downloadApk(apkPath,
														map.get("url"));
									} else {
										handler.sendEmptyMessage(8);
									}
								}
							}
						});
				alert.setNegativeButton(R.string.update_btn_cancel, null);
				alert.show();
			}
		}
	}

	/**
	 * Slides the banner down with updataString. 2000 ms later message 12 slides it up, and 1000 ms
	 * after that message 13 hides it, so it stays on screen about three seconds.
	 */
	public void downAnimation() {
		Animation downAnimation = AnimationUtils.loadAnimation(instance,
				R.anim.hide_down);
		f5_toast.setAnimation(downAnimation);
		f5_toast.setVisibility(View.VISIBLE);
		f5_toast.setText(updataString);
		downAnimation.start();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(12);
			}
		}, 2000);
	}

	public void upAnimation() {
		Animation upAnimation = AnimationUtils.loadAnimation(instance,
				R.anim.hide_up);
		f5_toast.setAnimation(upAnimation);
		upAnimation.start();
	}

	private void showSdDialogs() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.sd_title);
		alert.setMessage(R.string.sd_message);
		alert.setNegativeButton(R.string.update_btn_cancel, null);
		alert.setPositiveButton(R.string.update_btn_sure, null);
		alert.show();
	}

	/**
	 * Builds the list query from the URL-encoded category, the current maxid and page, with 10
	 * items per page. The body comes back as the return value of the call, and every caller here
	 * runs this on a background thread.
	 */
	public String getListData() {
		// 拼接星座标签、maxid和页码请求列表数据
		String tagstr = "&c=data&a=list&tag=" + (URLEncoder.encode(type));
		String pagestr = "&maxid=" + maxid + "&type=13&per=10" + "&page=" + page;
		String turl = "http://api.sample-feed.example/api/api_open.php?from=android&version=4"
				+ tagstr + pagestr;
		return GetNetData.getHttpResponse(turl);
	}

	// 定时查询新内容数量并广播
	public void checkNewCount() {
		// Three gates apply: a connection, at least 60000 ms since time, and a non-empty maxid, so
		// there is a loaded list to count from.
		if (isNetworkAvailable()) {
			if ((time + 60000) < System.currentTimeMillis()) {
				if (!TextUtils.isEmpty(maxid)) {
					ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("c", "data"));
					list.add(new BasicNameValuePair("a", "amount"));
					list.add(new BasicNameValuePair("maxid", maxid));
					list.add(new BasicNameValuePair("type", "10"));
					list.add(new BasicNameValuePair("tag", type));
					list.add(new BasicNameValuePair("from", "android"));
					list.add(new BasicNameValuePair("version", "4"));
					String result = GetNetData.requestCount(NewSisterActivity.this,
							"http://api.sample-feed.example/api/api_open.php", list);
					// A reply that is not a number leaves newinfocounts unchanged.
					try {
						newinfocounts = Integer.parseInt(result);
					} catch (NumberFormatException e) {
					}
					// Zero sends the gone broadcast. Counts from 1 to 99 send the num broadcast
					// carrying the count. 100 or more, or a negative value, sends nothing.
					if (newinfocounts == 0) {
						Intent intent = new Intent("android.intent.action.astro.gone");
						sendBroadcast(intent);
					} else if (newinfocounts > 0 && newinfocounts < 100) {
						Intent intent = new Intent("android.intent.action.astro.num");
						intent.putExtra("num", newinfocounts);
						sendBroadcast(intent);
					}
					// Stamped only when a request was actually sent, so a skipped tick does not
					// restart the wait.
					time = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * 设置图片控件的大小
	 * 
	 * @param pic
	 * @param info
	 */
	private void setParams(ImageView pic, ListItemObject info) {
		// Fits the picture to the screen width less 20 and keeps its aspect ratio, then trims tall
		// pictures. Example on a 480-wide screen: w is 460; a 600 x 1500 picture gives f = 2.5 and
		// fq = 1150; since 1500 lies in (1200, 3000], fq becomes 1000.
		int w = screenWidth - 20;
		float f = ((float) info.getHeight()) / ((float) info.getWidth());
		float fq = f * w;
		if (info.getHeight() > 1200 && info.getHeight() <= 3000) {
			fq = fq - 150;
		} else if (info.getHeight() > 3000) {
			// Above 3000 the trim is proportional, 150/2000 or 7.5 percent: a 400 x 4000 picture
			// on the same screen gives fq = 4600, reduced by 345 to 4255.
			fq = fq - (150 * fq) / 2000;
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
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// 刷新
		case R.id.refresh_btn:
			// The refresh button reloads page 1 through GetData, which shows the loading view;
			// pull-to-refresh goes through refreshApp instead.
			if (isNetworkAvailable()) {
				maxid = "";
				new GetData().execute();
			} else {
				Toast.makeText(instance, R.string.nonet, 2000).show();
			}
			break;
		case R.id.title_right_btn:
			// 手动缓存
			if (!loadOneHundred) {
				// When a cache download is already running, the tap does nothing.
				if (isNetworkAvailable()) {
					Toast.makeText(getApplicationContext(),
							R.string.download_to_database, 2000).show();
					loadOneHundred = true;
					noNetLoading();
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.jianchanet, 2000).show();
				}
			}
			break;
		// 标题中间按钮，点击显示星座类型
		case R.id.title_center_txt:
			downGridviewAnimation();
			break;
		// 标题右边按钮，点击隐藏星座类型
		case R.id.title_right_button:
			// The close button needs a chosen category. With one, it hides the grid after 800 ms
			// through message 19 without reloading, since the list already holds that category.
			if (type.equals("")) {
				Toast.makeText(getApplicationContext(),
						R.string.choice_xingzuo, 2000).show();
			} else {
				// 关闭按钮消失，隐藏星座列表
				title_close_button.setVisibility(View.GONE);
				upGridviewAnimation();
				changeShow();
				listview.setVisibility(View.VISIBLE);
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(19);

					}
				}, 800);
			}
			break;
		}
	}

	/**
	 * Fetches the first hundred items of the category on its own thread and stores them in the
	 * cache table. Message 16 steps the bar first, 17 shows it, the loop moves it, and 18 hides it
	 * and releases loadOneHundred.
	 */
	public void noNetLoading() {
		new Thread() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				handler.sendEmptyMessage(16);
				String tagstr = "&c=data&a=list&tag="
						+ (URLEncoder.encode(type));
				// 获取最新的一百条数据
				ArrayList<ListItemObject> tempList;
				String pagestr = "&maxid=&type=13&per=100&page=1";
				String turl = "http://api.sample-feed.example/api/api_open.php?from=android&version=4"
						+ tagstr + pagestr;
				String result = GetNetData.getHttpResponse(turl);
				if (!TextUtils.isEmpty(result)) {
					tempList = JsonUtils.parseTagsDetail(result);
					// The old cache is removed only when the reply parsed to at least one item, so
					// a reply that parses to nothing keeps the stored items.
					if (!tempList.isEmpty()) {
						database.delete("cacheTable", 0);
					}
					database.insert(tempList, "cacheTable");
					handler.sendEmptyMessage(17);
					for (int i = 0; i < tempList.size(); i++) {
						// The loop is paced at 100 ms per item; for 7 items it ends at 7 * 10 + 30
						// = 100.
						probar_loadData.setProgress((i + 1) * 10 + 30);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					handler.sendEmptyMessage(18);
				} else {
					// An empty reply releases the flag so the button can be tapped again. No
					// further message is sent, so the bar keeps the state message 16 left.
					loadOneHundred = false;
				}
			}

		}.start();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh. With a connection, refreshApp ends through message 10 or 11, and both
		// call onRefreshComplete. Without one, the header is closed here.
		if (isNetworkAvailable()) {
			if (myAdapter != null) {
				refreshApp();
			} else {
				listview.onRefreshComplete();
			}
		} else {
			listview.onRefreshComplete();
			listview.setSelection(1);
			Toast.makeText(getApplicationContext(), R.string.jianchanet,
					2000).show();
		}
	}

	private void requestMoreApp() {
		// Runs on the main thread (message 5), so only one request at a time passes the flag; the
		// list that the adapter reads is changed on the main thread too.
		if (isRequestMore == false) {
			isRequestMore = true;
			new Thread() {
				public void run() {
					// page is advanced before the fetch so getListData asks for the next page. An
					// empty reply steps it back, so the same page is asked for next time; a reply
					// that parses to no items keeps the advance.
					page++;
					String result = getListData();
					if (!TextUtils.isEmpty(result)) {
						final ArrayList<ListItemObject> temp = JsonUtils
								.parseTagsDetail(result);
						runOnUiThread(new Runnable() {
							public void run() {
								if (!temp.isEmpty()) {
									newList.addAll(temp);
								}
								runOnUIActivity();
							}
						});
					} else {
						page--;
					}
					// The flag is cleared once the append has been posted to the main thread, not
					// after it has run.
					isRequestMore = false;
				}
			}.start();
		}
	}

	/**
	 * Asks for the count of items newer than the current maxid before clearing it, so the banner
	 * in message 10 can report that count. It then loads page 1 and hands the body to message 14,
	 * or falls back to the cache through message 11.
	 */
	private void refreshApp() {
		new Thread() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("c", "data"));
				list.add(new BasicNameValuePair("a", "amount"));
				list.add(new BasicNameValuePair("maxid", maxid));
				list.add(new BasicNameValuePair("type", "13"));
				list.add(new BasicNameValuePair("tag", type));
				list.add(new BasicNameValuePair("from", "android"));
				list.add(new BasicNameValuePair("version", "4"));
				String result = GetNetData.requestCount(instance,
						"http://api.sample-feed.example/api/api_open.php", list);
				try {
					newinfocounts = Integer.parseInt(result);
				} catch (NumberFormatException e) {
				}
				// Cleared only after the count request, because that request sends the old maxid.
				maxid = "";
				page = 1;
				String data = getListData();
				if (!TextUtils.isEmpty(data)) {
					Message msg = handler.obtainMessage(14, data);
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(11);
				}
			}
		}.start();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// More items load only when scrolling has stopped with the last row visible. The load is
		// started from message 5, on the main thread.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				if (isNetworkAvailable()) {
					handler.sendEmptyMessage(5);
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.jianchanet, 2000).show();
				}
			}
		}
	}

	/**
	 * The count request is a network call, so each message 4 runs it on a new thread.
	 */
	private void requestRealInfo() {
		new Thread() {
			public void run() {
				checkNewCount();
			};
		}.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// The receiver is registered in onResume and removed here, so refresh broadcasts reach it
		// only while the activity is in front.
		unregisterReceiver(refreshReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		filter.addAction("android.astro.refresh");
		registerReceiver(refreshReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag and interrupting ends RealThread: the interrupt cuts its sleep short,
		// it posts one last message 4, and then the loop test fails.
		threadRunning = false;
		try {
			realThread.interrupt();
		} catch (Exception e) {

		}
	}

	/**
	 * Adapter over newList, which messages 11, 14 and 15 assign before the list is attached in
	 * message 10 or 11. getCount reads newList directly, so the adapter must not be attached
	 * before then.
	 */
	class MyAdapter extends BaseAdapter {
		AsyncImageLoader imgLoader;

		public MyAdapter() {
			imgLoader = new AsyncImageLoader();
		}

		@Override
		public int getCount() {
			return newList.size();

		}

		@Override
		public Object getItem(int position) {
			return newList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int p, View convertView, ViewGroup parent) {
			Holder holder;
			// Rows are inflated once and their child views kept in a Holder in the view tag;
			// recycled rows reuse it.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.new_list_item, null);
				holder = new Holder();
				holder.writerName = ((TextView) convertView
						.findViewById(R.id.writerName));
				holder.share = (LinearLayout) convertView
						.findViewById(R.id.share_layout);
				holder.commentTimes = (TextView) convertView
						.findViewById(R.id.comment_times);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.main_img = (ImageView) convertView
						.findViewById(R.id.main_img);
				holder.forwardLayout = (LinearLayout) convertView
						.findViewById(R.id.forward_layout);
				holder.col_layout = (LinearLayout) convertView
						.findViewById(R.id.col_layout);
				holder.collect = (TextView) convertView
						.findViewById(R.id.collect);
				holder.collect_img = (ImageView) convertView
						.findViewById(R.id.collect_img);
				holder.comment = (LinearLayout) convertView
						.findViewById(R.id.comment_layout);
				// The collect icon is decoded once per inflated row, not on each bind.
				holder.collect_img.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.collect));
				holder.addtime = (TextView) convertView
						.findViewById(R.id.addtime);
				holder.bar = (ProgressBar) convertView
						.findViewById(R.id.empty_loading);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// data is final so this call's listeners capture the item for this position. Recycled
			// views get new listeners on every bind.
			final ListItemObject data = newList.get(p);

			try {
				// Splits addtime into a date in its first ten characters (year 0-3, month 5-6, day
				// from 8) and the time after it. Same year and month with today's day shows the
				// today label plus the time. A day one or two earlier shows the yestoday or
				// qiantian string. Anything else, including a day in the previous month, shows
				// addtime unchanged. Example: today's day is 15 and the item's is 14, giving the
				// yestoday string.
				String date = data.getAddtime().substring(0, 10);
				String y = date.substring(0, 4);
				String m = date.substring(5, 7);

				int d = Integer.valueOf(date.substring(8));
				String time = data.getAddtime().substring(10);
				if (y.equals(year) && m.equals(month) && d == day) {
					holder.addtime
							.setText(instance.getString(R.string.today) + time);
				} else if (y.equals(year) && m.equals(month) && day - d == 1) {
					holder.addtime.setText(instance
							.getString(R.string.yestoday) + time);
				} else if (y.equals(year) && m.equals(month) && day - d == 2) {
					holder.addtime.setText(instance.getString(R.string.qiantian)
							+ time);
				} else {
					holder.addtime.setText(data.getAddtime());
				}

				// Names and content arrive URL-encoded and are decoded as UTF-8. The row keeps
				// name and weibo in the writerName tag for its click handler.
				String name = URLDecoder.decode(data.getName(), "utf-8");
				String weibo = data.getWeibo();
				final String[] writer = { name, weibo };
				holder.writerName.setTag(writer);
				SpannableString sp = new SpannableString(name);
				sp.setSpan(new UnderlineSpan(), 0, name.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.writerName.setText(sp);
				holder.writerName.setMovementMethod(LinkMovementMethod
						.getInstance());
				holder.writerName.setLinkTextColor(0xffff0000);
				// The comment count is shown inside parentheses after the label string.
				holder.commentTimes.setText(instance.getString(R.string.commentTimes) + "(" + data.getComment() + ")");
				holder.content.setText(URLDecoder.decode(data.getContent(),
						"utf-8"));
				String imageUrl = data.getImgUrl();
				// The image URL becomes the view tag so the loader callback can find whichever row
				// shows that picture now. The R.string.bigimg tag records whether a picture is
				// displayed, and the image click handler checks it.
				holder.main_img.setTag(imageUrl);
				setParams(holder.main_img, data);
				Drawable drawable = imgLoader.loadDrawable(
						getApplicationContext(), imageUrl,
						new ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView iv = (ImageView) listview
										.findViewWithTag(imageUrl);
								// iv is the row that shows this picture now; holder may
								// have been recycled for another post meanwhile.
								if (iv != null && imageDrawable != null) {
									iv.setTag(R.string.bigimg, true);
									iv.setImageDrawable(imageDrawable);
									((View) iv.getParent()).findViewById(
											R.id.empty_loading).setVisibility(View.GONE);
								}
							}
						});
				// A non-null drawable from loadDrawable is shown at once. Otherwise, while
				// connected, the row shows a spinner over a transparent image and waits for the
				// callback; offline, it shows the no-network image without a spinner.
				if (drawable != null) {
					holder.main_img.setTag(R.string.bigimg, true);
					holder.main_img.setImageDrawable(drawable);
					holder.bar.setVisibility(View.GONE);
				} else {
					if (!isNetworkAvailable()) {
						holder.main_img.setTag(R.string.bigimg, false);
						holder.bar.setVisibility(View.GONE);
						holder.main_img.setImageResource(R.drawable.nonet_img);
					} else {
						holder.bar.setVisibility(View.VISIBLE);
						holder.main_img.setTag(R.string.bigimg, false);
						holder.main_img
								.setImageResource(android.R.color.transparent);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Forward data is stored in tags on the view, and the click handler reads it back from
			// the clicked view.
			holder.forwardLayout.setTag(R.string.weiurl, data.getImgUrl());
			holder.forwardLayout.setTag(R.string.weibomid, data.getMid());
			try {
				holder.forwardLayout.setTag(R.string.weibocontent,
						URLDecoder.decode(data.getContent(), "utf-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			holder.forwardLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isNetworkAvailable()) {
						MobclickAgent.onEvent(instance, "forward");
						String token = preference.getString("token", "");
						String tokenSecret = preference.getString(
								"tokenSecret", "");
						String mid = (String) v.getTag(R.string.weibomid);
						String txt = (String) v.getTag(R.string.weibocontent);
						String url = (String) v.getTag(R.string.weiurl);
						// If either token or tokenSecret is missing from the preferences, the user
						// is sent to AccountActivity with the same extras; otherwise ShareActivity
						// opens directly.
						if (TextUtils.isEmpty(token)
								|| TextUtils.isEmpty(tokenSecret)) {
							Intent intent = new Intent(getApplicationContext(),
									AccountActivity.class);
							intent.putExtra("url", url);
							intent.putExtra("mid", mid);
							intent.putExtra("txt", txt);
							startActivity(intent);
						} else {
							Intent intent = new Intent(getApplicationContext(),
									ShareActivity.class);
							intent.putExtra("mid", mid);
							intent.putExtra("txt", txt);
							intent.putExtra("url", url);
							startActivity(intent);
						}
					} else {
						Toast t = Toast.makeText(instance, R.string.nonet,
								2000);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				}
			});
			holder.comment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(instance, "comment_label");
					if (isNetworkAvailable()) {
						// A comment count of "0" shows a toast instead of opening the comment
						// page.
						if ("0".equals(data.getComment())) {
							Toast t = Toast.makeText(instance, "暂无评论可查看",
									2000);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						} else {
							Intent intent = new Intent(instance,
									DetailContentActivity.class);
							intent.putExtra("operator", "comment");
							intent.putExtra("dataid", data.getWid());
							intent.putExtra("type", type);
							intent.putExtra("mid",data.getMid());
							instance.startActivity(intent);
						}
					} else {
						Toast t = Toast.makeText(instance, R.string.nonet,
								2000);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				}
			});
			holder.main_img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a row whose picture is displayed opens the large view. It passes the
					// URL from the view tag and the item's width and height.
					boolean big = (Boolean) v.getTag(R.string.bigimg);
					if (big) {
						Intent intent = new Intent(instance,
								DetailContentActivity.class);
						intent.putExtra("operator", "bigimg");
						intent.putExtra("img", (String) v.getTag());
						intent.putExtra("width", data.getWidth());
						intent.putExtra("height", data.getHeight());
						startActivity(intent);
					}
				}
			});
			holder.writerName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds name at index 0 and weibo at index 1. Confirming opens
					// DetailContentActivity with the weibo value.
					final String[] nw = (String[]) v.getTag();
					String message = instance
							.getString(R.string.toast_content) + nw[0]
							+ instance.getString(R.string.toast_weibo);
					new AlertDialog.Builder(instance)
							.setTitle(R.string.system_toast)
							.setMessage(message)
							.setPositiveButton(
									R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													instance,
													DetailContentActivity.class);
											intent.putExtra("operator", "weibo");
											intent.putExtra("url", nw[1]);
											startActivity(intent);
										}
									})
							.setNeutralButton(
									R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).create().show();
				}
			});
			String wid = data.getWid();
			// The collect label is recomputed from the database on every bind, so calling
			// runOnUIActivity after an insert updates it.
			if (database.collectIsExist(wid)) {
				holder.collect.setText("已收藏");
			} else {
				holder.collect.setText("收藏");
			}
			holder.col_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String wid = data.getWid();
					// Items already collected only get a toast.
					if (database.collectIsExist(wid)) {
						Toast t = Toast.makeText(instance, "已经收藏了",
								2000);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					} else {
						MobclickAgent.onEvent(instance, "comment_label");
						final String imgUrl = data.getImgUrl();
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							// The picture is fetched off the main thread; the post is kept on it
							// once the picture has come.
							new Thread() {
								public void run() {
									// The bitmap is only checked for null. If the fetch fails,
									// nothing is stored and no toast appears.
									final Bitmap b = GetNetData.requestImg(imgUrl);
									runOnUiThread(new Runnable() {
										public void run() {
											// a second tap while the first was fetching stores nothing more
											if (b != null && !database.collectIsExist(data.getWid())) {
												Toast toast1 = Toast.makeText(instance, "　"
														+ instance.getText(R.string.collected),
														2000);
												toast1.setGravity(Gravity.CENTER, 0, 0);
												LinearLayout toastView = (LinearLayout) toast1
														.getView();
												ImageView tipImage = new ImageView(
														getApplicationContext());
												LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
														100, 80);
												params.gravity = Gravity.CENTER_HORIZONTAL;
												tipImage.setLayoutParams(params);
												tipImage
														.setBackgroundResource(R.drawable.collect_tip);
												// The tip image is added at index 0 so it sits above
												// the toast text.
												toastView.addView(tipImage, 0);
												toast1.show();
												// 点击--收藏按钮
												database.insert(data, data.getImgUrl());
												runOnUIActivity();
											}
										}
									});
								}
							}.start();
						} else {
							Toast t = Toast.makeText(instance, "sd卡未挂载好",
									2000);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					}
				}
			});
			holder.share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(instance, "share_label");

					if (isNetworkAvailable()) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, instance.getString(R.string.share));
						String turl = "http://www.sample-feed.example/";
						// A non-empty wid turns the site address into that item's detail page,
						// detail/ + wid + .html; otherwise the bare site address is sent.
						if (!TextUtils.isEmpty(data.getWid())) {
							// 拼上一个新的地址
							turl = turl + "detail/";
							turl = turl + data.getWid();
							turl = turl + ".html";
						}
						// The whole text is URL-decoded at once because the content is stored
						// encoded.
						String s = newList.get(p).getContent().toString()
								+ instance.getString(R.string.baisi) + turl;
						try {
							intent.putExtra(Intent.EXTRA_TEXT,
									URLDecoder.decode(s, "utf-8"));
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						startActivity(Intent.createChooser(intent, getTitle()));
					} else {
						Toast t = Toast.makeText(instance, R.string.nonet,
								2000);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
				}
			});
			return convertView;
		}

		class Holder {
			TextView writerName, commentTimes, content, addtime;
			ImageView main_img, collect_img;
			LinearLayout forwardLayout, col_layout, comment, share;
			TextView collect;
			ProgressBar bar;
		}
	}

	/**
	 * Full reload of page 1. doInBackground resets maxid and page, asks message 9 for the loading
	 * view, and fetches. onPostExecute runs on the main thread and sends the body to message 14,
	 * or to message 11 when it is empty.
	 */
	public class GetData extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			maxid = "";
			page = 1;
			handler.sendEmptyMessage(9);
			return getListData();
		}

		@Override
		protected void onPostExecute(String result) {
			if (!TextUtils.isEmpty(result)) {
				Message msg = handler.obtainMessage(14, result);
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(11);
			}
			super.onPostExecute(result);
		}
	}

	// 处理刷新列表、动画、缓存进度等界面消息
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Message numbers are the only link between background code and the views; no case
			// here handles 3 or 6.
			switch (msg.what) {
			// Sent by RefreshReceiver; reloads page 1 with the count it stored.
			case 1:
				page = 1;
				maxid = "";
				new GetData().execute();
				break;
			case 2:
				// Clearing isupdating here lets the next dialog start a download.
				isupdating = false;
				String result = (String) msg.obj;
				showUpdateDialog(result);
				break;
			// Sent by RealThread about once a minute.
			case 4:
				requestRealInfo();
				break;
			case 5:
				requestMoreApp();
				break;
			case 7:
				new GetData().execute();
				break;
			case 8:
				showSdDialogs();
				break;
			case 9:
				listview.setVisibility(View.GONE);
				progressbar.setVisibility(View.VISIBLE);
				break;
			case 16:
				// Steps the cache bar from 1 to 30, one step each time more than 20 ms have
				// passed. The loop runs about 600 ms inside handleMessage before it returns.
				int tt = 1;
				long times = System.currentTimeMillis();
				while (tt <= 30) {
					if ((20 + times) < System.currentTimeMillis()) {
						probar_loadData.setProgress(tt);
						tt++;
						times = System.currentTimeMillis();
					}
				}
				break;
			case 17:
				probar_loadData.setVisibility(View.VISIBLE);
				break;
			case 18:
				probar_loadData.setVisibility(View.GONE);
				probar_loadData.setProgress(1);
				Toast.makeText(instance,
						R.string.load_success, 2000).show();
				loadOneHundred = false;
				break;
			// Messages 19 and 21 both hide the picker. 21 also reloads because the category
			// changed; 19 comes from the close button and keeps the list. 20 does the same hiding
			// and restores the list-mode title.
			case 19:
				gridview.setVisibility(View.GONE);
				gridview_layout.setVisibility(View.GONE);
				gridview_layout_parent.setVisibility(View.GONE);
				break;
			case 21:
				gridview.setVisibility(View.GONE);
				gridview_layout.setVisibility(View.GONE);
				gridview_layout_parent.setVisibility(View.GONE);
				new GetData().execute();
				break;
			case 20:
				title_close_button.setVisibility(View.GONE);
				changeShow();
				listview.setVisibility(View.VISIBLE);
				gridview.setVisibility(View.GONE);
				gridview_layout.setVisibility(View.GONE);
				gridview_layout_parent.setVisibility(View.GONE);
				break;
			case 10:
				listview.onRefreshComplete();
				listview.setSelection(1);
				// Banner text: a known count (0 or more) shows newinfocounts and foreCounts. With
				// -1, the list size capped at total is shown instead, so 7 items give 7 and 12
				// give 10. This case ends by setting newinfocounts to 0, so later reloads that do
				// not set it report 0 new items; gridviewItemPressed resets it to -1. If neither
				// branch applies, updataString keeps its previous text.
				if (newinfocounts >= 0) {
					updataString = instance.getString(R.string.f5_toast4)
							+ newinfocounts
							+ instance.getString(R.string.f5_toast2)
							+ foreCounts + instance.getString(R.string.f5_toast3);
				} else if (newList != null && !newList.isEmpty()) {
					if (newList.size() < total) {
						updataString = instance.getString(R.string.f5_toast1)
								+ newList.size()
								+ instance.getString(R.string.f5_toast2)
								+ foreCounts
								+ instance.getString(R.string.f5_toast3);
					} else {
						updataString = instance.getString(R.string.f5_toast1)
								+ total
								+ instance.getString(R.string.f5_toast2)
								+ foreCounts
								+ instance.getString(R.string.f5_toast3);
					}
				}
				listview.setVisibility(View.VISIBLE);
				progressbar.setVisibility(View.GONE);
				downAnimation();
				// Attaching the adapter again rebinds the list from its first row.
				listview.setAdapter(myAdapter);
				Intent intent = new Intent("android.intent.action.astro.gone");
				sendBroadcast(intent);
				newinfocounts = 0;
				realcount = 0;
				break;
			case 11:
				listview.onRefreshComplete();
				// The fetch returned nothing, so the cache table is shown instead. An empty cache
				// keeps the list hidden and shows a failure toast.
				newList = database.query("cacheTable", isNetworkAvailable(),
						"");
				if (!newList.isEmpty()) {
					listview.setVisibility(View.VISIBLE);
					progressbar.setVisibility(View.GONE);
					listview.setAdapter(myAdapter);
				} else {
					progressbar.setVisibility(View.GONE);
					Toast.makeText(instance, "获取数据失败", 2000).show();
				}
				break;
			case 12:
				upAnimation();
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(13);
					}
				}, 1000);
				break;
			case 13:
				f5_toast.setVisibility(View.GONE);
				break;
			case 14:
				String json = (String) msg.obj;
				// total and maxid come from the same reply. maxid is kept as text for the next
				// list requests and count polls.
				HashMap<String, Integer> map = JsonUtils
						.parseTotalAndMaxid(json);
				foreCounts = map.get("total");
				maxid = String.valueOf(map.get("maxid"));
				newList = JsonUtils.parseTagsDetail(json);
				// The cache table is replaced only when the new page has items, so an empty reply
				// keeps the last stored page.
				if (!newList.isEmpty()) {
					database.delete("cacheTable", 0);
					database.insert(newList, "cacheTable");
				}
				if (newList != null && !newList.isEmpty()) {
					handler.sendEmptyMessage(10);
				} else {
					Toast.makeText(instance, "解析数据失败", 2000).show();
				}
				break;
			case 15:
				// Offline start: the cache is shown if it holds anything, and the no-network toast
				// appears in both cases.
				newList = database.query("cacheTable", false, null);
				if (newList != null && !newList.isEmpty()) {
					handler.sendEmptyMessage(10);
				}
				Toast.makeText(instance, R.string.nonet, 2000).show();
				break;
			}
		}
	};

	class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the refresh action is handled. num defaults to 0 and then feeds the banner
			// after message 1 reloads.
			if (intent.getAction().equals("android.astro.refresh")) {
				newinfocounts = intent.getIntExtra("num", 0);
				handler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Polling loop: sleeps 60000 ms, then posts message 4, until onDestroy clears threadRunning.
	 */
	class RealThread implements Runnable {
		@Override
		public void run() {
			while (threadRunning) {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				try {
					// An interrupt ends the sleep early, and message 4 is then posted at once.
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(4);
			}
		}
	}
}
