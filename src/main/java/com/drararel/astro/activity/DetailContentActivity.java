/*
 * Shows one of four screens in one layout, chosen by the "operator" intent extra: a comment list
 * fetched from the network, a web page for "weibo" and "aboutus", or a full-size image with a save
 * button. onCreate reads the extra, init binds the views and the shared back-button listener, and
 * operator() then reveals the view that screen needs. The comment fetch and the image save run on
 * their own threads and pass results to a Handler, so the adapter and the toast are set on the
 * main thread.
 */
package com.drararel.astro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drararel.astro.R;
import com.drararel.astro.util.GetNetData;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailContentActivity extends Activity {
	private RelativeLayout scrollView;
	private LinearLayout image;
	private ProgressDialog myDialog = null;
	private WebView webview;
	private ListView list;
	private Drawable drawable;
	private LinearLayout progressbar;
	private LayoutInflater inflater;
	/**
	 * Starts as an empty array in init, so the list shows no rows until the handler puts the
	 * parsed reply here.
	 */
	private JSONArray commentArray;
	private View.OnClickListener left_btn_listener;
	private Context context;
	/**
	 * Created while the activity is built on the main thread, so its messages run there.
	 * requestComment sends code 1 with the raw reply as obj. If parsing throws JSONException, the
	 * old array and adapter stay.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String result = (String) msg.obj;
				try {
					commentArray = new JSONArray(result);
					// A new adapter is set rather than notifying the old one. The adapter reads
					// commentArray itself, so it sees the array just assigned.
					list.setAdapter(new CommentAdapter());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	};
	private int width;
	private int height;
	private ImageView img;
	private Button left_btn;
	private TextView center_txt;
	private Button right_btn;
	private String dataid;
	private WindowManager wm;
	private int screenWidth;
	private Intent intent;
	private String operator;

	InputStream is;
	private Runnable gifShow = new Runnable() {
		@Override
		public void run() {
			progressbar.setVisibility(View.GONE);
		}
	};
	/**
	 * Each tap on the save button starts this on a new thread. It records the outcome in message,
	 * then posts to messageHandler so the toast appears on the main thread.
	 */
	private Runnable saveFileRunnable = new Runnable() {
		@Override
		public void run() {
			try {

				// The cast needs a BitmapDrawable. Any other type throws ClassCastException, which
				// the catch turns into the failure message.
				saveFile(((BitmapDrawable) drawable).getBitmap(), fileName);
				message = "图片保存成功！已经保存在SD卡的drararel目录下";
			} catch (Exception e) {
				// also a tap before the picture has loaded, when there is no drawable yet
				message = "图片保存失败！";
				e.printStackTrace();
			}
			// message is set first because messageHandler reads the field, not the Message.
			messageHandler.sendMessage(messageHandler.obtainMessage());
		}

	};

	private String fileName;// 保存的文件名
	private String filePath;// 获取的图片路径
	private String ALBUM_PATH;

	// 保存图片到sdcard
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		// Writes only when external storage is mounted. Otherwise it throws without writing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			ALBUM_PATH = Environment.getExternalStorageDirectory().toString() + "/drararel";
			File dirFile = new File(ALBUM_PATH);
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}
			File myCaptureFile = new File(ALBUM_PATH + "/" + fileName);// 图片名字
			// FileOutputStream truncates an existing file, so saving the same name again
			// overwrites it.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		} else {
			throw new IOException("SD card not mounted");
		}
	}

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(DetailContentActivity.this, message, 1000).show();
		}
	};
	private String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		setContentView(R.layout.detail);
		intent = getIntent();
		// Required: operator() calls equals on it, so an intent without this extra throws
		// NullPointerException.
		operator = intent.getStringExtra("operator");
		// init must come first because operator() uses the views and back listener that init sets.
		init();
		operator();
		MobclickAgent.onError(this);
	}

	/**
	 * Each branch shows its own view and title. A value that matches none of the four leaves the
	 * screen as the layout defines it.
	 */
	public void operator() {
		// 评论详情页面
		if (operator.equals("comment")) {
			dataid = intent.getStringExtra("dataid");
			left_btn.setVisibility(View.VISIBLE);
			left_btn.setOnClickListener(left_btn_listener);
			center_txt.setText(R.string.comments_detail);
			list.setVisibility(View.VISIBLE);
			// Asynchronous, so the list stays empty until the reply reaches the handler.
			requestComment();
		}
		// 微博页面
		else if (operator.equals("weibo")) {
			String url = intent.getStringExtra("url");
			left_btn.setVisibility(View.VISIBLE);
			left_btn.setOnClickListener(left_btn_listener);
			center_txt.setText(R.string.weibo);
			webview.setVisibility(View.VISIBLE);
			webview.loadUrl(url);
		}
		// 原图页面
		else if (operator.equals("bigimg")) {
			scrollView.setVisibility(View.VISIBLE);
			left_btn.setVisibility(View.VISIBLE);
			right_btn.setVisibility(View.VISIBLE);
			center_txt.setText(R.string.seeimg);
			int width = intent.getIntExtra("width", 0);
			int height = intent.getIntExtra("height", 0);
			setParams(img, width, height);
			right_btn.setText(R.string.save);
			left_btn.setOnClickListener(left_btn_listener);
			filePath = intent.getStringExtra("img");
			// Keeps the text after the last slash, so "a/b/pic.jpg" gives "pic.jpg". With no
			// slash, lastIndexOf gives -1 and the whole string is kept.
			fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
			image.setVisibility(View.GONE);
			progressbar.setVisibility(View.VISIBLE);
			// Two outcomes are handled. A non-null return is shown at once below. For a null
			// return, the callback later stores the drawable, shows the image and hides the
			// progress bar, and only then can a save succeed.
			drawable = new AsyncImageLoader().loadDrawable(DetailContentActivity.this, filePath, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					if (img != null && imageDrawable != null) {
						drawable = imageDrawable;
						img.setImageDrawable(imageDrawable);
						progressbar.setVisibility(View.GONE);
						image.setVisibility(View.VISIBLE);
					}
				}
			});
			if (drawable != null) {
				img.setImageDrawable(drawable);
				progressbar.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
			} else {
				// While loading, the already-sized view stays blank and the progress bar keeps
				// showing.
				img.setImageResource(android.R.color.transparent);
			}
			right_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new Thread(saveFileRunnable).start();
				}
			});
		}
		// 关于我们页面
		else if (operator.equals("aboutus")) {
			String url = intent.getStringExtra("url");
			left_btn.setVisibility(View.VISIBLE);
			left_btn.setOnClickListener(left_btn_listener);
			center_txt.setText(R.string.about_us);
			webview.setVisibility(View.VISIBLE);
			webview.loadUrl(url);
		}
	}

	/**
	 * Width is the screen width minus 20. Height keeps the image's aspect ratio. Example: screen
	 * 480 and image 600x900 give w = 460 and h = 900/600 * 460 = 690. Images taller than 1200 lose
	 * 150 px of height, and those taller than 3000 lose 150 px in every 2000.
	 */
	private void setParams(ImageView pic, int width, int height) {
		int w = screenWidth - 20;
		float h = ((float) height / width) * w;
		if (height > 1200 && height <= 3000) {
			h = h - 150;
		} else if (height > 3000) {
			// Example: screen 480 and image 460x4600 give w = 460 and h = 4600. Since 4600 > 3000,
			// h = 4600 - 150*4600/2000 = 4255. The tier tests the original height but subtracts
			// from the scaled h.
			h = h - (150 * h / 2000);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, (int) h);
		lp.gravity = Gravity.CENTER;
		lp.leftMargin = 5;
		lp.topMargin = 5;
		lp.rightMargin = 5;
		lp.bottomMargin = 5;
		pic.setLayoutParams(lp);
	}

	class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return commentArray.length();
		}

		@Override
		public Object getItem(int position) {
			// Falls back to the boxed position when the element lookup throws.
			Object o = position;
			try {
				o = commentArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			Holder myHolder;
			// Rows are recycled. A row is inflated only when none is offered for reuse, and its
			// two TextViews are cached in a Holder tag.
			if (v == null) {
				v = inflater.inflate(R.layout.comment_detail, null);
				myHolder = new Holder();
				myHolder.name = (TextView) v.findViewById(R.id.write_name);
				myHolder.content = (TextView) v.findViewById(R.id.write_content);
				v.setTag(myHolder);
			} else {
				myHolder = (Holder) v.getTag();
			}
			try {
				JSONObject js = commentArray.getJSONObject(position);
				myHolder.content.setText(js.getString("text"));
				// The name is URL-decoded as UTF-8 and followed by the "say" string. The text is
				// shown as it comes. Any exception here is only logged, and the row is still
				// returned.
				myHolder.name.setText(URLDecoder.decode(js.getString("name"), "utf-8") + context.getString(R.string.say));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return v;
		}

		class Holder {
			TextView name;
			TextView content;
		}
	}

	/**
	 * 请求评论
	 */
	private void requestComment() {
		// A background-priority thread fetches page 1, 20 comments per page, for dataid, then
		// posts the raw reply with code 1.
		new Thread() {

			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				StringBuffer sbf = new StringBuffer("http://api.app.example/user/api_open.php?");
				sbf.append("c=comment&a=dataList&per=20&page=1&data_id=" + dataid);
				String result = GetNetData.getHttpResponse(sbf.toString());
				Message msg = handler.obtainMessage(1, result);
				handler.sendMessage(msg);
			}
		}.start();

	}

	public void init() {
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		context = this;
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		commentArray = new JSONArray();
		progressbar = (LinearLayout) findViewById(R.id.progress_layout);
		left_btn = (Button) findViewById(R.id.title_left_btn);
		center_txt = (TextView) findViewById(R.id.title_center_txt);
		right_btn = (Button) findViewById(R.id.title_right_button);
		webview = (WebView) findViewById(R.id.webview);
		list = (ListView) findViewById(R.id.listview);
		image = (LinearLayout) findViewById(R.id.image);
		img = (ImageView) findViewById(R.id.main_img);
		scrollView = (RelativeLayout) findViewById(R.id.scroll);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.requestFocus();
		// Loading the URL here and returning true keeps tapped links inside this WebView.
		webview.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				view.requestFocus();
				return true;
			}
		});
		webview.setWebChromeClient(new WebChromeClient());
		// All four screens share this listener: the left title button closes the activity.
		left_btn_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}

	/**
	 * Fits the view to the screen width minus a margin that grows with the screen, keeps the
	 * bitmap's aspect ratio, and sets the drawable as background and as the tag under
	 * R.string.bigimg. Example: screenWidth 480 gives margin 20 and width 460, and a 300x200
	 * bitmap gets height 200*460/300 = 306 after integer division.
	 */
	public void resizeBitmap(ImageView pic, Drawable imageDrawable) {
		pic.setTag(R.string.bigimg, imageDrawable);
		Bitmap bitmap = ((BitmapDrawable) imageDrawable).getBitmap();

		int margin = 12;

		if (screenWidth >= 600) {
			margin = 30;
		} else if (screenWidth >= 480) {
			margin = 20;
		} else if (screenWidth >= 320) {
			margin = 15;
		}

		int drawableWidth = screenWidth - margin;
		int drawableHeight = bitmap.getHeight() * drawableWidth / bitmap.getWidth();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(drawableWidth, drawableHeight);
		params.gravity = Gravity.CENTER;

		params.weight = 1;
		params.setMargins(5, 5, 5, 5);
		pic.setLayoutParams(params);
		pic.setBackgroundDrawable(imageDrawable);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
