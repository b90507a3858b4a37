/*
 * Robolectric tests of one video page inside the feed activity: playback of the video view, tap
 * and double-tap gestures, the like button, the product panel, and how the activity's lifecycle
 * pauses and releases the player. A failing video is set up through ShadowMediaPlayer before the
 * activity opens. Taps are raw touch events, so they go through the page's own touch handling
 * rather than a click listener.
 */
package com.weldeza.tao_ke.pages.trillvideo;

import static com.weldeza.tao_ke.FeedStart.idle;
import static com.weldeza.tao_ke.FeedStart.open;
import static com.weldeza.tao_ke.FeedStart.page;
import static com.weldeza.tao_ke.FeedStart.text;
import static com.weldeza.tao_ke.FeedStart.videoView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.weldeza.tao_ke.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPageTest {

    @Test
    public void theCurrentVideoPlaysAndLoops() {
        TrillVideoMallActivity feed = open(1, 0).get();
        // While a video plays, its cover and play icon are both hidden; the other tests show them
        // coming back on a pause or when the video cannot be opened.
        assertEquals(View.INVISIBLE, page(feed).findViewById(R.id.iv_cover).getVisibility());
        assertEquals(View.INVISIBLE, page(feed).findViewById(R.id.iv_play).getVisibility());

        // Past the end of the 10 s video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        assertTrue(videoView(feed).isPlaying());
    }

    @Test
    public void aTapOnTheVideoPausesAndAnotherResumes() {
        TrillVideoMallActivity feed = open(1, 0).get();
        View likeView = page(feed).findViewById(R.id.like_view);

        // A single tap pauses and shows the play icon, and a second, separate tap resumes and
        // hides it again.
        tap(likeView);
        idle();
        assertFalse(videoView(feed).isPlaying());
        assertEquals(View.VISIBLE, page(feed).findViewById(R.id.iv_play).getVisibility());

        tap(likeView);
        idle();
        assertTrue(videoView(feed).isPlaying());
        assertEquals(View.INVISIBLE, page(feed).findViewById(R.id.iv_play).getVisibility());
    }

    @Test
    public void aVideoThatCannotBeOpenedKeepsItsCoverAndATapDoesNothing() {
        // This registers an IOException for this address, so the media player throws when the page
        // gives it as the data source; it has to be set before open, because the first video
        // starts as soon as the activity opens.
        ShadowMediaPlayer.addException(toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("http://localhost/video/1001.mp4")), new IOException("not found"));
        TrillVideoMallActivity feed = open(1, 0).get();

        tap(page(feed).findViewById(R.id.like_view));
        idle();

        assertFalse(videoView(feed).isPlaying());
        assertEquals(View.VISIBLE, page(feed).findViewById(R.id.iv_cover).getVisibility());
    }

    @Test
    public void likeTogglesWhileADoubleTapOnlySetsIt() {
        View page = page(open(1, 0).get());
        View like = page.findViewById(R.id.layout_like);

        // The like button toggles: 91 becomes 92 and highlighted, then goes back to 91 and the
        // normal icon.
        like.performClick();
        assertLiked(page, "92", R.mipmap.ic_like_highlight);
        like.performClick();
        assertLiked(page, "91", R.mipmap.ic_like_normal);

        // Two taps 100 ms apart make a double tap, which likes the video but never unlikes it, so
        // the second round must leave 92 and the highlight as they were.
        for (int i = 0; i < 2; i++) {
            tap(page.findViewById(R.id.like_view));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            tap(page.findViewById(R.id.like_view));
            idle();
            assertLiked(page, "92", R.mipmap.ic_like_highlight);
        }
    }

    @Test
    public void theProductPanelShowsTheVideosItem() {
        View page = page(open(1, 0).get());

        // These are the values of the first video of category 1 in the data file; the same
        // commission shows on both the share and the buy button.
        assertEquals("坚果礼盒开箱", text(page, R.id.video_title));
        assertEquals("坚果礼盒", text(page, R.id.tv_item_short_title));
        assertEquals("券后 ￥10.90", text(page, R.id.tv_end_price));
        assertEquals("券 ￥10.00", text(page, R.id.tv_coupon));
        assertEquals("原价￥20.90", text(page, R.id.tv_original_price));
        assertEquals("￥0.51", text(page, R.id.tv_share_commission));
        assertEquals("￥0.51", text(page, R.id.tv_buy_commission));
        assertEquals("收藏", text(page, R.id.tv_collect));
        assertEquals(R.mipmap.ic_taobao, icon(page, R.id.iv_shop_type));

        // Index 1 opens another activity on the next video, whose shop type takes the other icon.
        View second = page(open(1, 1).get());
        assertEquals(R.mipmap.ic_tianmao, icon(second, R.id.iv_shop_type));
    }

    @Test
    public void leavingPausesReturningResumesAndClosingReleases() {
        ActivityController<TrillVideoMallActivity> feed = open(1, 0);

        // Pausing the activity pauses playback and resuming restarts it; after destroy, the view
        // must no longer report that it is playing.
        feed.pause();
        assertFalse(videoView(feed.get()).isPlaying());
        feed.resume();
        assertTrue(videoView(feed.get()).isPlaying());
        feed.pause().stop().destroy();
        assertFalse(videoView(feed.get()).isPlaying());
    }

    private static void tap(View view) {
        // The down and up events share one timestamp and one point, with no move between them, so
        // the pair reads as a tap rather than a drag or a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static void assertLiked(View page, String count, int icon) {
        assertEquals(count, text(page, R.id.tv_like));
        assertEquals(icon, icon(page, R.id.iv_like));
    }

    private static int icon(View page, int id) {
        // This compares the resource id that Robolectric recorded when the drawable was loaded, so
        // it works only for drawables created from a resource.
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
