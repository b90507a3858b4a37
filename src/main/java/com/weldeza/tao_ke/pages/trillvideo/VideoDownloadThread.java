/*
 * Runs the blocking download on a worker thread; its fields carry the activity, position, target
 * path and file callback that VideoDownloadListener reads back.
 */
package com.weldeza.tao_ke.pages.trillvideo;

import com.weldeza.tao_ke.util.VideoDownloader;
import com.weldeza.tao_ke.pages.trillvideo.callback.VideoFileCallback;

class VideoDownloadThread extends Thread {
    final TrillVideoMallActivity activity;
    final int position;
    final String filePath;
    final VideoFileCallback callback;

    VideoDownloadThread(TrillVideoMallActivity activity, int position, String filePath, VideoFileCallback callback) {

        this.activity = activity;
        this.position = position;
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The item is looked up when the thread runs, so position indexes the activity's list at
        // that time.
        VideoDownloader.download(activity.videos.get(position).getDyVideoUrl(), filePath, new VideoDownloadListener(this));
    }
}
