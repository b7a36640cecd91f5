/*
 * A GridView that tells PullToRefreshLayout whether it is at its top or bottom edge, and that can
 * show one header spanning the whole row. addHeaderView wraps the header in a HeaderCell and
 * builds an invisible filler view. setAdapter then wraps the caller's adapter in a HeaderAdapter,
 * which returns those two views at positions 0 and 1 and shifts every data position up by two. The
 * header is shared through the outer fields headerCell and filler, which the inner classes read
 * directly.
 */
package com.zalletia.pulltorefreshview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * 可以上下拉的GridView(规则同PullableListView), 可以加一个头部.
 * 头部占两格(两列网格的一整行): 位置0是铺满整行的头部, 位置1是同高的空白, 数据从位置2开始.
 * 头部的两格不可点击. 要在setAdapter之前调用addHeaderView.
 */
public class PullableGrideView extends GridView implements Pullable {
	/** 头部占的格数 */
	private static final int HEADER_CELLS = 2;

	/**
	 * Both stay null until addHeaderView is called; setAdapter checks headerCell to decide whether
	 * to wrap.
	 */
	private HeaderCell headerCell;
	private View filler;

	public PullableGrideView(Context context) {
		super(context);
	}

	public PullableGrideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableGrideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 加一个头部(只支持一个), 在setAdapter之前调用
	 */
	public void addHeaderView(View v) {
		// Each call replaces headerCell and filler. Whether the adapter gets wrapped is decided
		// only in setAdapter.
		headerCell = new HeaderCell(getContext());
		headerCell.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		filler = new View(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// 与头部同高, 下一行才从头部下面开始
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), headerCell.getMeasuredHeight());
			}
		};
		filler.setVisibility(INVISIBLE);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Without a header, the given adapter is passed through unchanged.
		super.setAdapter(headerCell == null ? adapter : new HeaderAdapter(adapter));
	}

	@Override
	public boolean canPullDown() {
		// An empty grid may be pulled either way. With a header, getCount is at least 2, so this
		// shortcut never applies.
		if (getCount() == 0) {
			return true;
		}
		View first = getChildAt(0);
		// For example, with paddingTop 8, a first child whose top is at 8 allows pulling down, but
		// one at 7 does not.
		return getFirstVisiblePosition() == 0 && first != null && first.getTop() >= getPaddingTop();
	}

	@Override
	public boolean canPullUp() {
		if (getCount() == 0) {
			return true;
		}
		// getChildAt indexes count from the first visible position, so the last visible item sits
		// at last minus first.
		View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
		return getLastVisiblePosition() == getCount() - 1 && last != null
				&& last.getBottom() <= getHeight() - getPaddingBottom();
	}

	/** 头部所在的格子, 按整个网格的宽度测量 */
	private class HeaderCell extends FrameLayout {
		HeaderCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The cell takes the grid's full inner width instead of the column width it is
			// offered. For example, a grid 1080px wide with 24px padding on each side gives an
			// exact width of 1032.
			int width = PullableGrideView.this.getMeasuredWidth() - PullableGrideView.this.getPaddingLeft()
					- PullableGrideView.this.getPaddingRight();
			// Before the grid has been measured, the width is 0 or less, so the incoming spec is
			// kept.
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** 把头部和空白格放在数据前面的Adapter */
	private class HeaderAdapter implements WrapperListAdapter {
		private final ListAdapter adapter;

		HeaderAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public int getCount() {
			// For example, a wrapped adapter with 5 items gives 7 cells, and positions 2 to 6 map
			// to items 0 to 4.
			return HEADER_CELLS + adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			// The header cells have no item (null) and the id -1.
			return position < HEADER_CELLS ? null : adapter.getItem(position - HEADER_CELLS);
		}

		@Override
		public long getItemId(int position) {
			return position < HEADER_CELLS ? -1 : adapter.getItemId(position - HEADER_CELLS);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				// The same two view instances are returned every time and convertView is ignored.
				// ITEM_VIEW_TYPE_IGNORE keeps them from being recycled into data rows.
				return headerCell;
			}
			if (position == 1) {
				return filler;
			}
			return adapter.getView(position - HEADER_CELLS, convertView, parent);
		}

		@Override
		public int getItemViewType(int position) {
			// 头部和空白格不参与复用
			return position < HEADER_CELLS ? ITEM_VIEW_TYPE_IGNORE : adapter.getItemViewType(position - HEADER_CELLS);
		}

		@Override
		public int getViewTypeCount() {
			// The header cells add no view type, because they use ITEM_VIEW_TYPE_IGNORE rather
			// than a type of their own.
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public boolean isEmpty() {
			// Never empty, since the two header cells always exist, so the grid's empty view is
			// never shown when a header is set.
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= HEADER_CELLS && adapter.isEnabled(position - HEADER_CELLS);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers go on the wrapped adapter, so its notifyDataSetChanged updates the grid
			// directly.
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
