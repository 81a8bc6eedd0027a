/*
 * Wraps an inflated banner_layout tree so callers reach its root and two ad containers as typed
 * LinearLayout fields. The constructor maps the views into a three-slot array, then marks the
 * binding dirty and requests a rebind. executeBindings only clears that flag, because the layout
 * binds no values. bind accepts only a view carrying the layout's tag.
 */
package com.mivorio.dev540689.app529331.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mivorio.dev540689.app529331.R;

/**
 * The binding of layout banner_layout, written in the form the data-binding compiler generates
 * (no compiler runs in this build): the layout has no variables, only the three views.
 */
public class BannerLayoutBinding extends ViewDataBinding {
    /**
     * Gives each ad container's id its slot in the array that mapBindings fills; slot 0 is the
     * root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.adHeader, 1);
        sViewsWithIds.put(R.id.adFooter, 2);
    }

    public final LinearLayout rootContainer;
    public final LinearLayout adHeader;
    public final LinearLayout adFooter;
    /**
     * Starts at -1, every bit set, so the binding reads as pending until the first executeBindings
     * sets it to 0.
     */
    private long mDirtyFlags = -1;

    public BannerLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 3 is the slot count: root, header and footer.
        Object[] bindings = mapBindings(bindingComponent, root, 3, null, sViewsWithIds);
        rootContainer = (LinearLayout) bindings[0];
        // Drops the layout tag once the root is mapped; setRootTag then keeps this binding on the
        // root.
        rootContainer.setTag(null);
        adHeader = (LinearLayout) bindings[1];
        adFooter = (LinearLayout) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // With no layout variables, every id is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    public static BannerLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.banner_layout, root, attachToRoot);
    }

    public static BannerLayoutBinding bind(View view, DataBindingComponent bindingComponent) {
        // Throws for any view not inflated from banner_layout, instead of casting its children
        // wrongly.
        if (!"layout/banner_layout_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new BannerLayoutBinding(bindingComponent, view);
    }
}
