/*
 * Binds the device info screen: a root LinearLayout holding three buttons, a delay text field and
 * a connection priority spinner. The static id table places each of the five views in its own slot
 * of the array that mapBindings fills, and the constructor copies each slot into a typed field.
 * The single dirty bit is set on construction and cleared by executeBindings without writing to
 * any view.
 */
package com.garvefen.iwoc.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Binding for the fragment_device_info layout. It declares no variables, so executeBindings writes nothing.
 */
public class FragmentDeviceInfoBinding extends android.databinding.ViewDataBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to the slot index it gets in the bindings array; slot 0 is kept for
        // the root.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.garvefen.iwoc.R.id.queryMissingBlocksButton, 1);
        sViewsWithIds.put(com.garvefen.iwoc.R.id.sendRebootAndUpdateCommandButton, 2);
        sViewsWithIds.put(com.garvefen.iwoc.R.id.sendFwImageButton, 3);
        sViewsWithIds.put(com.garvefen.iwoc.R.id.fwWriteDelayEdittext, 4);
        sViewsWithIds.put(com.garvefen.iwoc.R.id.bleConnectionPrioritySpinner, 5);
    }
    /**
     * -1L sets every bit, so hasPendingBindings is true from the start; invalidateAll narrows it
     * to 0x1.
     */
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    public final android.widget.Spinner bleConnectionPrioritySpinner;
    @NonNull
    public final android.widget.EditText fwWriteDelayEdittext;
    @NonNull
    public final android.widget.Button queryMissingBlocksButton;
    @NonNull
    public final android.widget.Button sendFwImageButton;
    @NonNull
    public final android.widget.Button sendRebootAndUpdateCommandButton;
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public FragmentDeviceInfoBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Six slots: the root at 0, plus the five ids mapped above to slots 1 through 5.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        // Each cast must match the widget type in the layout; a different type at a slot fails
        // here with a ClassCastException.
        this.bleConnectionPrioritySpinner = (android.widget.Spinner) bindings[5];
        this.fwWriteDelayEdittext = (android.widget.EditText) bindings[4];
        this.queryMissingBlocksButton = (android.widget.Button) bindings[1];
        this.sendFwImageButton = (android.widget.Button) bindings[3];
        this.sendRebootAndUpdateCommandButton = (android.widget.Button) bindings[2];
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // The root's tag held the layout name that bind checked; it is cleared so that setRootTag
        // can store the binding.
        this.mboundView0.setTag(null);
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
     * Ignores both arguments and returns true.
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
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    @NonNull
    public static FragmentDeviceInfoBinding bind(@NonNull android.view.View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        if (!"layout/fragment_device_info_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentDeviceInfoBinding(bindingComponent, view);
    }
}
