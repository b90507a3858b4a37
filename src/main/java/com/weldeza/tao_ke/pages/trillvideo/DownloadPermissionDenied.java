package com.weldeza.tao_ke.pages.trillvideo;

import d.h.a.c.c_2;
import d.h.a.d.d_2;

import java.util.List;

/**
 * Shown after a denial; the user can continue to the permission request or cancel.
 */
class DownloadPermissionDenied implements c_2 {
    final DownloadActionHandler handler;

    DownloadPermissionDenied(DownloadActionHandler handler) {


        this.handler = handler;
    }

    @Override
    public void a(d_2 host, List<String> denyList) {
        host.a(denyList, "您需要申请读写权限才能下载视频，是否继续？", "确定", "取消");
    }
}
