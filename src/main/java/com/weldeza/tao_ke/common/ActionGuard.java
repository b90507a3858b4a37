/*
 * Asks the Flutter side over the channel whether a user is logged in, and runs the callback only
 * when the answer is true. Any other answer starts the Flutter login route and shows a toast. An
 * error or a notImplemented answer does nothing at all.
 */
package com.weldeza.tao_ke.common;

import android.content.Context;

import androidx.annotation.Nullable;

import com.weldeza.tao_ke.common.channel.ApiClient;
import com.weldeza.tao_ke.pages.fluttercontainer.FlutterContainerPage;
import com.weldeza.tao_ke.util.ToastUtil;

import io.flutter.plugin.common.MethodChannel;

/**
 * Runs an action for a logged-in user only. Otherwise it opens the login page with a toast.
 */
public final class ActionGuard {

    public interface Callback {
        void onSuccess();
    }

    public static void guard(Context context, Callback action) {
        ApiClient.getInstance().checkLogin(new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // The answer is unboxed as Boolean, so checkLogin must answer with a boolean: null
                // fails with NullPointerException, and any other type fails with
                // ClassCastException.
                if ((Boolean) result) {
                    action.onSuccess();
                } else {
                    FlutterContainerPage.jump(context, "/login");
                    ToastUtil.show(context, "请先登录!");
                }
            }

            @Override
            public void error(String errorCode, @Nullable String errorMessage, @Nullable Object details) {}

            @Override
            public void notImplemented() {}
        });
    }
}
