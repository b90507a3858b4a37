/*
 * Each public method names one call on the single shared channel and packs its arguments into a
 * map, and the caller's Result receives the answer. setChannel must run first, as
 * TaoKeApplication.onCreate does. Until then the field is null and every call throws
 * NullPointerException. A later setChannel replaces the channel for all callers.
 */
package com.weldeza.tao_ke.common.channel;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the native pages' requests to the Flutter side over the app's method channel. Each answer
 * arrives at its MethodChannel.Result on the main thread.
 */
public class ApiClient {

    private static final ApiClient INSTANCE = new ApiClient();

    /**
     * Set only by setChannel, and a later call replaces it wholesale.
     */
    private MethodChannel channel;

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    public void setChannel(MethodChannel channel) {
        this.channel = channel;
    }

    public void trackEvent(String action, String page, String module) {
        // The result is null, so the Flutter side's answer, including any error, is ignored.
        channel.invokeMethod("trackEvent", args("action", action, "page", page, "module", module), null);
    }

    public void getCategoryList(MethodChannel.Result result) {
        channel.invokeMethod("getCategoryList", null, result);
    }

    public void getVideoList(int page, String catId, MethodChannel.Result result) {
        channel.invokeMethod("getVideoList", args("page", page, "catId", catId), result);
    }

    public void getVideoText(String itemId, MethodChannel.Result result) {
        channel.invokeMethod("getVideoText", args("itemId", itemId), result);
    }

    public void checkLogin(MethodChannel.Result result) {
        channel.invokeMethod("checkLogin", null, result);
    }

    public void queryCollect(String itemId, MethodChannel.Result result) {
        channel.invokeMethod("queryCollect", args("itemId", itemId), result);
    }

    /**
     * The map is sent as given, so the caller decides which keys the Flutter side receives.
     */
    public void addCollect(Map<String, Object> params, MethodChannel.Result result) {
        channel.invokeMethod("addCollect", params, result);
    }

    public void cancelCollect(String itemId, MethodChannel.Result result) {
        channel.invokeMethod("cancelCollect", args("itemId", itemId), result);
    }

    public void queryRebate(String itemUrl, MethodChannel.Result result) {
        channel.invokeMethod("queryRebate", args("itemUrl", itemUrl), result);
    }

    /**
     * Reads the varargs as alternating key and value: args("page", 1, "catId", "3") gives {page=1,
     * catId="3"}. An odd count throws ArrayIndexOutOfBoundsException at the last key, and a key
     * that is not a String throws ClassCastException.
     */
    private static HashMap<String, Object> args(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
