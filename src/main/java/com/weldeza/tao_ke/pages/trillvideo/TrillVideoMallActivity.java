/*
 * Shows a vertically paged feed of product videos for one category, with a single shared
 * CustomVideoView moved into whichever page is selected. Startup fetches the category list first.
 * It then either uses the videos passed in the launching intent or requests page 1, and only after
 * that builds the pager and refresh layout, so view fields stay null until that reply arrives.
 * Pull-to-refresh, load-more and the category popup all go through getListData, which replaces or
 * appends pages and keeps pageNumber in step. Share and download buttons save the video through
 * VideoDownloadThread after a storage permission check, then hand the file to a per-action
 * callback.
 */
package com.weldeza.tao_ke.pages.trillvideo;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.weldeza.tao_ke.R;
import com.weldeza.tao_ke.common.ActionGuard;
import com.weldeza.tao_ke.util.ToastUtil;
import com.weldeza.tao_ke.common.channel.ApiClient;
import com.weldeza.tao_ke.util.common.LoadingDialog;
import com.weldeza.tao_ke.pages.trillvideo.adapter.VideoPagerAdapter;
import com.weldeza.tao_ke.pages.trillvideo.callback.VideoFileCallback;
import com.weldeza.tao_ke.pages.trillvideo.constant.LoadType;
import com.weldeza.tao_ke.pages.trillvideo.view.ControllerView;
import com.weldeza.tao_ke.pages.trillvideo.view.CustomVideoView;
import com.weldeza.tao_ke.pojo.TrillMallCategoryBean;
import com.weldeza.tao_ke.pojo.VideoInfo;

