package com.mivorio.dev540689.app529331;

import android.content.Context;

/** The app's name, as the screens put it into share texts. */
public class AppInfo {
    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
