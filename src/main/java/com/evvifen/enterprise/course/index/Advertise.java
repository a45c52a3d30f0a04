/*
 * Holds one home-page advertisement: an id, a title, an image given either as a drawable resource
 * or as an image URL, and an optional nested AdvertiseURL with target fields such as a type code,
 * category ids and name, course and package ids, and a link. The constructor used decides the
 * image source, and the other source keeps its default. Lists of these objects reach the index
 * view through IndexContract's showAds.
 */
package com.evvifen.enterprise.course.index;

import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;

import java.io.Serializable;

/**
 * 首页广告实体
 */
@Keep
public class Advertise implements Serializable {

	/**
	 * Fixed at 1 so serialized instances stay readable while the field set stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String adId;
	private String title;
	private String imgUrl;
	/**
	 * Neither constructor sets this, so it stays null until setUrl is called.
	 */
	private AdvertiseURL url;
	/**
	 * Left at 0 when the image-URL constructor is used, so 0 means no drawable was given.
	 */
	private int mDrawableRes;

	/**
	 * 构造方法
	 *
	 * @param adId 广告id
	 * @param title 描述
	 * @param drawableResId 图片的drawableResId
	 */
	public Advertise(String adId, String title, @DrawableRes int drawableResId) {
		this.adId = adId;
		this.title = title;
		this.mDrawableRes = drawableResId;
	}

	/**
	 * 构造方法
	 *
	 * @param adId 广告id
	 * @param title 描述
	 * @param imgUrl 图片的url
	 */
	public Advertise(String adId, String title, String imgUrl) {
		this.adId = adId;
		this.title = title;
		this.imgUrl = imgUrl;
	}

	public int getDrawableRes() {
		return mDrawableRes;
	}

	public String getId() {
		return adId;
	}

	public void setId(String adId) {
		this.adId = adId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 获取图片的url
	 */
	public String getImageUrl() {
		// Returns the same field as getImg_url; both give null for an ad built with the drawable
		// constructor.
		return imgUrl;
	}

	public String getImg_url() {
		return imgUrl;
	}

	public void setImg_url(String img_url) {
		this.imgUrl = img_url;
	}

	public AdvertiseURL getUrl() {
		return url;
	}

	public void setUrl(AdvertiseURL url) {
		this.url = url;
	}

	/**
	 * A non-static inner class, so each instance must be created through an enclosing Advertise,
	 * as in ad.new AdvertiseURL().
	 */
	@Keep
	public class AdvertiseURL implements Serializable {

		private int		hrefType;
		private String	firCateName;
		/*
		 * 跳转一级分类id
		 */
		private String	firCateId;
		/*
		 * 跳转二级分类id
		 */
		private String	secCateId;

		private String	courseId;

		private String	link;

		private String	origType;
		private String	packId;

		/**
		 * Accessor names differ from the fields: Href_type maps to hrefType, Class_one to
		 * firCateId, Class_two to secCateId and Class_one_title to firCateName.
		 */
		public int getHref_type() {
			return hrefType;
		}

		public void setHref_type(int href_type) {
			this.hrefType = href_type;
		}

		public String getClass_one() {
			return firCateId;
		}

		public void setClass_one(String class_one) {
			this.firCateId = class_one;
		}

		public String getClass_two() {
			return secCateId;
		}

		public void setClass_two(String class_two) {
			this.secCateId = class_two;
		}

		public String getCourseId() {
			return courseId;
		}

		public void setCourseId(String courseId) {
			this.courseId = courseId;
		}

		public String getLink() {
			return link;
		}

		public void setLink(String link) {
			this.link = link;
		}

		public String getClass_one_title() {
			return firCateName;
		}

		public void setClass_one_title(String class_one_title) {
			this.firCateName = class_one_title;
		}

		public String getOrigType() {
			return origType;
		}

		public void setOrigType(String origType) {
			this.origType = origType;
		}

		public String getPackId() {
			return packId;
		}

		public void setPackId(String packId) {
			this.packId = packId;
		}

		@Override
		public String toString() {
			// Prints only six fields; origType and packId are not included.
			return "AdvertiseURL [hrefType=" + hrefType + ", firCateName=" + firCateName
					+ ", firCateId=" + firCateId + ", secCateId=" + secCateId + ", courseId="
					+ courseId + ", link=" + link + "]";
		}

	}
}
