/*
 * Final PermissionX callback of the download flow: with no denied permission it starts the
 * download with the stored file callback, otherwise it only shows a toast.
 */
package com.weldeza.tao_ke.pages.trillvideo;

import com.weldeza.tao_ke.pages.trillvideo.callback.VideoFileCallback;

import com.permissionx.guolindev.callback.RequestCallback;

import java.util.List;

class DownloadPermissionGrant implements RequestCallback {
    final DownloadActionHandler handler;
    final VideoFileCallback callback;

    DownloadPermissionGrant(DownloadActionHandler handler, VideoFileCallback callback) {


        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean allGranted, List<String> grantList, List<String> deniedList) {
        // Decides on deniedList rather than allGranted; one denied entry is enough to stop the
        // download.
        if (deniedList.size() > 0) {
            handler.activity.showToastOnUi("缺少读写权限！");
            return;
        }

        handler.activity.downloadVideo(handler.position, callback);
    }
}
