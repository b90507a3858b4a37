/*
 * A mutable bean for one feed item, with product fields (id, title, picture, shop type, sales,
 * prices, coupon, commission) and the fields of its video (address, title, likes, first frame,
 * guide text). Every field starts null or zero and changes only through its setter.
 * VideoPagerAdapter loads getFirstFrame as each page's cover, and tests repoint the video through
 * setDyVideoUrl.
 */
package com.weldeza.tao_ke.pojo;

/**
 * A product video of the feed. Prices and commissions are in cents.
 */
public class VideoInfo {

    private String itemId;
    private String itemShortTitle;
    private String itemPic;
    private String shopType;
    private int itemSales;
    /**
     * The final price in cents. The share test expects 1090 for its sample item, which
     * PriceFormatter shows as "10.90".
     */
    private int itemFinalPriceCent;
    private int itemOriginalPriceCent;
    /**
     * Money fields are int cents, so each holds at most 2,147,483,647 cents, about 21.4 million
     * yuan.
     */
    private int couponMoneyCent;
    private int commissionCent;
    /**
     * The download and share actions fetch the video from this address; tests point it at a local
     * server.
     */
    private String dyVideoUrl;
    private String dyVideoTitle;
    private int dyVideoLikeCount;
    /**
     * Passed to Glide as the source of each page's cover image.
     */
    private String firstFrame;
    private String guideArticle;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemShortTitle() {
        return itemShortTitle;
    }

    public void setItemShortTitle(String itemShortTitle) {
        this.itemShortTitle = itemShortTitle;
    }

    public String getItemPic() {
        return itemPic;
    }

    public void setItemPic(String itemPic) {
        this.itemPic = itemPic;
    }

    public String getShopType() {
        return shopType;
    }

    public void setShopType(String shopType) {
        this.shopType = shopType;
    }

    public int getItemSales() {
        return itemSales;
    }

    public void setItemSales(int itemSales) {
        this.itemSales = itemSales;
    }

    public int getItemFinalPriceCent() {
        return itemFinalPriceCent;
    }

    public void setItemFinalPriceCent(int itemFinalPriceCent) {
        this.itemFinalPriceCent = itemFinalPriceCent;
    }

    public int getItemOriginalPriceCent() {
        return itemOriginalPriceCent;
    }

    public void setItemOriginalPriceCent(int itemOriginalPriceCent) {
        this.itemOriginalPriceCent = itemOriginalPriceCent;
    }

    public int getCouponMoneyCent() {
        return couponMoneyCent;
    }

    public void setCouponMoneyCent(int couponMoneyCent) {
        this.couponMoneyCent = couponMoneyCent;
    }

    public int getCommissionCent() {
        return commissionCent;
    }

    public void setCommissionCent(int commissionCent) {
        this.commissionCent = commissionCent;
    }

    public String getDyVideoUrl() {
        return dyVideoUrl;
    }

    public void setDyVideoUrl(String dyVideoUrl) {
        this.dyVideoUrl = dyVideoUrl;
    }

    public String getDyVideoTitle() {
        return dyVideoTitle;
    }

    public void setDyVideoTitle(String dyVideoTitle) {
        this.dyVideoTitle = dyVideoTitle;
    }

    public int getDyVideoLikeCount() {
        return dyVideoLikeCount;
    }

    public void setDyVideoLikeCount(int dyVideoLikeCount) {
        this.dyVideoLikeCount = dyVideoLikeCount;
    }

    public String getFirstFrame() {
        return firstFrame;
    }

    public void setFirstFrame(String firstFrame) {
        this.firstFrame = firstFrame;
    }

    public String getGuideArticle() {
        return guideArticle;
    }

    public void setGuideArticle(String guideArticle) {
        this.guideArticle = guideArticle;
    }
}
