/*
 * Wraps a child that implements Pullable and turns vertical drags on it into refresh and load-more
 * requests. dispatchTouchEvent sees every event before the children do. Once a move passes the
 * touch slop in a direction the child allows, it cancels the child's gesture and shifts the child
 * with setTranslationY. When the finger lifts past pullDistance, the child is held at that offset
 * and the listener is called. No new pull can start until refreshFinish or loadmoreFinish returns
 * the state to INIT.
 */
package com.zalletia.pulltorefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * 包住一个实现了Pullable的子View(列表), 下拉刷新, 上拉加载更多.
 * 内容跟随手指移动(移动距离的一半), 松手时超过60dp就回调并停在刷新/加载状态,
 * 直到refreshFinish/loadmoreFinish.
 */
public class PullToRefreshLayout extends RelativeLayout {
	/** 结果: 成功 */
	public static final int SUCCEED = 0;
	/** 结果: 失败 */
	public static final int FAIL = 1;

	/**
	 * A new pull can begin only in INIT. REFRESHING is left only through refreshFinish, and
	 * LOADING only through loadmoreFinish.
	 */
	private static final int INIT = 0;
	private static final int REFRESHING = 1;
	private static final int LOADING = 2;
	/** 内容移动距离与手指移动距离之比 */
	private static final float RATIO = 0.5f;

	private int state = INIT;
	/** 当前手势: 1下拉, -1上拉, 0不是拉动 */
	private int pullMode;
	/** 内容当前的偏移, 下拉为正, 上拉为负 */
	private float offset;
	private float downY, lastY;
	/**
	 * 60dp in pixels. For example, density 3 gives 180px, and with RATIO the finger must travel
	 * 360px to reach it.
	 */
	private final float pullDistance;
	/**
	 * A move must get farther than this from the down point before a pull is considered, so taps
	 * and small jitters reach the child untouched.
	 */
	private final int touchSlop;
	private View content;
	private OnRefreshListener listener;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		pullDistance = 60 * context.getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Each new gesture resets the pull and searches for the content again. If several
			// children implement Pullable, the last one found is used.
			downY = lastY = y;
			pullMode = 0;
			content = null;
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof Pullable) {
					content = getChildAt(i);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The direction is decided from the latest move step (y against lastY), not from the
			// total travel, and only while no pull is active.
			if (pullMode == 0 && state == INIT && content != null && Math.abs(y - downY) > touchSlop) {
				if (y > lastY && ((Pullable) content).canPullDown()) {
					pullMode = 1;
				} else if (y < lastY && ((Pullable) content).canPullUp()) {
					pullMode = -1;
				}
				if (pullMode != 0) {
					// 开始拉动, 列表不再收到这次手势
					sendToChildren(ev, MotionEvent.ACTION_CANCEL);
				}
			}
			if (pullMode != 0) {
				// For example, a 40px finger move down adds 20px to offset.
				offset += (y - lastY) * RATIO;
				lastY = y;
				// offset * pullMode <= 0 means the content has been dragged back to or past its
				// rest position, against the direction of the pull.
				if (offset * pullMode <= 0) {
					// 拉回原位, 列表接着处理这次手势
					offset = 0;
					pullMode = 0;
					// The child was sent CANCEL when the pull began, so a fresh DOWN lets it start
					// its own gesture from this point.
					sendToChildren(ev, MotionEvent.ACTION_DOWN);
				}
				moveTo(offset);
				// Returning true keeps moves from reaching the children for as long as the pull
				// lasts.
				return true;
			}
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pullMode != 0) {
				boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
				// Only ACTION_UP can trigger a refresh or a load. With pullDistance 180, an offset
				// of 150 springs back to 0, and so does any ACTION_CANCEL.
				if (up && pullMode == 1 && offset >= pullDistance) {
					state = REFRESHING;
					moveTo(pullDistance);
					if (listener != null) {
						listener.onRefresh(this);
					}
				} else if (up && pullMode == -1 && -offset >= pullDistance) {
					state = LOADING;
					moveTo(-pullDistance);
					if (listener != null) {
						listener.onLoadMore(this);
					}
				} else {
					moveTo(0);
				}
				// pullMode is cleared, but offset stays at plus or minus pullDistance, because
				// moveTo stored it, until the matching finish call.
				pullMode = 0;
				return true;
			}
			break;
		}
		// When no pull is active, every event passes to the children unchanged.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 结束刷新, 内容回到原位
	 * 
	 * @param refreshResult SUCCEED, FAIL 或 2(没有更多)
	 */
	public void refreshFinish(int refreshResult) {
		// Does nothing unless a refresh is in progress, so a call during loading or a second call
		// leaves the layout as it is.
		if (state == REFRESHING) {
			state = INIT;
			moveTo(0);
		}
	}

	/**
	 * 结束加载更多, 内容回到原位
	 * 
	 * @param refreshResult SUCCEED, FAIL 或 2(没有更多)
	 */
	public void loadmoreFinish(int refreshResult) {
		// Does nothing unless a load is in progress.
		if (state == LOADING) {
			state = INIT;
			moveTo(0);
		}
	}

	/**
	 * Storing offset here keeps it equal to the translation on screen. If content is null, only
	 * offset changes.
	 */
	private void moveTo(float y) {
		offset = y;
		if (content != null) {
			content.setTranslationY(y);
		}
	}

	/** 以另一种动作把这个事件发给子View */
	private void sendToChildren(MotionEvent ev, int action) {
		// A copy gets the new action and is then recycled, so the caller's original event keeps
		// its own action.
		MotionEvent e = MotionEvent.obtain(ev);
		e.setAction(action);
		// Calling super sends the copy straight to the children without passing it through this
		// layout's pull handling again.
		super.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * 刷新和加载更多的回调
	 */
	public interface OnRefreshListener {
		/** 下拉刷新 */
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		/** 上拉加载更多 */
		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}
}
