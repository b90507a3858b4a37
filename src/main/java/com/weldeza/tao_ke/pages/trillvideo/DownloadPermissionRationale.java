package com.weldeza.tao_ke.pages.trillvideo;

import d.h.a.c.a;
import d.h.a.d.c_2;

import java.util.List;

/**
 * Explains why read and write access is needed before the permission request.
 */
class DownloadPermissionRationale implements a {
    final DownloadActionHandler handler;

    DownloadPermissionRationale(DownloadActionHandler handler) {


        this.handler = handler;
    }


    @Override
    public void a(c_2 requester, List<String> denyList) {
        requester.a(denyList, "下载视频需要用到读写权限，是否同意授权？", "确定", "取消");
    }
}
