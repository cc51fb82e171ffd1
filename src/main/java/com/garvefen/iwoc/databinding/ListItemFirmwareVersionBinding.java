/*
 * Wraps an inflated list-item view and exposes its two TextViews as fields. The constructor finds
 * the root LinearLayout and both text views through mapBindings, using the id-to-slot table built
 * in the static block. A single dirty flag, guarded by the instance lock, records a pending
 * rebind: invalidateAll raises it and requests a rebind, hasPendingBindings reports it, and
 * executeBindings clears it. bind checks the view's tag before wrapping an existing view.
 */
package com.garvefen.iwoc.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Binding for the list_item_firmware_version layout. It declares no variables, so executeBindings writes nothing.
 */
public class ListItemFirmwareVersionBinding extends android.databinding.ViewDataBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array: headerText to 1 and subheaderText
        // to 2, with slot 0 left for the root.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.garvefen.iwoc.R.id.headerText, 1);
        sViewsWithIds.put(com.garvefen.iwoc.R.id.subheaderText, 2);
    }
    /**
     * Starts with every bit set, until the constructor's invalidateAll narrows it to 0x1.
     */
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    public final android.widget.TextView headerText;
    @NonNull
    public final android.widget.TextView subheaderText;
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ListItemFirmwareVersionBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Returns three slots filled from the view tree; the casts below hold only if the layout
        // has these view types at these ids.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.headerText = (android.widget.TextView) bindings[1];
        this.subheaderText = (android.widget.TextView) bindings[2];
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the root's layout tag once mapping is done, then setRootTag attaches this binding
        // to the root.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Uses the same lock that hasPendingBindings and executeBindings take, so setting and
        // clearing the flag cannot interleave.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores nothing and returns true for any id.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The constructor passes 0 observables to super, so no field change ever asks for a
        // rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are read and reset under the lock, so hasPendingBindings reports false from
        // here on.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    @NonNull
    public static ListItemFirmwareVersionBinding bind(@NonNull android.view.View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Accepts only a view whose tag names this layout's first variant; any other tag, null
        // included, throws.
        if (!"layout/list_item_firmware_version_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ListItemFirmwareVersionBinding(bindingComponent, view);
    }
}
