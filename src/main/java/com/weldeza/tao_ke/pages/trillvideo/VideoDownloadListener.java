/*
 * Reports a running download back to the activity. It turns byte counts into a percent for the
 * shared progress dialog and shows an error toast on failure. On completion it asks the media
 * scanner to index the file, then hands the file to the thread's callback. The downloader reports
 * from a background thread, so each dialog change is posted with runOnUiThread.
 */
package com.weldeza.tao_ke.pages.trillvideo;

import android.content.Intent;
import android.net.Uri;

import com.weldeza.tao_ke.util.VideoDownloader;
import com.weldeza.tao_ke.util.common.LoadingDialog;

import java.io.File;

class VideoDownloadListener implements VideoDownloader.DownloadListener {
    final VideoDownloadThread thread;

    VideoDownloadListener(VideoDownloadThread thread) {


        this.thread = thread;
    }

    @Override
    public void onProgress(int completeSize, int totalSize) {
        // Multiplying by 100L keeps the product in long, since 30,000,000 bytes times 100 would
        // overflow int. Example: 512,000 of 2,048,000 gives 25.
        int percent = (int) (completeSize * 100L / totalSize);
        System.out.println("下载进度为:" + percent + "%");

        thread.activity.runOnUiThread(() -> LoadingDialog.getInstance().updateMessage("当前下载进度为: " + percent + "%"));
    }

    @Override
    public void onError(Exception exception) {
        thread.activity.runOnUiThread(() -> showDownloadError(exception));
    }

    private void showDownloadError(Exception exception) {
        LoadingDialog.getInstance().dismiss();
        thread.activity.showToastOnUi("视频保存失败:" + exception.getMessage());
    }

    @Override
    public void onComplete(Object o) {

        File file = new File(thread.filePath);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        thread.activity.sendBroadcast(intent);

        thread.activity.runOnUiThread(() -> {
            LoadingDialog.getInstance().dismiss();

            if (thread.callback != null) {
                thread.callback.onFileReady(file);
            }
        });
    }
}
