/*
 * Robolectric tests for the feed page's buttons. Each test opens the feed through FeedStart.open
 * and checks what Android recorded: started intents, toasts, dialogs, the clipboard, broadcasts
 * and saved files. The Flutter side's answers come from the JSON file named by the feed.data
 * property, where item 0 of category 1 is item 1001. Downloads fetch from an HttpServer on
 * loopback. waitFor alternates sleeping with idling, so both the background download and its
 * main-thread callbacks can finish.
 */
package com.weldeza.tao_ke.pages.trillvideo;

import static com.weldeza.tao_ke.FeedStart.ask;
import static com.weldeza.tao_ke.FeedStart.idle;
import static com.weldeza.tao_ke.FeedStart.open;
import static com.weldeza.tao_ke.FeedStart.page;
import static com.weldeza.tao_ke.FeedStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.weldeza.tao_ke.R;
import com.weldeza.tao_ke.common.channel.ApiClient;
import com.weldeza.tao_ke.pages.fluttercontainer.FlutterContainerPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    /**
     * Read once when the class loads, so tearDown can put back the default or the -D value after a
     * test points the property at a temporary file.
     */
    private static final String DATA = System.getProperty("feed.data", "stubs/feed-data.json");

    private HttpServer server;

    @After
    public void tearDown() {
        // Undoes the property change made by aLoggedOutUserIsSentToLogin. server is set only by
        // tests that call serve.
        System.setProperty("feed.data", DATA);
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void collectFlipsTheIconAndLabelAndUncollectClearsThem() {
        View page = page(open(1, 0).get());

        page.findViewById(R.id.layout_collect).performClick();
        idle();
        assertEquals("已收藏", text(page, R.id.tv_collect));
        assertEquals(R.mipmap.ic_collect_highlight, icon(page, R.id.iv_collect));
        // Asks the Flutter side directly, so the check covers the stored collect state and not
        // just the label.
        assertTrue(isCollected("1001"));

        page.findViewById(R.id.layout_collect).performClick();
        idle();
        assertEquals("收藏", text(page, R.id.tv_collect));
        assertEquals(R.mipmap.ic_collect_normal, icon(page, R.id.iv_collect));
        assertFalse(isCollected("1001"));
    }

    @Test
    public void aLoggedOutUserIsSentToLogin() throws IOException {
        File data = File.createTempFile("feed", ".json");
        data.deleteOnExit();
        // Copies the stub data with only the login flag flipped. The replace matches that exact
        // text, spacing included, or nothing changes.
        Files.writeString(data.toPath(), Files.readString(Paths.get(DATA)).replace("\"loggedIn\": true", "\"loggedIn\": false"));
        System.setProperty("feed.data", data.getPath());
        // Running onCreate again gives ApiClient a new engine and channel, whose answers now come
        // from the temporary file.
        RuntimeEnvironment.getApplication().onCreate();
        TrillVideoMallActivity feed = open(1, 0).get();

        // Collect and buy both check login first, so each click must start the login route and
        // show the login toast.
        for (int id : new int[] {R.id.layout_collect, R.id.ll_buy}) {
            page(feed).findViewById(id).performClick();
            idle();
            assertEquals("/login", route(feed));
            assertEquals("请先登录!", ShadowToast.getTextOfLatestToast());
        }
        // The collect action never ran, so the label keeps its default text.
        assertEquals("收藏", text(page(feed), R.id.tv_collect));
    }

    @Test
    public void theProductPanelOpensTheProductDetail() {
        TrillVideoMallActivity feed = open(1, 0).get();

        // No idle is needed: the detail route is started during the click itself, with no channel
        // answer to wait for.
        page(feed).findViewById(R.id.ll_product_info).performClick();

        assertEquals("/product-detail?productId=1001&platform=1", route(feed));
    }

    @Test
    public void buyOpensTheCouponLinkOfTheRebate() {
        TrillVideoMallActivity feed = open(1, 0).get();

        // Buy waits on channel answers before its view intent is started, so the test idles first.
        page(feed).findViewById(R.id.ll_buy).performClick();
        idle();

        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://uland.taobao.com/coupon/edetail?itemId=1001"), intent.getData());
    }

    @Test
    public void shareProductOpensTheSharePageWithTheEncodedItem() {
        TrillVideoMallActivity feed = open(1, 0).get();

        page(feed).findViewById(R.id.ll_share_product).performClick();
        idle();

        String route = route(feed);
        String prefix = "/share-product?productInfo=";
        String suffix = "&isFromNative=true";
        assertTrue(route, route.startsWith(prefix) && route.endsWith(suffix));
        // Removing the fixed prefix and suffix leaves the URL-encoded JSON of the item.
        String encoded = route.substring(prefix.length(), route.length() - suffix.length());
        // A raw & would split the route's query, and a raw quote would show the JSON was not
        // encoded.
        assertFalse(encoded.contains("&") || encoded.contains("\""));
        JSONObject item = JSON.parseObject(URLDecoder.decode(encoded, StandardCharsets.UTF_8));
        assertEquals("1001", item.getString("product_id"));
        assertEquals("坚果礼盒", item.getString("title"));
        assertEquals(1090, item.getIntValue("final_price_cent"));
    }

    @Test
    public void theCopyTextDialogCopiesTheGuideText() {
        TrillVideoMallActivity feed = open(1, 0).get();

        page(feed).findViewById(R.id.layout_article).performClick();
        // The copy dialog opens during the click. Its text is read through the dialog's decor
        // view, because the dialog is a separate window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("坚果礼盒，券后到手价更低！", text(dialog.getWindow().getDecorView(), R.id.tv_article));
        dialog.findViewById(R.id.tv_copy).performClick();
        idle();

        assertEquals("坚果礼盒，券后到手价更低！", clipboard(feed));
        assertEquals("文案已复制！", ShadowToast.getTextOfLatestToast());
        // Copying also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void downloadSavesTheVideoCopiesItsTextAndOffersWeChat() throws Exception {
        grantStorage();
        TrillVideoMallActivity feed = open(1, 0).get();
        // Repoints the video at a local server that returns 200,000 zero bytes, so no outside
        // network is needed and the saved size is known.
        feed.videos.get(0).setDyVideoUrl(serve(new byte[200_000]));

        page(feed).findViewById(R.id.layout_download).performClick();
        // The download runs on another thread. The test waits until the latest dialog is the
        // finished one, which has a confirm button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm) != null);

        // Exactly one file must be in the MRFL folder under external storage, holding all 200,000
        // bytes.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "MRFL").listFiles();
        assertEquals(1, saved.length);
        assertEquals(200_000, saved[0].length());
        // Some progress dialog must have read 100%. That needs a known length, which serve sends
        // as Content-Length.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "当前下载进度为: 100%".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        // The saved file is announced to the media scanner by a broadcast.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(feed).getBroadcastIntents().get(0).getAction());
        assertEquals("坚果礼盒好物推荐，复制打开淘宝领券", clipboard(feed));

        ShadowDialog.getLatestDialog().findViewById(R.id.tv_wechat).performClick();
        // The package com.tencent.mm is opened by component name; Robolectric records the intent
        // whether or not that app is installed.
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnreachableVideoShowsTheDownloadError() throws Exception {
        grantStorage();
        TrillVideoMallActivity feed = open(1, 0).get();
        int closedPort;
        // Binding to port 0 gets a free port. Closing the socket at once leaves a port where
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        feed.videos.get(0).setDyVideoUrl("http://localhost:" + closedPort + "/video.mp4");

        page(feed).findViewById(R.id.layout_download).performClick();

        // The connection failure reaches the download's error path; only the toast's prefix is
        // compared.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("视频保存失败:"));
    }

    @Test
    public void deniedStoragePermissionsStopTheDownload() {
        // The device's storage group, which PermissionX's dialog names.
        PermissionGroupInfo storage = new PermissionGroupInfo();
        storage.name = "android.permission-group.STORAGE";
        storage.labelRes = android.R.string.untitled;
        storage.icon = android.R.drawable.ic_dialog_alert;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionGroupInfo(storage);
        // Storage is not granted here, so the download click starts a permission request and
        // PermissionX shows its dialog.
        TrillVideoMallActivity feed = open(1, 0).get();

        page(feed).findViewById(R.id.layout_download).performClick();
        idle();
        // The negative button denies the request.
        ShadowDialog.getLatestDialog().findViewById(com.permissionx.guolindev.R.id.negativeBtn).performClick();
        idle();

        assertEquals("缺少读写权限！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShareSheetSavesSendsToWeChatAndOpensMoments() throws Exception {
        grantStorage();
        // The controller is kept so the test can drive pause and resume later.
        ActivityController<TrillVideoMallActivity> controller = open(1, 0);
        TrillVideoMallActivity feed = controller.get();
        feed.videos.get(0).setDyVideoUrl(serve(new byte[1000]));

        share(feed, R.id.tv_video);
        waitFor(() -> "视频已保存！".equals(ShadowToast.getTextOfLatestToast()));

        share(feed, R.id.tv_wechat);
        waitFor(() -> shadowOf(feed).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(feed).getNextStartedActivity();
        // The real send intent travels inside the chooser as EXTRA_INTENT. It targets
        // com.tencent.mm and carries the video as a stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("com.tencent.mm", send.getPackage());
        // The stream must use a content URI, since Android rejects file URIs passed to other apps.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // Coming back after the share shows the success toast once. The second pause and resume
        // must add no toast, so success is reported only once per share.
        controller.pause().resume();
        assertEquals("分享视频成功！", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        controller.pause().resume();
        assertEquals(toasts, ShadowToast.shownToastCount());

        // The moments target opens the LauncherUI component of com.tencent.mm directly.
        share(feed, R.id.tv_moments);
        waitFor(() -> shadowOf(feed).peekNextStartedActivity() != null);
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
    }

    private static void share(TrillVideoMallActivity feed, int target) {
        // Idling lets the click's main-thread work finish, so the share sheet is the latest
        // dialog.
        page(feed).findViewById(R.id.layout_share).performClick();
        idle();
        // The target's click is not idled here; callers wait for its effect with waitFor.
        ShadowDialog.getLatestDialog().findViewById(target).performClick();
    }

    private static boolean isCollected(String itemId) {
        Map<?, ?> answer = (Map<?, ?>) ask(result -> ApiClient.getInstance().queryCollect(itemId, result));
        // The answer's data map must hold a Boolean isCollect, or the cast fails.
        return (Boolean) ((Map<?, ?>) answer.get("data")).get("isCollect");
    }

    private static String route(TrillVideoMallActivity feed) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next one.
        // In the logged-out loop, each click is checked against its own intent.
        return shadowOf(feed).getNextStartedActivity().getStringExtra(FlutterContainerPage.ROUTE);
    }

    private static int icon(View page, int id) {
        // Compares the resource id Robolectric recorded when the drawable was created, not the
        // pixels.
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String clipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Throws NullPointerException when nothing was copied, because the primary clip is then
        // null.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting on the application lets the download's permission check pass without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A server on this machine that answers every request with body. */
    private String serve(byte[] body) throws IOException {
        // Port 0 picks a free loopback port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The exact body length goes into Content-Length, which VideoDownloader needs before
            // it reports any progress.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response, so the client's read reaches end of stream.
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/video.mp4";
    }

    /** Lets the download thread and the main thread run until done holds, for five seconds at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 sleeps of 50 ms each. The idle after each sleep runs the callbacks the
        // download thread posted to the main looper.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The condition is checked once more, so a timeout fails here as an assertion instead of
        // passing silently.
        assertTrue(done.getAsBoolean());
    }
}
