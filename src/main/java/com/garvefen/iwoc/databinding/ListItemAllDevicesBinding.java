/*
 * Holds direct references to the nine views of the list_item_all_devices row, found once when the
 * row is bound. Each static inflate and bind method ends in the constructor. The constructor maps
 * the view tree through the id table below and stores this binding on the root. No data is bound:
 * setVariable keeps nothing, and executeBindings only clears the dirty flags that invalidateAll
 * sets.
 */
package com.garvefen.iwoc.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class ListItemAllDevicesBinding extends android.databinding.ViewDataBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the array that mapBindings fills. Slot 0 is the root,
        // so the ids take slots 1 to 9 and the constructor asks for 10 slots.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.garvefen.iwoc.R.id.image, 1);
        sViewsWithIds.put(com.garvefen.iwoc.R.id.linearLayout, 2);
        sViewsWithIds.put(com.garvefen.iwoc.R.id.deviceName, 3);
        sViewsWithIds.put(com.garvefen.iwoc.R.id.deviceMacId, 4);
        sViewsWithIds.put(com.garvefen.iwoc.R.id.signalTextAndImage, 5);
        sViewsWithIds.put(com.garvefen.iwoc.R.id.currentVersion, 6);
        sViewsWithIds.put(com.garvefen.iwoc.R.id.updateButton, 7);
        sViewsWithIds.put(com.garvefen.iwoc.R.id.checkMark, 8);
        sViewsWithIds.put(com.garvefen.iwoc.R.id.progressBar, 9);
    }
    /**
     * Starts with every bit set, so hasPendingBindings reports true even before invalidateAll
     * runs.
     */
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    public final android.widget.ImageView checkMark;
    @NonNull
    public final android.widget.TextView currentVersion;
    @NonNull
    public final android.widget.TextView deviceMacId;
    @NonNull
    public final android.widget.TextView deviceName;
    @NonNull
    public final android.widget.ImageView image;
    @NonNull
    public final android.widget.LinearLayout linearLayout;
    @NonNull
    private final android.support.constraint.ConstraintLayout mboundView0;
    @NonNull
    public final android.widget.ProgressBar progressBar;
    @NonNull
    public final android.widget.TextView signalTextAndImage;
    @NonNull
    public final android.widget.Button updateButton;

    public ListItemAllDevicesBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 0 tells the base class that no observable fields are watched, so onFieldChange has
        // nothing to handle.
        super(bindingComponent, root, 0);
        // Each cast below must match the widget type at that slot in the layout; a mismatch fails
        // here with ClassCastException.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.checkMark = (android.widget.ImageView) bindings[8];
        this.currentVersion = (android.widget.TextView) bindings[6];
        this.deviceMacId = (android.widget.TextView) bindings[4];
        this.deviceName = (android.widget.TextView) bindings[3];
        this.image = (android.widget.ImageView) bindings[1];
        this.linearLayout = (android.widget.LinearLayout) bindings[2];
        this.mboundView0 = (android.support.constraint.ConstraintLayout) bindings[0];
        // Clears the layout tag string on the root before setRootTag stores this binding on it.
        this.mboundView0.setTag(null);
        this.progressBar = (android.widget.ProgressBar) bindings[9];
        this.signalTextAndImage = (android.widget.TextView) bindings[5];
        this.updateButton = (android.widget.Button) bindings[7];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * True from construction or invalidateAll until executeBindings has taken and zeroed the
     * flags.
     */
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
     * The value is ignored and true comes back for any id.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }



    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reads and zeroes the flags under the lock, so a concurrent invalidateAll is not lost.
        // The layout has no expressions, so nothing is then applied to the views.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    /**
     * With attachToRoot the row is added to root; otherwise root only supplies layout parameters.
     */
    @NonNull
    public static ListItemAllDevicesBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ListItemAllDevicesBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return (ListItemAllDevicesBinding)android.databinding.DataBindingUtil.<ListItemAllDevicesBinding>inflate(inflater, com.garvefen.iwoc.R.layout.list_item_all_devices, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ListItemAllDevicesBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * Inflates with no parent, so the layout parameters of the layout's root element are not
     * applied, then binds the result.
     */
    @NonNull
    public static ListItemAllDevicesBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(com.garvefen.iwoc.R.layout.list_item_all_devices, null, false), bindingComponent);
    }
    @NonNull
    public static ListItemAllDevicesBinding bind(@NonNull android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ListItemAllDevicesBinding bind(@NonNull android.view.View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Accepts only a view carrying this row's layout tag. A view with no tag throws
        // RuntimeException with null in the message.
        if (!"layout/list_item_all_devices_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ListItemAllDevicesBinding(bindingComponent, view);
    }
}
