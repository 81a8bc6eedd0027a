/*
 * Maps a data-binding object to its root, header and footer views; each method returns the
 * matching BannerLayoutBinding field, and null for any other binding type.
 */
package com.mivorio.dev540689.app529331;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev540689.app529331.databinding.BannerLayoutBinding;

public final class BindingViewAccessor implements ViewBindingAccessor {

    @Override
    public final View getRootView(ViewDataBinding viewDataBinding) {
        // instanceof is false for null, so a null binding also gives null instead of throwing.
        if (viewDataBinding instanceof BannerLayoutBinding) {
            return ((BannerLayoutBinding) viewDataBinding).rootContainer;
        }
        return null;
    }

    @Override
    public final View getHeaderView(ViewDataBinding viewDataBinding) {
        return viewDataBinding instanceof BannerLayoutBinding ? ((BannerLayoutBinding) viewDataBinding).adHeader : null;
    }

    @Override
    public final View getFooterView(ViewDataBinding viewDataBinding) {
        return viewDataBinding instanceof BannerLayoutBinding ? ((BannerLayoutBinding) viewDataBinding).adFooter : null;
    }
}
