/*
 * getItemOffsets reserves the space and onDraw paints into it, and both apply the same position
 * tests, so each divider lands exactly in the gap reserved for it.
 */
package com.garrero.wecast.app.common.layout;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a horizontal divider, as tall as the drawable's intrinsic height, above every row but the
 * first. Optionally also above the first row and below the last one. For vertical lists.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;
    private boolean mShowFirstDivider;
    private boolean mShowLastDivider;

    public DividerItemDecoration(Drawable divider, boolean showFirstDivider, boolean showLastDivider) {
        mDivider = divider;
        mShowFirstDivider = showFirstDivider;
        mShowLastDivider = showLastDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // This is the adapter position, not the child index, so the first-row rule still holds
        // after scrolling; a view being removed gives NO_POSITION (-1) and gets no top offset
        // unless the first divider is on.
        int position = parent.getChildAdapterPosition(view);
        if (position > 0 || mShowFirstDivider) {
            outRect.top = mDivider.getIntrinsicHeight();
        }
        // With 5 items only position 4 gets the bottom offset, and only when the last divider is
        // on.
        if (mShowLastDivider && position == state.getItemCount() - 1) {
            outRect.bottom = mDivider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = mDivider.getIntrinsicHeight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int position = parent.getChildAdapterPosition(child);

            if (position > 0 || mShowFirstDivider) {
                // The divider fills the gap just above the child's top margin: with child top 200,
                // margin 8 and height 2, bottom is 192 and the divider spans 190 to 192.
                int bottom = child.getTop() - params.topMargin;
                mDivider.setBounds(left, bottom - height, right, bottom);
                mDivider.draw(canvas);
            }
            if (mShowLastDivider && position == state.getItemCount() - 1) {
                // This mirrors the top case below the last row: with child bottom 500, margin 8
                // and height 2, it spans 508 to 510.
                int top = child.getBottom() + params.bottomMargin;
                mDivider.setBounds(left, top, right, top + height);
                mDivider.draw(canvas);
            }
        }
    }
}
