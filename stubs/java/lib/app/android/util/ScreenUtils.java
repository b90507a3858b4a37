package lib.app.android.util;

import android.content.Context;

/**
 * Stand-in for the app's screen helper library, which is not here.
 */
public final class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
