/*
 * Keeps the items for a RecyclerView that shows one header row before them, so adapter position 0
 * is the header and item i sits at position i + 1. Subclasses inflate and bind the rows. This
 * class supplies the view types, the count, and list updates that skip items already present (by
 * equals) and notify the shifted positions.
 */
package com.garvefen.iwoc.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SingleHeaderBaseAdapter<T> extends RecyclerView.Adapter {

    static final int VIEW_TYPE_NORMAL = 1;
    static final int VIEW_TYPE_HEADER = 2;

    /**
     * An owned copy: elements are copied in, so later changes to the caller's list are not seen
     * here.
     */
    List<T> mList = new ArrayList<>();
    Context mContext;

    SingleHeaderBaseAdapter(Context context, List<T> list) {
        mContext = context;
        clearAndUpdateList(list);
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_NORMAL;
    }

    private boolean isHeader(int position) {
        return position == 0;
    }

    @Override
    public int getItemCount() {
        // offset by 1 for header
        return mList.size() + 1;
    }

    /**
     * Example: with two items, a new third lands at index 2 and position 3 is notified as
     * inserted. Position 0 is refreshed too, so the header rebinds.
     */
    public void updateList(T item) {
        if (!mList.contains(item)) {
            mList.add(item);

            // offset by 1 for header
            notifyItemInserted(mList.indexOf(item) + 1);
            notifyItemChanged(0);
        }
    }

    /**
     * Adds new elements in order; a duplicate inside list is added once, because the second copy
     * finds the first already in mList.
     */
    public void updateList(List<T> list) {
        for (T item : list) {
            if (!mList.contains(item)) {
                updateList(item);
            }
        }
    }

    /**
     * Replaces all contents and redraws every row; a null list fails at addAll.
     */
    public void clearAndUpdateList(List<T> list) {
        mList.clear();
        mList.addAll(list);

        notifyDataSetChanged();
    }
}
