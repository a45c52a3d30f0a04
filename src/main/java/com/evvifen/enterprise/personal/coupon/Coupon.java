/*
 * Carries one coupon's data as plain fields with getters and setters, and can be passed between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must keep the same
 * field order and types, because values are read back by position. CREATOR rebuilds instances
 * through that constructor, and @Keep stops the code shrinker from removing or renaming the class.
 */
package com.evvifen.enterprise.personal.coupon;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class Coupon implements Parcelable {

    private String couponId;
    private String expiryDate;
    /**
     * Prices are kept as strings exactly as set; nothing here parses them.
     */
    private String price;
    private String coupType;
    private String priceTo;
    private String form;
    private int status;
    private String useTime;
    private String lasts;
    private int type;
    private int typeId;
    private int typeOneId;

    /**
     * 优惠券领取的课程类型一级分类ID
     */
    public int getTypeOneId() {
        return typeOneId;
    }

    public void setTypeOneId(int typeOneId) {
        this.typeOneId = typeOneId;
    }

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCoupType() {
        return coupType;
    }

    public void setCoupType(String coupType) {
        this.coupType = coupType;
    }

    public String getPriceTo() {
        return priceTo;
    }

    public void setPriceTo(String priceTo) {
        this.priceTo = priceTo;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUseTime() {
        return useTime;
    }

    public void setUseTime(String useTime) {
        this.useTime = useTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getLasts() {
        return lasts;
    }

    public void setLasts(String lasts) {
        this.lasts = lasts;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is six strings, status as an int, two strings, then type, typeId and
        // typeOneId as ints; Parcel writes a null string and reads it back as null.
        dest.writeString(this.couponId);
        dest.writeString(this.expiryDate);
        dest.writeString(this.price);
        dest.writeString(this.coupType);
        dest.writeString(this.priceTo);
        dest.writeString(this.form);
        dest.writeInt(this.status);
        dest.writeString(this.useTime);
        dest.writeString(this.lasts);
        dest.writeInt(this.type);
        dest.writeInt(this.typeId);
        dest.writeInt(this.typeOneId);
    }

    /**
     * No-arg constructor for creating an empty coupon to fill through setters.
     */
    public Coupon() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Inserting a field in one
     * method but not at the same spot in the other shifts every later value; for example, an extra
     * string written before status would make status read string data.
     */
    protected Coupon(Parcel in) {
        this.couponId = in.readString();
        this.expiryDate = in.readString();
        this.price = in.readString();
        this.coupType = in.readString();
        this.priceTo = in.readString();
        this.form = in.readString();
        this.status = in.readInt();
        this.useTime = in.readString();
        this.lasts = in.readString();
        this.type = in.readInt();
        this.typeId = in.readInt();
        this.typeOneId = in.readInt();
    }

    /**
     * Parcelable requires this so the framework can rebuild Coupon objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel source) {
            return new Coupon(source);
        }

        @Override
        public Coupon[] newArray(int size) {
            // Returns an array of nulls of the requested size for the framework to fill.
            return new Coupon[size];
        }
    };

    @Override
    public String toString() {
        // Lists every field by name, with string values in single quotes.
        return "Coupon{" +
                "couponId='" + couponId + '\'' +
                ", expiryDate='" + expiryDate + '\'' +
                ", price='" + price + '\'' +
                ", coupType='" + coupType + '\'' +
                ", priceTo='" + priceTo + '\'' +
                ", form='" + form + '\'' +
                ", status=" + status +
                ", useTime='" + useTime + '\'' +
                ", lasts='" + lasts + '\'' +
                ", type=" + type +
                ", typeId=" + typeId +
                ", typeOneId=" + typeOneId +
                '}';
    }
}
