/*
 * A one-method callback that receives a File once the implementer's work on it is done.
 */
package com.weldeza.tao_ke.pages.trillvideo.callback;

import java.io.File;

public interface VideoFileCallback {
    void onFileReady(File file);
}
