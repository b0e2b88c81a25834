/*
 * A ListView with a pull-to-refresh header added as its first, non-selectable row. Touch events
 * drive a small state machine. A pull starts only while position 0 is the first visible item, and
 * the drag distance compared with the header's measured height picks DONE, PULL_TO_REFRESH or
 * RELEASE_TO_REFRESH. Lifting the finger in RELEASE_TO_REFRESH moves to REFRESHING and calls the
 * OnRefreshListener. Nothing in the touch handling leaves REFRESHING, so the caller must call
 * onRefreshComplete when its reload ends.
 */
package com.drararel.astro.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drararel.astro.R;

/**
 * 下拉刷新的ListView，第0行是下拉头
 */
public class CustomListView extends ListView implements OnScrollListener {
	private static final int DONE = 0;// 头隐藏
	private static final int PULL_TO_REFRESH = 1;// 下拉中
	private static final int RELEASE_TO_REFRESH = 2;// 松开刷新
	private static final int REFRESHING = 3;// 刷新中

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextview;
	private int headContentHeight;
	private int startY;
	private boolean isRecored;// 是否记下了按下的位置
	private int state = DONE;
	private int firstItemIndex;
	private OnRefreshListener refreshListener;
	private OnScrollListener scrollListener;// 调用者的滚动监听

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView
				.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView
				.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		// Measuring with UNSPECIFIED specs gives the header's natural height before any layout;
		// that height is both the pull needed to reach RELEASE_TO_REFRESH and the negative top
		// padding that hides the header.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		addHeaderView(headView, null, false);
		// super is called because setOnScrollListener is overridden to store the caller's
		// listener; the ListView's own listener is this object, which forwards both scroll
		// callbacks.
		super.setOnScrollListener(this);
		// state is DONE here, so the header starts hidden behind a top padding of
		// -headContentHeight.
		changeHeaderView();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// onTouchEvent starts a pull only when this is 0, meaning the header row is the first
		// visible item.
		firstItemIndex = firstVisibleItem;
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press is recorded only at the top; a drag that scrolls the list up to the top is
			// caught in ACTION_MOVE, which records its start point there.
			if (firstItemIndex == 0) {
				isRecored = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isRecored && firstItemIndex == 0) {
				isRecored = true;
				startY = y;
			}
			if (isRecored && state != REFRESHING) {
				// dy is the finger's travel since the recorded start. Example with a 60 px header:
				// dy of 0 or less gives DONE; dy 40 gives PULL_TO_REFRESH with top padding -20, so
				// 40 px of the header show; dy 90 gives RELEASE_TO_REFRESH with padding 30,
				// leaving space above the header.
				int dy = y - startY;
				int old = state;
				if (dy <= 0) {
					state = DONE;
				} else if (dy < headContentHeight) {
					state = PULL_TO_REFRESH;
				} else {
					state = RELEASE_TO_REFRESH;
				}
				if (state != DONE) {
					setSelection(0);
					headView.setPadding(0, dy - headContentHeight, 0, 0);
				}
				// The arrow and hint text change only on a state transition, while the padding
				// above follows every move.
				if (state != old) {
					changeHeaderView();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting short of the header height snaps back to DONE; lifting past it starts a
			// refresh. In DONE or REFRESHING only the recorded start is cleared.
			if (state == PULL_TO_REFRESH) {
				state = DONE;
				changeHeaderView();
			} else if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				changeHeaderView();
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			}
			isRecored = false;
			break;
		}
		// The event always reaches ListView as well, so normal scrolling goes on under the pull
		// gesture.
		return super.onTouchEvent(event);
	}

	/**
	 * 按状态改变下拉头
	 */
	private void changeHeaderView() {
		switch (state) {
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			break;
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_release_label);
			break;
		case REFRESHING:
			// While refreshing, the header is held fully visible at zero padding until
			// onRefreshComplete hides it again.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * 刷新完成，收起下拉头
	 */
	public void onRefreshComplete() {
		state = DONE;
		changeHeaderView();
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
