package com.garvefen.iwoc.ui.other;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A Divider item for a recycler view that has a defined left inset value.
 * A divider is drawn below every visible child except the last one, skipping
 * list positions that were marked to be ignored.
 */
public class SmartInsetDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final String TAG = SmartInsetDividerItemDecoration.class.getSimpleName();

    private boolean mLoggingOn = false;

    private Drawable mDivider;
    private int mDefaultInset;
    private List<Integer> mIgnoreItemDecorationList;

    /**
     * Default divider will look like this
     * <p/>
     * ------------
     * |  view 1  |
     * ------------
     * ____________
     * ------------
     * |  view 2  |
     * ------------
     * ____________
     * ------------
     * |  view 3  |
     * ------------
     *
     * @param divider      to be drawn; its intrinsic height is used as the divider height
     * @param defaultInset for the left of the divider item
     */
    public SmartInsetDividerItemDecoration(Drawable divider, int defaultInset) {
        this.mDivider = divider;
        this.mDefaultInset = defaultInset;
        this.mIgnoreItemDecorationList = new ArrayList<Integer>();
    }

    /**
     * Leaves room for the divider above every item except the first one.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Position 0 gets no top space, so there is no gap above the first row. Every other row
        // reserves the divider height above itself, and onDraw fills that gap.
        int childPos = parent.getChildAdapterPosition(view);
        if (childPos != 0) {
            outRect.top = mDivider.getIntrinsicHeight();
        }
    }

    /**
     * Used to create the divider lines on the recycler view
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        // Requires a LinearLayoutManager. Any other layout manager throws ClassCastException.
        LinearLayoutManager lmanager = (LinearLayoutManager) parent.getLayoutManager();
        int firstVisibleItemIndex = lmanager.findFirstVisibleItemPosition();

        RecyclerView.Adapter adapter = parent.getAdapter();

        // Stops one short of the child count, so the last visible child gets no divider. Child i
        // is taken to be adapter position firstVisibleItemIndex + i, and ignored positions are
        // matched on that.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            if (!mIgnoreItemDecorationList.contains(firstVisibleItemIndex + i)) {
                mDivider.setBounds(getDefaultDividerBoundsFromParentAndChild(parent, parent.getChildAt(i)));
                mDivider.draw(c);
            }
        }

    }

    /**
     * Computes the divider bounds directly below the given child of the parent.
     */
    private Rect getDefaultDividerBoundsFromParentAndChild(RecyclerView parent, View child) {
        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        // Example: child bottom 100, bottom margin 8, divider height 2, parent width 400, padding
        // 16 on each side and inset 0 give Rect(16, 108, 384, 110).
        final int top = child.getBottom() + params.bottomMargin;
        return new Rect(parent.getPaddingLeft() + mDefaultInset, top,
                parent.getWidth() - parent.getPaddingRight(), top + mDivider.getIntrinsicHeight());
    }

    /**
     * Positions are adapter positions. Duplicates are stored but change nothing, and a position
     * cannot be removed once added.
     */
    public void addListPositionToIgnore(int pos) {
        mIgnoreItemDecorationList.add(pos);
    }

}
