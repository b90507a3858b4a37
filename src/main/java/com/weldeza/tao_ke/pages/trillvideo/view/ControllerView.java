/*
 * Draws the shopping overlay of a video page and turns taps on it into actions. bind fills the
 * item title, image, shop-type icon, prices and commission from a VideoInfo. It also shows the
 * like count and asks ApiClient for the collect state of that item. The like state lives in
 * `liked` and is reported to an optional OnLikeChangeListener. The collect state lives in
 * `collected`: a tap flips it at once, and the add or cancel reply can then confirm it or roll it
 * back. Buy and share taps pass through ActionGuard and ActivityHelper.authorize before they open
 * a coupon URL or a Flutter page, and most handlers read `videoInfo`, so bind has to run before
 * the user can tap.
 */
package com.weldeza.tao_ke.pages.trillvideo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.weldeza.tao_ke.R;
import com.weldeza.tao_ke.common.PriceFormatter;
import com.weldeza.tao_ke.common.ActionGuard;
import com.weldeza.tao_ke.common.channel.ApiClient;
import com.weldeza.tao_ke.common.helper.ActivityHelper;
import com.weldeza.tao_ke.pages.fluttercontainer.FlutterContainerPage;
import com.weldeza.tao_ke.pojo.VideoInfo;

import lib.log.android.core.Logger;

import io.flutter.plugin.common.MethodChannel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its only constructor is the (Context, AttributeSet) one that layout inflation uses, and it finds
 * every child view, so the public setters can be called as soon as the view exists.
 */
public class ControllerView extends RelativeLayout {

    /**
     * This is the constructor's context, kept so that getProductRebate can cast it to an Activity
     * when it opens the coupon URL.
     */
    private Context context;

    /**
     * 下载图标背景
     */
    private LinearLayout downloadLayout;

    /**
     * 收藏图标
     */
    private ImageView collectIcon;
    /**
     * This label switches between the collected and not-collected text in step with collectIcon.
     */
    private TextView collectText;

    /**
     * 点赞图标
     */
    private ImageView likeIcon;

    /**
     * 点赞数量
     */
    private TextView likeCount;

    /**
     * 分享图标背景
     */
    private LinearLayout shareLayout;

    /**
     * 优惠券
     */
    private TextView couponText;

    /**
     * 原价
     */
    private TextView originalPrice;

    /**
     * 转发赚
     */
    private TextView shareCommission;

    /**
     * 购买赚
     */
    private TextView buyCommission;

    /**
     * 点击跳转图文页面图标背景
     */
    private LinearLayout articleLayout;

    /**
     * 抖音视频名称
     */
    private TextView videoTitle;

    /**
     * 宝贝标题
     */
    private TextView itemShortTitle;

    /**
     * 券后价
     */
    private TextView endPrice;

    /**
     * 商品图主题
     */
    private ImageView itemImage;

    /**
     * 店铺类型
     */
    private ImageView shopTypeIcon;

    /**
     * 点赞控件
     */
    private LikeView likeView;

    /**
     * 标记是否点赞
     */
    private boolean liked;

    /**
     * 标记是否收藏
     */
    private boolean collected;

    /**
     * initView runs here, so every child-view field is assigned before any setter or bind call can
     * reach it.
     */
    public ControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    /**
     * Holds a single listener, and it may be null. Both like paths check it before calling it.
     */
    private OnLikeChangeListener likeListener;

    /**
     * Set by bind. The click handlers, buildProductInfoJson and getProductRebate all take the item
     * from here, and bind's collect reply compares against it to spot a stale video.
     */
    private VideoInfo videoInfo;

    /**
     * Every caller uses this to keep the flag, the icon and the label in step, whether the change
     * comes from a tap, a server reply or a rollback.
     */
    private void setCollected(boolean collected) {
        this.collected = collected;
        collectIcon.setImageResource(
                this.collected ? R.mipmap.ic_collect_highlight : R.mipmap.ic_collect_normal);
        collectText.setText(this.collected ? "已收藏" : "收藏");
    }

    /**
     * `count` is the server count without the user's own like, so the shown number adds one while
     * liked. For example, count 41 shows "42" when liked and "41" when not.
     */
    private void updateLikeState(int count, boolean liked) {
        this.likeCount.setText(String.valueOf(liked ? count + 1 : count));
        this.likeIcon.setImageResource(
                liked ? R.mipmap.ic_like_highlight : R.mipmap.ic_like_normal);
    }

