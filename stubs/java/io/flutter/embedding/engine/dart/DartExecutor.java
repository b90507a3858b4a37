package io.flutter.embedding.engine.dart;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's Dart code and the server behind it, which are not here. It answers each
 * method of the app's channel from a data file, named by the system property feed.data
 * (stubs/feed-data.json by default), keeps collected items in memory, and replies on the main
 * thread with what Flutter's codec gives Java: HashMap, ArrayList, Integer, Boolean, String.
 */
public class DartExecutor {

    private static final int PAGE_SIZE = 10;

    private final JSONObject data;
    private final Set<Object> collected = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public DartExecutor() {
        String path = System.getProperty("feed.data", "stubs/feed-data.json");
        try {
            data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the feed data " + path, e);
        }
    }

    /**
     * Unlike Flutter's DartExecutor, which only forwards binary messages, this answers each call
     * itself from the data file. It posts the reply to the main looper, or notImplemented for an
     * unknown method, and a null result drops the reply.
     */
    public void invoke(String method, Object arguments, MethodChannel.Result result) {
        Map<?, ?> args = arguments instanceof Map ? (Map<?, ?>) arguments : Collections.emptyMap();
        Object itemId = args.get("itemId");
        Object reply;
        switch (method) {
            case "trackEvent":
                reply = null;
                break;
            case "checkLogin":
                reply = data.getBooleanValue("loggedIn");
                break;
            case "getCategoryList":
                reply = list(data.getJSONArray("categories"));
                break;
            case "getVideoList":
                reply = list(page(data.getJSONObject("videos").getJSONArray((String) args.get("catId")),
                        ((Number) args.get("page")).intValue()));
                break;
            case "getVideoText":
                reply = found("text", data.getJSONObject("texts").get(itemId));
                break;
            case "queryRebate":
                String id = Uri.parse((String) args.get("itemUrl")).getQueryParameter("id");
                reply = found("coupon_url", data.getJSONObject("coupons").get(id));
                break;
            case "queryCollect":
                reply = ok(Collections.singletonMap("isCollect", collected.contains(itemId)));
                break;
            case "addCollect":
                // Adding the same productId a second time gives code 10105 instead of echoing the
                // arguments back.
                if (collected.add(args.get("productId"))) {
                    reply = ok(args);
                } else {
                    reply = ok(Collections.singletonMap("code", 10105));
                }
                break;
            case "cancelCollect":
                collected.remove(itemId);
                reply = ok(Collections.emptyMap());
                break;
            default:
                if (result != null) {
                    main.post(result::notImplemented);
                }
                return;
        }
        if (result != null) {
            Object answer = toCodec(reply);
            main.post(() -> result.success(answer));
        }
    }

    /** The page'th run of ten videos, counted from 1; none past the end or for an unknown category. */
    private static List<Object> page(JSONArray videos, int page) {
        // Page 2 of 12 videos gives from = 10, so items 10 and 11; page 3 gives from = 20, past
        // the end, so none.
        int from = (page - 1) * PAGE_SIZE;
        if (videos == null || from < 0 || from >= videos.size()) {
            return Collections.emptyList();
        }
        return videos.subList(from, Math.min(from + PAGE_SIZE, videos.size()));
    }

    private static Map<String, Object> list(List<?> items) {
        return reply(0, Collections.singletonMap("list", items));
    }

    private static Map<String, Object> found(String key, Object value) {
        return value == null ? reply(404, null) : ok(Collections.singletonMap(key, value));
    }

    private static Map<String, Object> ok(Map<?, ?> data) {
        return reply(200, data);
    }

    private static Map<String, Object> reply(int code, Map<?, ?> data) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("code", code);
        reply.put("msg", code == 404 ? "not found" : "ok");
        reply.put("data", data);
        return reply;
    }

    private static Object toCodec(Object value) {
        if (value instanceof Map) {
            HashMap<Object, Object> map = new HashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, toCodec(v)));
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(toCodec(v)));
            return list;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).doubleValue() : value;
    }
}