import com.gyf.immersionbar.ImmersionBar;
import com.permissionx.guolindev.PermissionX;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TrillVideoMallActivity extends AppCompatActivity {

    /**
     * Intent extra keys written by start and read back in loadCategories and initViews.
     */
    public static final String CATEGORY_ID = "categoryId";
    public static final String CURRENT_INDEX = "currentIndex";
    public static final String DATA_LIST = "dataList";

    private CustomVideoView videoView;
    private ViewPager2 viewPager;
    private VideoPagerAdapter pageAdapter;
    private SmartRefreshLayout refreshLayout;
    LinearLayout progressLayout;
    RelativeLayout topLayout;
    /**
     * Cover and play icon of the page whose video last became prepared; onPageSelected makes them
     * visible again before the player moves to another page.
     */
    private ImageView prevCoverView;
    private ImageView prevPlayIcon;
    /**
     * Sorted by numeric catId when the reply arrives; the category popup lists them in this order,
     * so popup row positions index into it.
     */
    List<TrillMallCategoryBean> categories;
    TrillMallCategoryBean currentCategory;
    /**
     * Package-private so DownloadActionHandler and VideoDownloadThread can read the item at a page
     * position.
     */
    List<VideoInfo> videos;
    TextView categoryText;
    /**
     * Starts at -1 so the first selection of page 0 is not taken for the page already showing.
     */
    private int currentPosition = -1;
    /**
     * Page number sent to getVideoList. A refresh or category change that returns videos resets it
     * to 1, load-more increments it, and an empty or failed load-more page steps it back.
     */
    private int pageNumber = 1;
    /**
     * Flipped by toggleArrow when the popup opens and again when it is dismissed, so it is true
     * only while the popup is shown.
     */
    private boolean arrowUp = false;
    /**
     * Set after a video is handed to another app; onResume shows the success toast once when the
     * user comes back, then clears it.
     */
    private boolean pendingShareToast = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).init();
        setContentView(R.layout.activity_trill_video_mall);

        // Views are built only after the category reply, which is why the lifecycle methods below
        // check videoView for null.
        loadCategories();
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            // Releases the player inside the shared view before the activity is torn down.
            videoView.releasePlayer();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pausePlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.startPlayback();
            // Playback restarts on its own, so the play icon of the last prepared page is hidden
            // to match.
            if (prevPlayIcon != null) {
                prevPlayIcon.setVisibility(View.INVISIBLE);
            }
        }

        // 分享视频回调
        if (pendingShareToast) {
            pendingShareToast = false;
            ToastUtil.show(TrillVideoMallActivity.this, "分享视频成功！");
        }
    }


    private void loadCategories() {
        ImageView imageView = findViewById(R.id.iv_loading);
        // Animated loading image that stays up until initViews hides the progress layout.
        Glide.with(this).load(R.drawable.ic_loading).into(imageView);

        ApiClient.getInstance().getCategoryList(new MethodChannel.Result() {

            @Override
            public void notImplemented() {}

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // 加载失败提示
                showToastOnUi(errorMessage);
            }

            @Override
            public void success(Object result) {
                // The channel reply is a map with code and data; data.list goes through fastjson
                // to become typed beans.
                HashMap map = (HashMap) result;
                int code = (int) map.get("code");
                HashMap data = (HashMap) map.get("data");
                // Only code 0 is handled; any other code never reaches initViews, so the loading
                // screen stays.
                if (code == 0) {
                    String listJson = JSON.toJSONString(data.get("list"));
                    categories = JSON.parseArray(listJson, TrillMallCategoryBean.class);
                    // Numeric ascending, not string order: ids "10", "2", "7" sort as 2, 7, 10. A
                    // non-numeric id makes parseInt throw NumberFormatException.
                    Collections.sort(categories, (o1, o2) -> Integer.parseInt(o1.getCatId()) - Integer.parseInt(o2.getCatId()));

                    Intent intent = getIntent();
                    if (intent != null) {
                        int categoryId = intent.getIntExtra(CATEGORY_ID, 0);
                        // No break, so the last bean with a matching id wins; with no match
                        // currentCategory keeps its previous value.
                        for (TrillMallCategoryBean bean : categories) {
                            if (bean.getCatId().equals(String.valueOf(categoryId))) {
                                currentCategory = bean;
                            }
                        }

                        ArrayList dataList = (ArrayList) intent.getSerializableExtra(DATA_LIST);
                        videos = JSON.parseArray(JSON.toJSONString(dataList), VideoInfo.class);

                        // Integer division by 10: a passed list of 25 items gives 2, so the first
                        // load-more requests page 3.
                        pageNumber = dataList.size() / 10;

                        initViews();
                    } else {
                        // Without an intent the first category after sorting is loaded from page 1
                        // through the INIT path, which then calls initViews.
                        currentCategory = categories.get(0);
                        getListData(pageNumber, currentCategory.getCatId(), LoadType.INIT);
                    }
                }
            }
        });
    }

    private void initViews() {
        viewPager = findViewById(R.id.view_pager);
        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setVisibility(View.VISIBLE);
        progressLayout = findViewById(R.id.layout_progress);
        // The loading screen is hidden only here, once a video list is available.
        progressLayout.setVisibility(View.INVISIBLE);
        topLayout = findViewById(R.id.layout_top);
        topLayout.setVisibility(View.VISIBLE);

        LinearLayout closeLayout = findViewById(R.id.layout_close);
        LinearLayout typeLayout = findViewById(R.id.layout_product_type);
        categoryText = findViewById(R.id.tv_product_type);
        ImageView imageView = findViewById(R.id.iv_product_type);

        closeLayout.setOnClickListener(this::onCloseClick);
        typeLayout.setOnClickListener(v -> onProductTypeClick(imageView, typeLayout, v));

        categoryText.setText(currentCategory.getCatName());

        pageAdapter = new VideoPagerAdapter(this, videos);
        viewPager.setAdapter(pageAdapter);

        // One player for the whole pager; showPage moves it into the selected page instead of
        // creating one per page.
        videoView = new CustomVideoView(this);

        initViewPager();
        initRefresh();

        // ViewPager2 keeps its pages in an internal RecyclerView at child 0; scrollToPosition on
        // it jumps straight to the passed index. Index 0 is skipped because the pager already
        // starts there.
        if (getIntent().getIntExtra(CURRENT_INDEX, 0) != 0) {
            RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
            recyclerView.scrollToPosition(getIntent().getIntExtra(CURRENT_INDEX, 0));
        }
    }

    private void initViewPager() {
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // A position equal to the list size has no video, so it returns before showPage
                // could reach videos.get with that index.
                if (videos.size() == position) {
                    return;
                }

                // Restores the previous page's cover and play icon before the shared player leaves
                // that page.
                if (prevCoverView != null && prevPlayIcon != null) {
                    prevCoverView.setVisibility(View.VISIBLE);
                    prevPlayIcon.setVisibility(View.VISIBLE);
                }

                showPage(position);
            }
        });
    }

    /**
     * Requests one page of videos for a category and applies it by loadType: INIT builds the
     * views, REFRESH replaces the list, LOAD_MORE appends. The pageNumber parameter shadows the
     * field, so the field is written through TrillVideoMallActivity.this.
     */
    public void getListData(int pageNumber, String categoryId, LoadType loadType) {
        ApiClient.getInstance().getVideoList(pageNumber, categoryId, new MethodChannel.Result() {
            @Override
            public void notImplemented() {

            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // 加载失败提示. The list and pageNumber stay as they were.
                showToastOnUi(errorMessage);
                if (loadType == LoadType.LOAD_MORE) {
                    // Undoes the increment from onLoadMore: a failed request for page 3 puts the
                    // field back to 2, so the next load-more asks for page 3 again.
                    TrillVideoMallActivity.this.pageNumber--;
                    refreshLayout.finishLoadMore(false);
                } else if (loadType == LoadType.REFRESH && refreshLayout.getState() == RefreshState.Refreshing) {
                    refreshLayout.finishRefresh(false);
                }
            }

            @Override
            public void success(Object result) {
                HashMap map = (HashMap) result;
                int code = (int) map.get("code");
                HashMap data = (HashMap) map.get("data");
                if (code == 0) {
                    // fastjson round-trip turns the untyped channel list into VideoInfo beans.
                    List<VideoInfo> list = JSON.parseArray(JSON.toJSONString(data.get("list")), VideoInfo.class);
                    switch (loadType) {
                        case INIT: {
                            videos = list;
                            initViews();
                            break;
                        }
                        case REFRESH: {
                            // A category change starts REFRESH without a pull gesture, so
                            // finishRefresh is called only while the layout is refreshing.
                            if (refreshLayout.getState() == RefreshState.Refreshing) {
                                refreshLayout.finishRefresh();
                            }

                            // An empty page returns before clear and setText, so the current list,
                            // label, category and pageNumber stay as they were.
                            if (list.size() == 0) {
                                showToastOnUi("视频看完啦~换个分类试试~");
                                return;
                            }

                            // Committed only after a non-empty reply; refresh and category change
                            // both request page 1, so this resets the counter to 1.
                            TrillVideoMallActivity.this.pageNumber = pageNumber;
                            // Looks the category up by the requested id, which differs from
                            // currentCategory when the request came from the popup.
                            for (TrillMallCategoryBean bean : categories) {
                                if (bean.getCatId().equals(categoryId)) {
                                    currentCategory = bean;
                                }
                            }
                            pageAdapter.clear();
                            categoryText.setText(currentCategory.getCatName());
                            pageAdapter.addData(list);
                            // Points the shared player at the first new video, since the pager is
                            // scrolled back to position 0 below.
                            videoView.setPath(list.get(0).getDyVideoUrl());
                            // Re-enables load-more after an earlier empty page turned it off.
                            refreshLayout.setNoMoreData(false);
                            RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
                            recyclerView.scrollToPosition(0);
                            break;
                        }
                        case LOAD_MORE: {
                            refreshLayout.finishLoadMore();
                            // An empty page marks the end: the counter steps back to the last page
                            // that had videos, and load-more is switched off until the next
                            // successful refresh.
                            if (list.size() < 1) {
                                TrillVideoMallActivity.this.pageNumber--;
                                showToastOnUi("没有更多的视频");
                                pageAdapter.addData(list);
                                refreshLayout.setNoMoreData(true);
                                break;
                            } else {
                                // A non-empty page is added in two steps: an empty add now, and
                                // the real items 500 ms later.
                                pageAdapter.addData(new ArrayList<>());
                            }
                            // java.util.Timer runs its task on its own background thread, hence
                            // runOnUiThread for the adapter change.
                            Timer timer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    TrillVideoMallActivity.this.runOnUiThread(() -> pageAdapter.addData(list));
                                    // Ends the timer's thread after its one task.
                                    timer.cancel();
                                }
                            };

                            timer.schedule(task, 500);
                            break;
                        }
                    }
                }
            }
        });
    }

    private void initRefresh() {
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setPrimaryColorsId(R.color.color_link);
        refreshLayout.setOnRefreshListener(this::onRefresh);
        refreshLayout.setOnLoadMoreListener(this::onLoadMore);
    }

    private void onRefresh(RefreshLayout refreshLayout) {
        // Always page 1 of the current category; pageNumber is reset only if that page has videos.
        getListData(1, currentCategory.getCatId(), LoadType.REFRESH);
    }

    private void onLoadMore(RefreshLayout refreshLayout) {
        // Incremented before the request so the error and empty-page branches can step it back.
        pageNumber++;
        getListData(pageNumber, currentCategory.getCatId(), LoadType.LOAD_MORE);
    }


    /**
     * Binds the selected page: it wires the page's controller buttons to this position, moves the
     * shared player into the page's video layout and loads its video. It returns without touching
     * currentPosition when the page is already current or its item view is not laid out yet, so a
     * later selection of the same position is tried again.
     */
    private void showPage(int position) {
        if (position == currentPosition) {
            return;
        }

        RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
        View itemView = recyclerView.getLayoutManager().findViewByPosition(position);
        if (itemView == null) {
            return;
        }

        ViewGroup rlContainer = itemView.findViewById(R.id.rl_container);
        ControllerView controllerView = rlContainer.findViewById(R.id.controller);
        ImageView ivPlay = rlContainer.findViewById(R.id.iv_play);
        ImageView ivCover = rlContainer.findViewById(R.id.iv_cover);
        RelativeLayout layout = rlContainer.findViewById(R.id.video_layout);

        // Listeners capture this page's position, so share, download and article act on that item.
        controllerView.setOnLikeViewClickListener(() -> togglePlayback(ivPlay, ivCover));
        controllerView.setOnShareListener(v -> onShareClick(position, v));
        controllerView.setOnDownloadListener(v -> onDownloadClick(position, v));
        controllerView.setOnArticleClickListener(v -> onArticleClick(position, v));

        // Set before loading so repeated onPageSelected calls for this page return early.
        currentPosition = position;
        attachVideoView(layout);
        loadVideo(currentPosition, ivCover, ivPlay);
    }


    /**
     * A View may have only one parent, so the player is detached from the previous page first;
     * addView would otherwise throw IllegalStateException. Index 0 places it beneath the layout's
     * other children.
     */
    private void attachVideoView(ViewGroup layout) {
        ViewGroup parent = (ViewGroup) videoView.getParent();
        if (parent != null) {
            parent.removeView(videoView);
        }

        layout.addView(videoView, 0);
    }

    private void loadVideo(int currentItem, ImageView ivCover, ImageView ivPlay) {
        VideoInfo info = videos.get(currentItem);
        videoView.setPath(info.getDyVideoUrl());
        videoView.setOnPreparedListener(mp -> onVideoPrepared(ivCover, ivPlay, mp));
        videoView.ensureSetup();
    }

    /**
     * Runs when the player reports prepared: it hides this page's cover and play icon and
     * remembers them, so the next page change and onResume can show or hide them again.
     */
    private void onVideoPrepared(ImageView ivCover, ImageView ivPlay, MediaPlayer mp) {
        ivCover.setVisibility(View.INVISIBLE);
        ivPlay.setVisibility(View.INVISIBLE);

        fadeOut(ivCover);
        prevCoverView = ivCover;
        prevPlayIcon = ivPlay;
    }

    private void fadeOut(View v) {
        // Fades from opaque to transparent over 400 ms; fillAfter keeps the view at zero alpha
        // once the animation ends.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(400);
        alphaAnimation.setFillAfter(true);

        if (v != null) v.startAnimation(alphaAnimation);
    }


    // ============================ 控制条 ================================

    private void togglePlayback(ImageView ivPlay, ImageView ivCover) {
        // Bound to the controller's like-view click. Pausing shows the play icon. On resume the
        // cover stays visible only while the playback position is still 0, that is, before
        // anything has played.
        if (videoView.isPlaying()) {
            ivPlay.setVisibility(View.VISIBLE);
            videoView.pausePlayback();
        } else {
            if (videoView.getCurrentPosition() > 0) {
                ivCover.setVisibility(View.INVISIBLE);
            } else {
                ivCover.setVisibility(View.VISIBLE);
            }
            ivPlay.setVisibility(View.INVISIBLE);
            videoView.startPlayback();
        }
    }

    private void onShareClick(int position, View v) {
        ApiClient.getInstance().trackEvent("抖音好货-分享", "抖音好货视频页", "抖音好货");

        // Runtime permission requests apply from API 23 (M); below that the share dialog opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionX.init(TrillVideoMallActivity.this)
                    .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .explainReasonBeforeRequest()
                    .onExplainRequestReason((requester, denyList) ->
                            requester.showRequestReasonDialog(denyList, "分享视频需要用到读写权限，是否同意授权？", "确定", "取消"))
                    .onForwardToSettings((host, denyList) ->
                            host.showForwardToSettingsDialog(denyList, "您需要申请读写权限才能下载视频，是否继续？", "确定", "取消"))
                    .request((allGranted, grantList, deniedList) -> this.onSharePermissionResult(position, allGranted, grantList, deniedList));

        } else {
            showShareDialog(position);
        }
    }

    private void onSharePermissionResult(int position, boolean allGranted, List<String> grantList, List<String> deniedList) {
        // Any denied permission stops the flow with a toast; allGranted is not consulted.
        if (deniedList.size() > 0) {
            showToastOnUi("缺少读写权限！");
            return;
        }

        showShareDialog(position);
    }

    /**
     * Bottom sheet with three targets. Each option dismisses the sheet and then downloads the
     * video; they differ only in the callback run on the saved file.
     */
    private void showShareDialog(int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_trill_video_mall_share, null);
        TextView tv_video = view.findViewById(R.id.tv_video);
        TextView tv_wechat = view.findViewById(R.id.tv_wechat);
        RelativeLayout layout_cancel = view.findViewById(R.id.layout_cancel);
        TextView tv_moments = view.findViewById(R.id.tv_moments);

        tv_video.setOnClickListener(v -> onShareVideoClick(position, v));
        layout_cancel.setOnClickListener(v -> LoadingDialog.getInstance().dismiss());
        tv_wechat.setOnClickListener(v -> onShareWeChatClick(position, v));
        tv_moments.setOnClickListener(v -> onShareMomentsClick(position, v));

        LoadingDialog.getInstance().createBottomDialog(this, view).show();
    }

    private void onShareVideoClick(int position, View v) {
        LoadingDialog.getInstance().dismiss();

        // Save-only: the callback just confirms that the file was written.
        downloadVideo(position, file -> onVideoSaved(file));
    }

    private void onVideoSaved(File file) {
        showToastOnUi("视频已保存！");
    }


    private void onShareWeChatClick(int position, View v) {
        LoadingDialog.getInstance().dismiss();
        downloadVideo(position, file -> shareVideoFile(file));
    }

    private void shareVideoFile(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = getVideoUri(this, file);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the receiving app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("video/*");
        intent.setPackage("com.tencent.mm");
        startActivity(Intent.createChooser(intent, "分享到："));
        pendingShareToast = true;
    }

    // 查询媒体库中的视频 Uri，没有则插入，仍失败时改用 FileProvider
    private static Uri getVideoUri(Context context, File file) {
        String urlpath = file.getAbsolutePath();
        // Looks for an existing MediaStore row whose DATA column equals the file's absolute path.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=?",
                new String[]{urlpath}, null);
        Uri uri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri uri_video = Uri.parse("content://media/external/video/media");
                uri = Uri.withAppendedPath(uri_video, "" + id);
            }
            cursor.close();
        }
        if (uri == null) {
            // No row yet: inserts one for the path; insert returns null when the provider does not
            // create it.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, urlpath);
            uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri == null) {
            // Last resort: a FileProvider URI whose authority is the package name plus
            // ".TTFileProvider"; getUriForFile throws IllegalArgumentException if no such provider
            // is configured for that path.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".TTFileProvider", file);
        }
        return uri;
    }


    private void onShareMomentsClick(int position, View v) {
        LoadingDialog.getInstance().dismiss();
        downloadVideo(position, file -> openWeChat(file));
    }


    /**
     * Launches the launcher activity of the package named in the ComponentName in a new task; the
     * saved file is not passed, yet pendingShareToast still triggers the toast on return.
     */
    private void openWeChat(File file) {

        Intent intent = new Intent();
        ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cmp);
        startActivity(intent);
        pendingShareToast = true;
    }


    private void onDownloadClick(int position, View v) {
        // ActionGuard.guard receives a DownloadActionHandler; the download starts from that
        // handler's onSuccess.
        ActionGuard.guard(this, new DownloadActionHandler(this, position));
    }

    /**
     * Entry point for every download path. It creates the target folder under the external storage
     * root and names the file after the current time in milliseconds with an .mp4 suffix. It then
     * shows the progress dialog that VideoDownloadListener updates and dismisses, and starts a
     * worker thread so the network transfer stays off the UI thread.
     */
    final void downloadVideo(int position, VideoFileCallback callback) {
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MRFL";

        // 创建目录
        File dir = new File(sdPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // 定义文件名
        String filePath = sdPath + File.separator + System.currentTimeMillis() + ".mp4";


        LoadingDialog.getInstance().createProgressDialog(this, "提示", "当前下载进度为: 0%").show();

        Thread thread = new VideoDownloadThread(TrillVideoMallActivity.this, position, filePath, callback);
        thread.start();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the toast to the UI thread, so network callbacks and the download thread can call it.
     */
    final void showToastOnUi(String msg) {
        runOnUiThread(() -> showToast(msg));
    }

    /**
     * Shows the item's guide article with a copy button; copying puts the text on the clipboard
     * and closes the dialog.
     */
    private void onArticleClick(int position, View v) {
        ApiClient.getInstance().trackEvent("抖音好货-文案", "抖音好货视频页", "抖音好货");

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_trill_video_mall_article, null);
        TextView tv_article = view.findViewById(R.id.tv_article);
        TextView tv_copy = view.findViewById(R.id.tv_copy);

        tv_article.setText(videos.get(position).getGuideArticle());

        tv_copy.setOnClickListener(v1 -> copyArticleText(tv_article, v1));

        LoadingDialog.getInstance().createDialog(this, view, true)
                .show();
    }

    private void copyArticleText(TextView tv_article, View v) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("Label", tv_article.getText().toString());
        cm.setPrimaryClip(mClipData);

        showToastOnUi("文案已复制！");

        LoadingDialog.getInstance().dismiss();
    }

    private void onProductTypeClick(ImageView imageView, LinearLayout typeLayout, View v) {
        // Flips the arrow up as the popup opens; the dismiss listener flips it back.
        toggleArrow(imageView);

        showCategoryPopup(typeLayout, imageView, categoryText);
    }

    private void onCloseClick(View v) {
        finish();
    }

    /**
     * Builds the category drop-down in code: a ListView of category names inside a PopupWindow
     * anchored under the label. Sizes are dp times density; at density 3 the list is 609 px tall,
     * the window 300 px wide and shifted up 18 px. Row positions match indexes in categories,
     * which onCategorySelected relies on.
     */
    private void showCategoryPopup(View typeLayout, ImageView imageView, TextView categoryText) {
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackground(getResources().getDrawable(R.mipmap.bg_pop_window_black));

        ListView listView = new ListView(this);
        listView.setDivider(new ColorDrawable(0xFF505151));
        listView.setDividerHeight(2);
        listView.setVerticalScrollBarEnabled(false);
        List<String> list = new ArrayList<>();
        for (TrillMallCategoryBean bean : categories) {
            list.add(bean.getCatName());
        }
        CategoryAdapter adapter = new CategoryAdapter(this, android.R.layout.simple_list_item_1, list);
        listView.setAdapter(adapter);
        layout.addView(listView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (getResources().getDisplayMetrics().density * 203.0F)));
        PopupWindow window = new PopupWindow(layout, (int) (getResources().getDisplayMetrics().density * 100), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setContentView(layout);
        listView.setOnItemClickListener((parent, view, position, id) -> onCategorySelected(window, parent, view, position, id));
        // Dismissing flips the arrow back, pairing with the flip in onProductTypeClick.
        window.setOnDismissListener(() -> resetArrow(imageView));
        window.setFocusable(true);
        window.showAsDropDown(typeLayout, 0, (int) (getResources().getDisplayMetrics().density * -6.0F));
    }

    private void resetArrow(ImageView imageView) {
        toggleArrow(imageView);
    }

    /**
     * Goes through REFRESH, so the pager and currentCategory are replaced only if the new category
     * returns videos.
     */
    private void onCategorySelected(PopupWindow window, AdapterView<?> parent, View view, int position, long id) {
        window.dismiss();
        TrillMallCategoryBean category = categories.get(position);
        ApiClient.getInstance().trackEvent(category.getCatName(), "抖音好货视频页", "抖音好货");
        getListData(1, category.getCatId(), LoadType.REFRESH);
    }


    private void toggleArrow(ImageView imageView) {
        // The assignment inside the condition flips arrowUp first, and the icon follows the new
        // value: false becomes true and shows the up arrow.
        imageView.setImageResource((arrowUp = !arrowUp) ? R.mipmap.ic_arrow_up : R.mipmap.ic_arrow_down);
    }

    /**
     * Raw ArrayAdapter over category names that styles every row as centered, single-line, white
     * 14sp text.
     */
    private static class CategoryAdapter<T> extends ArrayAdapter {

        public CategoryAdapter(@NonNull Context context, int resource, @NonNull List objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Inflates only when no recycled row is supplied; styling is reapplied on every call
            // either way.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setTextColor(Color.WHITE);

            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine();
            textView.setText((String) getItem(position));
            textView.setTextSize(14);
            return convertView;
        }
    }


    /**
     * Launches the activity with a category id, an already-loaded list and the page to open. The
     * list travels as a Serializable extra and is re-parsed into VideoInfo in loadCategories,
     * where its size also sets the starting pageNumber.
     */
    public static void start(Context context, int categoryId, ArrayList dataList, int index) {
        Intent intent = new Intent(context, TrillVideoMallActivity.class);
        intent.putExtra(CATEGORY_ID, categoryId);
        intent.putExtra(DATA_LIST, dataList);
        intent.putExtra(CURRENT_INDEX, index);
        context.startActivity(intent);
    }
}
