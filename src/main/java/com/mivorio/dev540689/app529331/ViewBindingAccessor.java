package com.mivorio.dev540689.app529331;

import android.databinding.ViewDataBinding;
import android.view.View;

/** The views of a banner layout's binding: its root, and the header and footer ad slots. */
public interface ViewBindingAccessor {
    View getRootView(ViewDataBinding viewDataBinding);

    View getHeaderView(ViewDataBinding viewDataBinding);

    View getFooterView(ViewDataBinding viewDataBinding);
}
