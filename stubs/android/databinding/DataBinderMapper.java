/*
 * Stand-in for the data-binding compiler's output, which this build does not run (it is
 * normally generated and is in no jar; ViewDataBinding and DataBindingUtil need it): maps the
 * app's one binding layout, banner_layout, to its hand-written BannerLayoutBinding.
 * See README.md, "stubs/".
 */
package android.databinding;

import android.view.View;

import com.mivorio.dev540689.app529331.R;
import com.mivorio.dev540689.app529331.databinding.BannerLayoutBinding;

class DataBinderMapper {
    static final int TARGET_MIN_SDK = 21;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.banner_layout) {
            return BannerLayoutBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        return "layout/banner_layout_0".equals(tag) ? R.layout.banner_layout : 0;
    }

    String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
