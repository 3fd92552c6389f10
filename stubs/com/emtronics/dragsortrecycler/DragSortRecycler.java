// Stand-in for com.emtronics.dragsortrecycler.DragSortRecycler (drag-to-reorder helper for
// RecyclerView, not served by any registry). Written from its callers app/podcasts/PodcastsFragment
// and app/player/playlist/PlaylistFragment, which add it as item decoration and item touch listener,
// install getScrollListener(), and set a handle id and the two listeners.
//
// A drag starts with ACTION_DOWN on the visible handle view (setViewHandleId) of a row; the row then
// follows the finger (translationY) and is drawn above the others. On ACTION_UP the row's centre is
// compared with the centres of the other rows: it lands on the furthest adapter position whose row
// centre it passed, and onItemMoved(from, to) is called when that differs from where it started.
package com.emtronics.dragsortrecycler;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reorders the rows of a vertical list by dragging their handle.
 */
public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    public interface OnDragStateChangedListener {
        void onDragStart();

        void onDragStop();
    }

    private int mViewHandleId;
    private OnItemMovedListener mOnItemMovedListener;
    private OnDragStateChangedListener mOnDragStateChangedListener;

    /**
     * The row being dragged, or null.
     */
    private View mDraggedView;
    private int mFromPosition;
    private float mDownY;
    private float mLastY;
    /**
     * How far the list has scrolled since the drag started.
     */
    private int mScrolledY;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The dragged row moves with the list; this keeps it under the finger.
            if (mDraggedView != null) {
                mScrolledY += dy;
                mDraggedView.setTranslationY(mLastY - mDownY + mScrolledY);
            }
        }
    };

    public void setViewHandleId(int viewHandleId) {
        mViewHandleId = viewHandleId;
    }

    public void setOnItemMovedListener(OnItemMovedListener onItemMovedListener) {
        mOnItemMovedListener = onItemMovedListener;
    }

    public void setOnDragStateChangedListener(OnDragStateChangedListener onDragStateChangedListener) {
        mOnDragStateChangedListener = onDragStateChangedListener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return mScrollListener;
    }

    /**
     * Draws the dragged row again over the others.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDraggedView != null) {
            int saveCount = c.save();
            c.translate(mDraggedView.getLeft(), mDraggedView.getTop() + mDraggedView.getTranslationY());
            mDraggedView.draw(c);
            c.restoreToCount(saveCount);
        }
    }

    /**
     * Takes every event from a down on a handle until the drag ends. RecyclerView passes the first
     * events of a gesture here and the rest to onTouchEvent, so both handle a drag the same way.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (mDraggedView == null) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startDrag(rv, e);
            }
            return mDraggedView != null;
        }
        onTouchEvent(rv, e);
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (mDraggedView == null) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Moving a finger near the list's top or bottom edge never scrolls the list here,
                // unlike the library's DragSortRecycler, which scrolls the RecyclerView while the
                // finger stays near an edge; here the list moves only through some other scroll,
                // which the scroll listener follows.
                mLastY = e.getY();
                mDraggedView.setTranslationY(mLastY - mDownY + mScrolledY);
                rv.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                mLastY = e.getY();
                mDraggedView.setTranslationY(mLastY - mDownY + mScrolledY);
                stopDrag(rv, dropPosition(rv));
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(rv, mFromPosition);
                break;
        }
    }

    /**
     * Nothing to do: a drag holds the gesture from ACTION_DOWN on, and it asks this itself.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // The drag state does not depend on it.
    }

    private void startDrag(RecyclerView rv, MotionEvent e) {
        View row = rv.findChildViewUnder(e.getX(), e.getY());
        if (row == null) {
            return;
        }
        View handle = row.findViewById(mViewHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return;
        }
        Rect handleRect = new Rect();
        handle.getDrawingRect(handleRect);
        rv.offsetDescendantRectToMyCoords(handle, handleRect);
        int position = rv.getChildAdapterPosition(row);
        if (!handleRect.contains((int) e.getX(), (int) e.getY()) || position == RecyclerView.NO_POSITION) {
            return;
        }
        mDraggedView = row;
        mFromPosition = position;
        mDownY = e.getY();
        mLastY = mDownY;
        mScrolledY = 0;
        // Keeps the parents (e.g. a sliding panel) from taking the vertical move.
        rv.requestDisallowInterceptTouchEvent(true);
        if (mOnDragStateChangedListener != null) {
            mOnDragStateChangedListener.onDragStart();
        }
    }

    /**
     * The furthest position, in the direction of the drag, whose row centre the dragged row's
     * centre has passed.
     */
    private int dropPosition(RecyclerView rv) {
        float center = (mDraggedView.getTop() + mDraggedView.getBottom()) / 2f + mDraggedView.getTranslationY();
        int to = mFromPosition;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            int position = rv.getChildAdapterPosition(child);
            if (child == mDraggedView || position == RecyclerView.NO_POSITION) {
                continue;
            }
            float childCenter = (child.getTop() + child.getBottom()) / 2f;
            if (position > mFromPosition && center > childCenter) {
                to = Math.max(to, position);
            } else if (position < mFromPosition && center < childCenter) {
                to = Math.min(to, position);
            }
        }
        return to;
    }

    private void stopDrag(RecyclerView rv, int to) {
        mDraggedView.setTranslationY(0);
        mDraggedView = null;
        rv.invalidate();
        if (mOnDragStateChangedListener != null) {
            mOnDragStateChangedListener.onDragStop();
        }
        if (to != mFromPosition && mOnItemMovedListener != null) {
            mOnItemMovedListener.onItemMoved(mFromPosition, to);
        }
    }
}
