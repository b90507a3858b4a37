/*
 * Two static helpers that take an Activity. One hands authorization, with its request code and
 * completion runnable, to TaobaoSignIn; the other opens a URL through a view intent.
 */
package com.weldeza.tao_ke.common.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import signin.TaobaoSignIn;

public final class ActivityHelper {

    /**
     * Runs onAuthorized once the user's Taobao account has authorized the app.
     */
    public static void authorize(Activity activity, int requestCode, Runnable onAuthorized) {
        TaobaoSignIn.authorize(activity, requestCode, onAuthorized);
    }

    public static void openUrl(Activity activity, String url) {
        // Any app that handles the URL's scheme may take the intent. If none does, startActivity
        // throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
