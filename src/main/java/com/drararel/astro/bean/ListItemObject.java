/*
 * Holds one post as written to and read from the post tables by CollectDB and shown in list rows:
 * identifiers, text, image URL and pixel size, time, author name and comment count. Values are
 * copied in and out through getters and setters, with no checks or conversion.
 */
package com.drararel.astro.bean;

/**
 * 一条内容
 */
public class ListItemObject {
	/**
	 * wid is the key for a favourite: CollectDB checks for and deletes collectTable rows by it.
	 */
	private String wid;
	private String mid;
	private String content;
	private String imgUrl;
	private String addtime;
	private String name;
	/**
	 * width and height are the image's pixel size; CollectActivity.setParams divides height by
	 * width to keep the picture's aspect ratio, and CollectDB stores both in INTEGER columns.
	 */
	private int width;
	private int height;
	/**
	 * CollectDB stores this value in the column named werbo.
	 */
	private String weibo;
	private String uid;
	private String type;
	private String repost;
	/**
	 * Held as text rather than a number; CollectActivity shows it in parentheses after the comment
	 * label.
	 */
	private String comment;
	private int favorite;
	private int love;
	private String is_gif;
	private String profile;
	private boolean is_ad;
	private String ad_url;
	private String ad_type;

	public String getWid() {
		return wid;
	}

	public void setWid(String wid) {
		this.wid = wid;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getWeibo() {
		return weibo;
	}

	public void setWeibo(String weibo) {
		this.weibo = weibo;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setRepost(String repost) {
		this.repost = repost;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}

	public void setLove(int love) {
		this.love = love;
	}

	public void setIs_gif(String is_gif) {
		this.is_gif = is_gif;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public void setIs_ad(boolean is_ad) {
		this.is_ad = is_ad;
	}

	public void setAd_url(String ad_url) {
		this.ad_url = ad_url;
	}

	public void setAd_type(String ad_type) {
		this.ad_type = ad_type;
	}
}
