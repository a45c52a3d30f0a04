/*
 * Holds the signed-in user's identity and contact fields plus two flags, and can be passed between
 * screens as a Parcelable; ThirdPartyBindActivity, for example, returns one in a result intent.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order: the six
 * strings first, then the two booleans as bytes. Only the avatar and mobile can be changed after
 * the object is built.
 */
package com.evvifen.enterprise.personal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-in user, read by Gson from the login result (top-level keys with the field names).
 */
public class UserInfoBean implements Parcelable {
    private String userId;
    private String userName;
    private String avater;
    private String email;
    private String mobile;
    private String companyName;
    private boolean isVip;
    private boolean mobileDownloadEnabled;

    public UserInfoBean() {
    }

    /**
     * Reads in exactly writeToParcel's order. A new field must be added at the same position in
     * both, or every later value shifts into the wrong field.
     */
    protected UserInfoBean(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        avater = in.readString();
        email = in.readString();
        mobile = in.readString();
        companyName = in.readString();
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        isVip = in.readByte() != 0;
        mobileDownloadEnabled = in.readByte() != 0;
    }

    /**
     * Android finds CREATOR by name to rebuild instances from a Parcel, so it must stay a public
     * static field with this name.
     */
    public static final Creator<UserInfoBean> CREATOR = new Creator<UserInfoBean>() {
        @Override
        public UserInfoBean createFromParcel(Parcel in) {
            return new UserInfoBean(in);
        }

        @Override
        public UserInfoBean[] newArray(int size) {
            return new UserInfoBean[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(avater);
        dest.writeString(email);
        dest.writeString(mobile);
        dest.writeString(companyName);
        dest.writeByte((byte) (isVip ? 1 : 0));
        dest.writeByte((byte) (mobileDownloadEnabled ? 1 : 0));
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAvater() {
        return avater;
    }

    public void setAvater(String avater) {
        this.avater = avater;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCompanyName() {
        return companyName;
    }

    public boolean isVip() {
        return isVip;
    }

    public boolean isMobileDownloadEnabled() {
        return mobileDownloadEnabled;
    }
}
