/*
 * Starts a video download after ActionGuard reports success. It logs a tracking event, then either
 * runs the storage permission request through PermissionX with the three sibling callback classes
 * (API 23 and above) or downloads directly. Both paths hand the activity a VideoFileCallback that
 * fetches the video's copy text once the file is saved, and ItemTextCallback handles that reply.
 */
package com.weldeza.tao_ke.pages.trillvideo;

import android.Manifest;
import android.os.Build;

import com.weldeza.tao_ke.common.ActionGuard;
import com.weldeza.tao_ke.common.channel.ApiClient;
import com.weldeza.tao_ke.util.common.LoadingDialog;
import com.weldeza.tao_ke.pages.trillvideo.callback.VideoFileCallback;

import com.permissionx.guolindev.PermissionX;

import java.io.File;

class DownloadActionHandler implements ActionGuard.Callback {
    final TrillVideoMallActivity activity;
    final int position;
    DownloadActionHandler(TrillVideoMallActivity trillVideoMallActivity, int position) {
        this.activity = trillVideoMallActivity;
        this.position = position;
    }


    @Override
    public void onSuccess() {
        ApiClient.getInstance().trackEvent("抖音好货-下载", "抖音好货视频页", "抖音好货");

        // The saved file is not read here; a finished download only triggers the copy-text request
        // for the same page position.
        VideoFileCallback callback = file -> fetchCopyText(position, file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionX.init(activity)
                    .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .explainReasonBeforeRequest()
                    .onExplainRequestReason(new DownloadPermissionRationale(this))
                    .onForwardToSettings(new DownloadPermissionDenied(this))
                    .request(new DownloadPermissionGrant(this, callback));
        } else {
            activity.downloadVideo(position, callback);
        }
    }

    private void fetchCopyText(int position, File file) {
        LoadingDialog.getInstance().createProgressDialog(activity, "提示", "正在获取文案..").show();
        // The item is looked up in activity.videos when the download finishes, so position indexes
        // the list the activity holds at that moment.
        ApiClient.getInstance().getVideoText(activity.videos.get(position).getItemId(), new ItemTextCallback(this));
    }

}