    /**
     * ActionGuard wraps the whole buy flow, and the login step inside it, openRebateAfterLogin,
     * runs getProductRebate only through ActivityHelper.authorize.
     */
    private void requireLoginThenBuy() {
        ActionGuard.guard(getContext(), () -> this.openRebateAfterLogin());
    }

    /**
     * Builds the snake_case product JSON that the share page reads, with platform fixed to 1. If
     * put throws, the error is logged and the object is returned with only the keys added before
     * the failing one.
     */
    private String buildProductInfoJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject
                    .put("commission_cent", this.videoInfo.getCommissionCent())
                    .put("coupon_price_cent", this.videoInfo.getCouponMoneyCent())
                    .put("cover_url", this.videoInfo.getItemPic())
                    .put("final_price_cent", this.videoInfo.getItemFinalPriceCent())
                    .put("platform", 1)
                    .put("product_id", this.videoInfo.getItemId())
                    .put("sales", this.videoInfo.getItemSales())
                    .put("title", this.videoInfo.getItemShortTitle());
        } catch (JSONException e) {
            Logger.error("generate product info json string error:" + e.getMessage());
        }

        return jsonObject.toString();
    }

    /**
     * Inflates the layout with this view as its root, so the children attach to this
     * RelativeLayout, then caches the views that bind fills and wires the tap handlers. The
     * `context` parameter is captured by the lambdas that open pages.
     */
    private void initView(Context context) {
        View view =
                LayoutInflater.from(getContext())
                        .inflate(R.layout.view_trill_mall_controller, this);
        LinearLayout likeLayout = view.findViewById(R.id.layout_like);
        this.likeIcon = view.findViewById(R.id.iv_like);
        this.likeCount = view.findViewById(R.id.tv_like);
        likeLayout.setOnClickListener(this::onLikeClicked);
        initCollectView(context, view);
        this.videoTitle = view.findViewById(R.id.video_title);
        this.itemImage = view.findViewById(R.id.iv_item_image);
        this.shopTypeIcon = view.findViewById(R.id.iv_shop_type);
        this.itemShortTitle = view.findViewById(R.id.tv_item_short_title);
        this.endPrice = view.findViewById(R.id.tv_end_price);
        this.couponText = view.findViewById(R.id.tv_coupon);
        this.originalPrice = view.findViewById(R.id.tv_original_price);
        this.originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 中划线
        this.shareCommission = view.findViewById(R.id.tv_share_commission);
        this.buyCommission = view.findViewById(R.id.tv_buy_commission);
        this.likeView = view.findViewById(R.id.like_view);
        // A double tap on the like area can only turn a like on; see likeOnDoubleTap.
        this.likeView.setOnDoubleClickListener(this::likeOnDoubleTap);
        this.downloadLayout = view.findViewById(R.id.layout_download);
        this.shareLayout = view.findViewById(R.id.layout_share);
        this.articleLayout = view.findViewById(R.id.layout_article);

        LinearLayout productInfoLayout = view.findViewById(R.id.ll_product_info);
        // A tap on the product summary opens its detail page.
        productInfoLayout.setOnClickListener(v -> openProductDetail(context, v));

        LinearLayout buyLayout = view.findViewById(R.id.ll_buy);
        // Buying goes through the login guard in onBuyClicked.
        buyLayout.setOnClickListener(this::onBuyClicked);

        // 分享产品
        LinearLayout shareProductLayout = view.findViewById(R.id.ll_share_product);
        // The share-to-earn button, which is separate from shareLayout (that one's listener comes
        // from setOnShareListener).
        shareProductLayout.setOnClickListener(v -> onShareClicked(context, v));
    }

    /**
     * The collect view starts as not collected and stays that way until bind's query reply or a
     * tap changes it.
     */
    private void initCollectView(Context context, View view) {
        // 收藏
        LinearLayout collectLayout = view.findViewById(R.id.layout_collect);
        this.collectIcon = view.findViewById(R.id.iv_collect);
        this.collectText = view.findViewById(R.id.tv_collect);
        // Setting the state here fills the icon and the label before any video is bound.
        setCollected(false);

        collectLayout.setOnClickListener(v -> onCollectClicked(context, v));
    }

    private void openRebateAfterLogin() {
        // The cast needs the view's context to be an Activity. Request code 1 marks the buy flow,
        // and the callback fetches the rebate link.
        ActivityHelper.authorize((Activity) this.getContext(), 1, this::getProductRebate);
    }

    /**
     * A single tap toggles the like both ways and reports the new state, so the listener sees
     * every change made by the user.
     */
    private void onLikeClicked(View view) {
        liked = !liked;
        updateLikeState(videoInfo.getDyVideoLikeCount(), liked);
        if (null != likeListener) {
            likeListener.onLikeChanged(liked);
        }
    }

    /**
     * A double tap only adds a like: on an already-liked video it changes nothing and the listener
     * is not called.
     */
    private void likeOnDoubleTap() {
        if (!liked) {
            liked = true;
            updateLikeState(videoInfo.getDyVideoLikeCount(), liked);

            if (null != likeListener) {
                likeListener.onLikeChanged(liked);
            }
        }
    }

    /**
     * Sends the tracking event first, then opens the Flutter detail route. For example, item id
     * 123 gives "/product-detail?productId=123&platform=1".
     */
    private void openProductDetail(Context context, View v) {
        ApiClient.getInstance().trackEvent("抖音好货-进入商品详情", "抖音好货视频页", "抖音好货");
        FlutterContainerPage.jump(
                context,
                "/product-detail?productId=" + videoInfo.getItemId() + "&platform=" + 1);
    }

    /**
     * The tracking event is sent even if the login guard then stops the purchase.
     */
    private void onBuyClicked(View v) {
        ApiClient.getInstance().trackEvent("抖音好货-购买返", "抖音好货视频页", "抖音好货");
        requireLoginThenBuy();
    }

    // 带上商品信息跳转到商品分享页
    private void jumpToShareProduct(Context context) {
        // The JSON has to be URL-encoded so its quotes, braces and colons survive as a query
        // value; for example {"a":1} becomes %7B%22a%22%3A1%7D. The catch exists only because
        // encode declares the exception, since UTF-8 is a standard Java charset. isFromNative is
        // appended as a separate parameter after the encoded value.
        try {
            String productInfoJson = URLEncoder.encode(buildProductInfoJson(), "utf-8");
            String arg = "?productInfo=" + productInfoJson;
            FlutterContainerPage.jump(context, "/share-product" + arg + "&isFromNative=true");
        } catch (UnsupportedEncodingException e) {
            Logger.error("jump to share product page error" + e.getMessage());
        }
    }

    private void shareAfterLogin(Context context) {
        // Request code 2 marks the share flow, and the share page opens only once authorization
        // runs the callback.
        ActivityHelper.authorize((Activity) getContext(), 2, () -> this.jumpToShareProduct(context));
    }

    private void onShareClicked(Context context, View v) {
        ApiClient.getInstance().trackEvent("抖音好货-分享赚", "抖音好货视频页", "抖音好货");
        // The order is: tracking event, then ActionGuard, then authorize, then the share page with
        // the product JSON.
        ActionGuard.guard(context, () -> this.shareAfterLogin(context));
    }

    /**
     * Each tap checks login first. A logged-in user sees the state flip at once, and then an add
     * or cancel request goes out. A logged-out user is sent to the login page and the state is
     * left alone.
     */
    private void onCollectClicked(Context context, View v) {
        ApiClient.getInstance().trackEvent("抖音好货-收藏", "抖音好货视频页", "抖音好货");

        // 判断用户是否已经登录
        ApiClient.getInstance()
                .checkLogin(
                        new MethodChannel.Result() {
                            @Override
                            public void success(Object result) {
                                // This assumes checkLogin replies with a Boolean, because unboxing
                                // a null or another type throws here.
                                boolean isLogin = (Boolean) result;
                                if (isLogin) {
                                    // The flip is optimistic: the icon changes before the server
                                    // answers, and each reply handler below decides whether to
                                    // keep it.
                                    collected = !collected;
                                    setCollected(collected);

                                    if (collected) {
                                        HashMap<String, Object> params = new HashMap<>();
                                        params.put("productId", videoInfo.getItemId());
                                        // The cover here is the video's first frame, while
                                        // buildProductInfoJson uses the item image.
                                        params.put("coverUrl", videoInfo.getFirstFrame());
                                        params.put("platform", 1);
                                        params.put("title", videoInfo.getItemShortTitle());
                                        params.put(
                                                "finalPriceCent",
                                                videoInfo.getItemFinalPriceCent());
                                        params.put(
                                                "couponPriceCent", videoInfo.getCouponMoneyCent());
                                        params.put(
                                                "rebatePriceCent", videoInfo.getCommissionCent());
                                        params.put("sales", videoInfo.getItemSales());

                                        ApiClient.getInstance()
                                                .addCollect(
                                                        params,
                                                        new MethodChannel.Result() {
                                                            @Override
                                                            public void success(Object result) {
                                                                Logger.debug("result------->" + result);
                                                                // The reply is a map with an outer code and a data
                                                                // map. Only a 200 whose data has its own code
                                                                // changes the state: inner 10105 keeps it collected
                                                                // and any other inner code clears it. For example,
                                                                // {code:200,data:{code:10105}} gives true,
                                                                // {code:200,data:{code:5}} gives false, and
                                                                // {code:200,data:{}} or a non-200 code leaves the
                                                                // optimistic true.
                                                                HashMap map = (HashMap) result;
                                                                int code = (int) map.get("code");
                                                                boolean exist = false;

                                                                HashMap data =
                                                                        (HashMap) map.get("data");
                                                                if (code == 200
                                                                        && data.containsKey(
                                                                                "code")) {
                                                                    exist =
                                                                            (int)
                                                                                            data
                                                                                                    .get(
                                                                                                            "code")
                                                                                    == 10105;
                                                                    if (exist) {
                                                                        setCollected(true);
                                                                    } else {
                                                                        setCollected(false);
                                                                    }
                                                                }
                                                            }

                                                            @Override
                                                            public void error(
                                                                    String errorCode,
                                                                    @Nullable
                                                                            String errorMessage,
                                                                    @Nullable Object details) {
                                                                // A failed add clears the collected state that the
                                                                // tap set.
                                                                setCollected(false);
                                                                // Shows the error message the channel sent back,
                                                                // with a failure prefix.
                                                                Toast.makeText(
                                                                                context,
                                                                                "收藏失败:"
                                                                                        + errorMessage,
                                                                                Toast.LENGTH_SHORT)
                                                                        .show();
                                                            }

                                                            @Override
                                                            public void notImplemented() {}
                                                        });
                                    } else {
                                        // Un-collecting keeps the cleared state on success, and an
                                        // error puts the collected state back.
                                        ApiClient.getInstance()
                                                .cancelCollect(
                                                        videoInfo.getItemId(),
                                                        new MethodChannel.Result() {
                                                            @Override
                                                            public void success(Object result) {}

                                                            @Override
                                                            public void error(
                                                                    String errorCode,
                                                                    @Nullable
                                                                            String errorMessage,
                                                                    @Nullable Object details) {
                                                                // The cancel failed, so the item is still collected
                                                                // and the tap's optimistic clear is undone.
                                                                setCollected(true);
                                                                Toast.makeText(
                                                                                context,
                                                                                "取消收藏失败:"
                                                                                        + errorMessage,
                                                                                Toast.LENGTH_SHORT)
                                                                        .show();
                                                            }

                                                            @Override
                                                            public void notImplemented() {}
                                                        });
                                    }
                                } else {
                                    // 跳到登录页
                                    FlutterContainerPage.jump(context, "/login");
                                    Toast.makeText(context, "请先登录!", Toast.LENGTH_SHORT).show();
                                }
                            }

                            // If the login check itself fails, nothing changes and the tap is
                            // silently lost.
                            @Override
                            public void error(
                                    String errorCode,
                                    @Nullable String errorMessage,
                                    @Nullable Object details) {}

                            @Override
                            public void notImplemented() {}
                        });
    }

    /**
     * liked is stored before updateLikeState so the displayed count includes the user's like. The
     * collect state is fetched asynchronously and changes only on a logged-in 200 reply that comes
     * while this video is still bound; otherwise the value from an earlier bind stays.
     */
    public void bind(VideoInfo video, boolean liked) {
        // videoInfo is assigned first because the collect reply below compares its captured
        // `video` against this field, and the tap handlers read from it.
        videoInfo = video;
        this.liked = liked;

        videoTitle.setText(video.getDyVideoTitle());

        RoundedCorners roundedCorners = new RoundedCorners(10);
        RequestOptions options = RequestOptions.bitmapTransform(roundedCorners);
        // Glide loads the item image with corners rounded at a 10-pixel radius and ties the
        // request to this view's context.
        Glide.with(getContext()).load(video.getItemPic()).apply(options).into(itemImage);

        itemShortTitle.setText(video.getItemShortTitle());

        String shopType = video.getShopType();
        // Shop type "C" picks one icon, and any other value, null included, picks the other.
        if (null != shopType && shopType.equals("C")) {
            shopTypeIcon.setImageResource(R.mipmap.ic_taobao);
        } else {
            shopTypeIcon.setImageResource(R.mipmap.ic_tianmao);
        }

        // 创建SpannableString对象，并设置文本内容和字体大小
        String text = "券后 ￥" + PriceFormatter.format(video.getItemFinalPriceCent());
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(
                new RelativeSizeSpan(1.6f),
                text.indexOf("￥") + 1,
                text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        endPrice.setText(spannableString);

        couponText.setText("券 ￥" + PriceFormatter.format(video.getCouponMoneyCent()));

        originalPrice.setText("原价￥" + PriceFormatter.format(video.getItemOriginalPriceCent()));

        // 返购赚，分享赚的金额
        String commission = PriceFormatter.format(video.getCommissionCent());
        buyCommission.setText("￥" + commission);
        shareCommission.setText("￥" + commission);

        // Runs after `this.liked` is set, so the count and the icon reflect the like state passed
        // in.
        updateLikeState(video.getDyVideoLikeCount(), liked);

        // 判断用户是否已经登录
        ApiClient.getInstance()
                .checkLogin(
                        new MethodChannel.Result() {
                            @Override
                            public void success(Object result) {
                                boolean isLogin = (Boolean) result;
                                if (isLogin) {
                                    // The collect state is asked for only when the user is logged
                                    // in. A logged-out user keeps whatever state the icon already
                                    // shows.
                                    ApiClient.getInstance()
                                            .queryCollect(
                                                    video.getItemId(),
                                                    new MethodChannel.Result() {
                                                        @Override
                                                        public void success(Object result) {
                                                            HashMap map = (HashMap) result;
                                                            int code = (int) map.get("code");
                                                            boolean isCollect = false;

                                                            HashMap data =
                                                                    (HashMap) map.get("data");
                                                            // Only a 200 reply for the video still bound
                                                            // updates the icon. Errors are ignored and leave
                                                            // the current state.
                                                            if (code == 200 && video == videoInfo) {
                                                                // This needs data to hold a Boolean under
                                                                // "isCollect", because unboxing throws if the key is
                                                                // missing or the value has another type.
                                                                isCollect =
                                                                        (boolean)
                                                                                data.get(
                                                                                        "isCollect");
                                                                setCollected(isCollect);
                                                            }
                                                        }

                                                        @Override
                                                        public void error(
                                                                String errorCode,
                                                                @Nullable String errorMessage,
                                                                @Nullable Object details) {}

                                                        @Override
                                                        public void notImplemented() {}
                                                    });
                                }
                            }

                            @Override
                            public void error(
                                    String errorCode,
                                    @Nullable String errorMessage,
                                    @Nullable Object details) {}

                            @Override
                            public void notImplemented() {}
                        });
    }

    /**
     * Called as the authorize callback of the buy flow. It builds an item page URL from the item
     * id, asks ApiClient for the rebate, and on a 200 reply opens data's "coupon_url" in the
     * Activity. Any other code, and any channel error, does nothing.
     */
    public void getProductRebate() {
        ApiClient.getInstance()
                .queryRebate(
                        "https://item.taobao.com/item.htm?id=" + videoInfo.getItemId(),
                        new MethodChannel.Result() {
                            @Override
                            public void success(Object result) {
                                HashMap map = (HashMap) result;
                                int code = (int) map.get("code");

                                HashMap data = (HashMap) map.get("data");

                                if (code == 200) {
                                    String couponUrl = (String) data.get("coupon_url");

                                    // `context` is the constructor's context, and the cast needs
                                    // it to be an Activity.
                                    ActivityHelper.openUrl((Activity) context, couponUrl);
                                }
                            }

                            @Override
                            public void error(
                                    String errorCode,
                                    @Nullable String errorMessage,
                                    @Nullable Object details) {}

                            @Override
                            public void notImplemented() {}
                        });
    }

    public void setOnArticleClickListener(View.OnClickListener listener) {
        // setOnClickListener replaces any earlier listener on the article button.
        articleLayout.setOnClickListener(listener);
    }

    public void setOnDownloadListener(View.OnClickListener listener) {
        // The download button has no listener of its own; what it does comes from the caller.
        downloadLayout.setOnClickListener(listener);
    }

    public void setOnLikeListener(OnLikeChangeListener likeListener) {
        // Only one listener is kept, and passing null stops like reports. bind never calls it,
        // only taps do.
        this.likeListener = likeListener;
    }

    public void setOnLikeViewClickListener(LikeView.OnSimpleClickListener clickListener) {
        // Single taps on the like area are passed to the caller, while double taps stay with
        // likeOnDoubleTap.
        likeView.setOnSimpleClickListener(clickListener);
    }

    public void setOnShareListener(View.OnClickListener listener) {
        // This is shareLayout's listener, which is separate from the share-to-earn button wired in
        // initView.
        shareLayout.setOnClickListener(listener);
    }

    /**
     * Receives the new like state after each change made by the user through a tap or a double
     * tap.
     */
    public interface OnLikeChangeListener {
        void onLikeChanged(boolean isLiked);
    }
}
