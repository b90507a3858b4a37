/*
 * Three constants that tell apart a first load, a refresh and loading more of a list.
 */
package com.weldeza.tao_ke.pages.trillvideo.constant;

public enum LoadType {
    INIT, REFRESH, LOAD_MORE
}
