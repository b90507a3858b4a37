/*
 * PermissionX callback run before the storage request, because explainReasonBeforeRequest is set;
 * its reason dialog's confirm button lets the request continue.
 */
package com.weldeza.tao_ke.pages.trillvideo;

import com.permissionx.guolindev.callback.ExplainReasonCallback;
import com.permissionx.guolindev.request.ExplainScope;

import java.util.List;

class DownloadPermissionRationale implements ExplainReasonCallback {
    final DownloadActionHandler handler;

    DownloadPermissionRationale(DownloadActionHandler handler) {


        this.handler = handler;
    }


    @Override
    public void onExplainReason(ExplainScope requester, List<String> denyList) {
        requester.showRequestReasonDialog(denyList, "下载视频需要用到读写权限，是否同意授权？", "确定", "取消");
    }
}
