/*
 * Runs with Robolectric and opens the feed the way the Flutter side would, then reads the current
 * page's views and prints them. open builds a container page, asks ApiClient for page 1 of a
 * category, calls TrillVideoMallActivity.start, and launches the intent that call recorded. It
 * then idles the main looper and hands the player a surface. ActionsTest reuses the static
 * helpers: ask turns an asynchronous channel call into a return value, idle runs pending
 * main-thread work, and page and videoView find views of the current page.
 */
package com.weldeza.tao_ke;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.weldeza.tao_ke.common.channel.ApiClient;
import com.weldeza.tao_ke.pages.fluttercontainer.FlutterContainerPage;
import com.weldeza.tao_ke.pages.trillvideo.TrillVideoMallActivity;
import com.weldeza.tao_ke.pages.trillvideo.view.CustomVideoView;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The README's start command. It does the Flutter side's part and no more: a Flutter page asks
 * the Flutter side for page 1 of the category feed.category (1 unless set), calls
 * TrillVideoMallActivity.start with it at feed.index (0 unless set), and Robolectric launches what
 * it started. Then it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedStart {

    @Test
    public void start() {
        // Both values come from system properties, so -Dfeed.category=3 -Dfeed.index=2 opens
        // category 3 at its third video.
        TrillVideoMallActivity feed = open(Integer.getInteger("feed.category", 1), Integer.getInteger("feed.index", 0)).get();
        ViewPager2 pager = feed.findViewById(R.id.view_pager);
        View page = page(feed);
        System.out.println("category: " + text(feed, R.id.tv_product_type)
                + "\npage: " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getItemCount()
                + "\nvideo: " + text(page, R.id.video_title)
                + "\nproduct: " + text(page, R.id.tv_item_short_title)
                + "\nprices: " + text(page, R.id.tv_end_price) + " | " + text(page, R.id.tv_coupon)
                + " | " + text(page, R.id.tv_original_price)
                + "\ncommissions: share " + text(page, R.id.tv_share_commission) + ", buy " + text(page, R.id.tv_buy_commission)
                + "\nlikes: " + text(page, R.id.tv_like)
                + "\ncollect: " + text(page, R.id.tv_collect)
                + "\nvideo plays: " + videoView(feed).isPlaying());
    }

    /**
     * Opens the feed as the Flutter side does, then makes the player's surface available, as the
     * screen would, so that the current video plays.
     */
    public static ActivityController<TrillVideoMallActivity> open(int categoryId, int index) {
        // Every media source reports a 10,000 ms duration and no preparation delay, so
        // ShadowMediaPlayer can prepare and start any video address.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        FlutterContainerPage flutterPage = Robolectric.buildActivity(FlutterContainerPage.class).setup().get();
        Map<?, ?> answer = (Map<?, ?>) ask(result -> ApiClient.getInstance().getVideoList(1, String.valueOf(categoryId), result));
        // The answer must be a map whose "data" map holds "list". Any other shape fails here with
        // ClassCastException or NullPointerException.
        ArrayList<?> videos = (ArrayList<?>) ((Map<?, ?>) answer.get("data")).get("list");
        TrillVideoMallActivity.start(flutterPage, categoryId, videos, index);
        ActivityController<TrillVideoMallActivity> feed = Robolectric.buildActivity(TrillVideoMallActivity.class,
                shadowOf(flutterPage).getNextStartedActivity()).setup();
        // Runs the pending main-thread work, so the pager has laid out its current page before
        // showSurface looks for it.
        idle();
        showSurface(feed.get());
        return feed;
    }

    /** What the screen does when the player's view is shown: its surface becomes available. */
    public static void showSurface(TrillVideoMallActivity feed) {
        TextureView texture = (TextureView) videoView(feed).getChildAt(0);
        // The listener is called directly with a new SurfaceTexture sized 1080 by 1920. The cast
        // requires the video view's first child to be a TextureView.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        idle();
    }

    /** What the Flutter side answers to one call of ApiClient. */
    public static Object ask(Consumer<MethodChannel.Result> call) {
        // A one-element array, because the anonymous Result can only write to a local through an
        // effectively final reference.
        Object[] answer = new Object[1];
        call.accept(new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {}

            @Override
            public void notImplemented() {}
        });
        idle();
        return answer[0];
    }

    public static void idle() {
        // Advances the paused main looper's clock by one second and runs everything due in that
        // time, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static View page(TrillVideoMallActivity feed) {
        ViewPager2 pager = feed.findViewById(R.id.view_pager);
        // ViewPager2's first child is its internal RecyclerView. The page comes from that view's
        // layout manager, so the result is null when the current position is not laid out.
        RecyclerView recycler = (RecyclerView) pager.getChildAt(0);
        return recycler.getLayoutManager().findViewByPosition(pager.getCurrentItem());
    }

    public static CustomVideoView videoView(TrillVideoMallActivity feed) {
        return (CustomVideoView) ((ViewGroup) page(feed).findViewById(R.id.video_layout)).getChildAt(0);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(TrillVideoMallActivity feed, int id) {
        return ((TextView) feed.findViewById(id)).getText().toString();
    }
}
