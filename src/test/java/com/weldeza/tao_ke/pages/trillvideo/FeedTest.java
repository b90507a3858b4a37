/*
 * Robolectric tests of the video feed activity, with every channel call answered by DartExecutor
 * from its data file, ten videos to a page. Each test opens the activity at a category and index
 * through the FeedStart helpers. It then acts as a user would: swiping, pulling to load or
 * refresh, picking a category or closing. Afterwards it checks the pager position, where the video
 * view sits, the loaded videos and the latest toast. online swaps ApiClient's channel so that
 * video-list calls fail. loadMore waits in real time for an answer, so it can only be used after
 * open has returned.
 */
package com.weldeza.tao_ke.pages.trillvideo;

import static com.weldeza.tao_ke.FeedStart.idle;
import static com.weldeza.tao_ke.FeedStart.open;
import static com.weldeza.tao_ke.FeedStart.page;
import static com.weldeza.tao_ke.FeedStart.showSurface;
import static com.weldeza.tao_ke.FeedStart.text;
import static com.weldeza.tao_ke.FeedStart.videoView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.viewpager2.widget.ViewPager2;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.weldeza.tao_ke.R;
import com.weldeza.tao_ke.common.channel.ApiClient;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Test
    public void opensAtTheGivenIndexOfTheGivenCategory() {
        // Category 1 at index 3: the label, the pager position, the page title and the playing
        // state must all point at that same video.
        TrillVideoMallActivity feed = open(1, 3).get();

        assertEquals("美食", text(feed, R.id.tv_product_type));
        assertEquals(3, ((ViewPager2) feed.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("芒果干开箱", text(page(feed), R.id.video_title));
        assertTrue(videoView(feed).isPlaying());
    }

    @Test
    public void swipeMovesThePlayerAndRestoresTheOldCover() {
        TrillVideoMallActivity feed = open(1, 0).get();
        View first = page(feed);

        swipe(feed);

        assertEquals(1, ((ViewPager2) feed.findViewById(R.id.view_pager)).getCurrentItem());
        // The view that videoView returns must now sit in the new page's video_layout, and the
        // page left behind shows its cover and play icon again.
        assertSame(page(feed).findViewById(R.id.video_layout), videoView(feed).getParent());
        assertTrue(videoView(feed).isPlaying());
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_cover).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_play).getVisibility());
        assertEquals(View.INVISIBLE, page(feed).findViewById(R.id.iv_play).getVisibility());
    }

    @Test
    public void loadMoreAppendsTheNextPageUntilThereIsNoMore() throws InterruptedException {
        TrillVideoMallActivity feed = open(1, 0).get();

        // Page 2 of a category holding 12 videos starts at index 10, so it adds the two videos at
        // 10 and 11 to the first ten, and 1011 is the first of them.
        loadMore(feed);
        assertEquals(12, feed.videos.size());
        assertEquals("1011", feed.videos.get(10).getItemId());

        // Page 3 starts at 20, past the 12 videos, so the answer is empty and nothing is added;
        // the no-more toast is the only change loadMore can wait for.
        loadMore(feed);
        assertEquals(12, feed.videos.size());
        assertEquals("没有更多的视频", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsPageOneAndGoesBackToTheFirstPage() throws InterruptedException {
        TrillVideoMallActivity feed = open(1, 0).get();
        loadMore(feed);
        swipe(feed);

        ((SmartRefreshLayout) feed.findViewById(R.id.refresh_layout)).autoRefresh();
        idle();

        // The refresh asks for page 1 again and replaces the list rather than appending: 12 drops
        // back to 10, and both the pager and the player return to the first video.
        assertEquals(10, feed.videos.size());
        assertEquals(0, ((ViewPager2) feed.findViewById(R.id.view_pager)).getCurrentItem());
        assertSame(page(feed).findViewById(R.id.video_layout), videoView(feed).getParent());
    }

    @Test
    public void aFailedLoadStopsItsIndicatorSaysSoAndKeepsThePageNumber() throws InterruptedException {
        TrillVideoMallActivity feed = open(1, 0).get();
        SmartRefreshLayout refresh = feed.findViewById(R.id.refresh_layout);

        // From here getVideoList fails, so no videos arrive and loadMore returns once the error
        // toast shows; the footer must still end in its idle state.
        online(false);
        loadMore(feed);
        idle();
        assertEquals(RefreshState.None, refresh.getState());
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        online(true);
        // If the failure had advanced the page counter, this load would ask for page 3 and get
        // nothing; seeing 1011 at index 10 shows page 2 was asked for again.
        loadMore(feed);
        assertEquals("1011", feed.videos.get(10).getItemId());

        // A failed refresh must keep both the 12 videos and the page counter at 2, so the next
        // load asks for page 3, gets none and toasts.
        online(false);
        refresh.autoRefresh();
        idle();
        assertEquals(RefreshState.None, refresh.getState());
        online(true);
        loadMore(feed);
        assertEquals(12, feed.videos.size());
        assertEquals("没有更多的视频", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryPopupListsCategoriesInIdOrderAndReloadsTheChoice() {
        TrillVideoMallActivity feed = open(1, 0).get();
        ImageView arrow = feed.findViewById(R.id.iv_product_type);

        // The arrow shows up while the popup is open and goes back to down once a category is
        // picked.
        ListView list = openCategories(feed);
        assertEquals(R.mipmap.ic_arrow_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(list.getItemAtPosition(i));
        }
        assertEquals(List.of("美食", "美妆", "数码"), names);

        // Position 1 is the second category, whose data holds two videos, so the feed now shows
        // only those two.
        list.performItemClick(null, 1, 1);
        idle();

        assertEquals(R.mipmap.ic_arrow_down, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        assertEquals("美妆", text(feed, R.id.tv_product_type));
        assertEquals(2, feed.videos.size());
        assertEquals("保湿面霜", text(page(feed), R.id.tv_item_short_title));
    }

    @Test
    public void anEmptyCategoryKeepsTheListAndItsLabel() {
        TrillVideoMallActivity feed = open(1, 0).get();

        // The third category has no videos, so the feed must keep its 10 videos and the 美食 label
        // instead of showing an empty list.
        openCategories(feed).performItemClick(null, 2, 2);
        idle();

        assertEquals("视频看完啦~换个分类试试~", ShadowToast.getTextOfLatestToast());
        assertEquals("美食", text(feed, R.id.tv_product_type));
        assertEquals(10, feed.videos.size());
    }

    @Test
    public void closeFinishesTheFeed() {
        TrillVideoMallActivity feed = open(1, 0).get();

        feed.findViewById(R.id.layout_close).performClick();

        assertTrue(feed.isFinishing());
    }

    /** A user's swipe up to the next video. */
    private static void swipe(TrillVideoMallActivity feed) {
        ViewPager2 pager = feed.findViewById(R.id.view_pager);
        pager.beginFakeDrag();
        // A negative drag of 60% of the pager's height, far enough for the pager to settle on the
        // next item once the drag ends.
        pager.fakeDragBy(-pager.getHeight() * 0.6f);
        pager.endFakeDrag();
        idle();
        showSurface(feed);
    }

    /** The list's footer pulled up; a page arrives half a second after its answer, an empty one toasts. */
    private static void loadMore(TrillVideoMallActivity feed) throws InterruptedException {
        // These counts are taken before the call; the loop below ends as soon as either changes,
        // because a page adds videos while an empty or failed answer only toasts.
        int videos = feed.videos.size();
        int toasts = ShadowToast.shownToastCount();
        ((SmartRefreshLayout) feed.findViewById(R.id.refresh_layout)).autoLoadMore();
        // At most 100 rounds of 50 ms, about five seconds of wall time, sleeping for real between
        // idle calls; if nothing arrives, the caller's assertions fail rather than the test
        // hanging.
        for (int i = 0; i < 100 && feed.videos.size() == videos && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Offline, every video page fails as a lost connection does. */
    private static void online(boolean online) {
        // Each call builds a fresh DartExecutor, which rereads the data file and starts with no
        // collected items, and puts it on ApiClient's instance.
        ApiClient.getInstance().setChannel(new MethodChannel(new DartExecutor() {
            @Override
            public void invoke(String method, Object arguments, MethodChannel.Result result) {
                // Only getVideoList fails; login, category and every other call still reach
                // DartExecutor, so the rest of the page keeps working.
                if (online || !method.equals("getVideoList")) {
                    super.invoke(method, arguments, result);
                } else {
                    // The error is posted to the main looper, like DartExecutor's own replies, so
                    // it arrives asynchronously and needs idle to be delivered.
                    new Handler(Looper.getMainLooper()).post(() -> result.error("-1", "网络连接失败", null));
                }
            }
        }, "feed"));
    }

    private static ListView openCategories(TrillVideoMallActivity feed) {
        feed.findViewById(R.id.layout_product_type).performClick();
        // The popup is found through Robolectric's record of the last popup shown, and the list is
        // taken as the first child of its content view, so the popup layout must keep the ListView
        // there.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return (ListView) ((android.view.ViewGroup) popup.getContentView()).getChildAt(0);
    }
}
