/*
 * Receives the copy-text reply for a downloaded video over the Flutter method channel. It closes
 * the loading dialog first. On code 200 it copies data.text to the clipboard and shows a success
 * dialog whose two buttons either close it or open another app's launcher activity. An error reply
 * shows its message as a toast, and any other code closes the dialog with no further feedback.
 */
package com.weldeza.tao_ke.pages.trillvideo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.weldeza.tao_ke.R;
import com.weldeza.tao_ke.util.common.LoadingDialog;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

class ItemTextCallback implements MethodChannel.Result {
    final DownloadActionHandler handler;

    ItemTextCallback(DownloadActionHandler handler) {


        this.handler = handler;

    }

    @Override
    public void notImplemented() {
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        LoadingDialog.getInstance().dismiss();
        handler.activity.showToastOnUi(errorMessage);
    }

    @Override
    public void success(Object result) {
        LoadingDialog.getInstance().dismiss();
        // Expects a map reply with an int code; a reply of another shape throws
        // ClassCastException, or NullPointerException when code is missing and gets unboxed.
        HashMap map = (HashMap) result;
        int code = (int) map.get("code");
        HashMap data = (HashMap) map.get("data");
        if (code == 200) {
            ClipboardManager cm = (ClipboardManager) handler.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // data.text is only read on code 200, so other codes may carry a null data map.
            ClipData mClipData = ClipData.newPlainText("Label", (String) data.get("text"));
            cm.setPrimaryClip(mClipData);

            View view = LayoutInflater.from(handler.activity).inflate(R.layout.view_save_video_success, null);
            TextView tv_confirm = view.findViewById(R.id.tv_confirm);
            TextView tv_wechat = view.findViewById(R.id.tv_wechat);
            tv_confirm.setOnClickListener(v -> LoadingDialog.getInstance().dismiss());
            tv_wechat.setOnClickListener(v -> openWeChatApp(v));
            LoadingDialog.getInstance().createDialog(handler.activity, view, false).show();
        }
    }

    private void openWeChatApp(View v) {
        LoadingDialog.getInstance().dismiss();

        Intent intent = new Intent();
        // Explicit component, so startActivity throws ActivityNotFoundException when that package
        // is not installed.
        ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cmp);
        handler.activity.startActivity(intent);
    }
}
