/*
 * Lays every adapter item side by side in one row and scrolls it horizontally by moving the view's
 * own scroll offset. setAdapter and every adapter change reported to the observer go through
 * fillViews, which rebuilds the children and asks for a layout. onMeasure and onLayout then place
 * the children left to right and compute mMaxX, the bound that scrollTo applies to every drag,
 * fling and layout. Touches go to a GestureDetector whose listener drags, flings through the
 * Scroller (advanced in computeScroll) and maps taps to item clicks.
 */
package widge;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向列表：适配器的所有条目从左到右排成一行，可左右拖动、快速滑动，点击条目回调 onItemClick（position 为条目下标）。
 * 条目不多，所以一次建好全部子 View，滚动用 scrollTo 实现。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /** 最大滚动距离 */
    private int mMaxX;
    /**
     * Holds a fling's motion; computeScroll reads it each frame, and a new touch down stops it.
     */
    private Scroller mScroller;
    private GestureDetector mGesture;

    /**
     * Any adapter change, invalidation included, rebuilds every child rather than only the changed
     * ones.
     */
    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillViews();
        }

        @Override
        public void onInvalidated() {
            fillViews();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, mOnGesture);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering the old adapter first keeps its later changes from rebuilding this list.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // mMaxX still holds the previous layout's value here, but that value is never negative, so
        // the clamp leaves 0.
        scrollTo(0, 0);
        fillViews();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * 按适配器重建全部子 View，已有的子 View 作为 convertView 复用
     */
    private void fillViews() {
        // A null adapter counts as zero items, so every child is removed.
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        // Old children are copied out before removeAllViewsInLayout so item i can get old child i
        // as its convertView; with 5 old children and 7 items, items 5 and 6 get null.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        for (int i = 0; i < count; i++) {
            View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                // onMeasure reads params.width of every child, so items that bring no params get
                // wrap_content both ways.
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // addViewInLayout skips the layout request addView would make per child; the single
            // requestLayout below covers them all.
            addViewInLayout(child, -1, params, true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // 宽度不受限，一行排开；高度按本控件的高度规则
            int childWidthSpec = params.width >= 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // The height spec comes from this view's own height spec minus vertical padding and
            // the child's height param.
            child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height));
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        // resolveSize caps the summed width by the parent's spec: 3 items of 120 px plus 10 px
        // padding per side give 380, cut to 300 under AT_MOST 300, and that gap is what scrolling
        // covers.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + verticalPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // With children ending at x = 370, plus 10 px right padding, in a 300 px wide view, mMaxX
        // is 80; content narrower than the view gives 0.
        mMaxX = Math.max(0, x + getPaddingRight() - (right - left));
        // Re-clamps the current offset in case the content shrank.
        scrollTo(Math.min(getScrollX(), mMaxX), 0);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll source passes through here, so the offset stays within 0..mMaxX and the
        // vertical offset is always 0; before the first layout mMaxX is 0, which holds any offset
        // at 0.
        super.scrollTo(Math.max(0, Math.min(x, mMaxX)), 0);
    }

    @Override
    public void computeScroll() {
        // True while a fling runs; each frame moves the offset and asks for another frame until
        // the Scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGesture.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Stops a running fling so the finger takes over at once; returning true lets the
            // detector see the rest of the gesture.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // 横向拖动时不让外层列表抢走事件
            getParent().requestDisallowInterceptTouchEvent(true);
            // distanceX is the previous position minus the current one, so a leftward drag is
            // positive, raises the offset and moves the content left with the finger.
            scrollTo(getScrollX() + (int) distanceX, 0);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is negated because a leftward fling is negative but must raise the offset;
            // the Scroller's bounds 0..mMaxX match the clamp in scrollTo.
            mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
            postInvalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // 事件坐标加上滚动量即为子 View 坐标
            int x = (int) e.getX() + getScrollX();
            // y needs no offset because the vertical scroll stays 0.
            int y = (int) e.getY();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                    // The child index equals the adapter position because fillViews adds one child
                    // per item in order; a tap between or outside items returns false.
                    performItemClick(child, i, mAdapter.getItemId(i));
                    return true;
                }
            }
            return false;
        }
    };
}
