/*
 * PermissionX callback for permissions denied without further prompting: it shows the dialog that
 * offers to open the app's settings, using the download wording.
 */
package com.weldeza.tao_ke.pages.trillvideo;

import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.request.ForwardScope;

import java.util.List;

class DownloadPermissionDenied implements ForwardToSettingsCallback {
    final DownloadActionHandler handler;

    DownloadPermissionDenied(DownloadActionHandler handler) {


        this.handler = handler;
    }

    @Override
    public void onForwardToSettings(ForwardScope host, List<String> denyList) {
        host.showForwardToSettingsDialog(denyList, "您需要申请读写权限才能下载视频，是否继续？", "确定", "取消");
    }
}
