/*
 * Parcelable share payload with chainable setters, where contentType decides which single field
 * makes it valid. Fields are written to and read from a Parcel in one fixed order, and subclasses
 * extend it by appending their own fields after the parent's.
 */
package com.netease.mpay.sharer;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ShareContent implements Parcelable{
    public int contentType = ContentType.PLAIN;
    public String title;
    public String desc;
    public String text;
    public String webUrl;
    public Bitmap image;
    public Bitmap thumb;
    /**
     * Not written to the Parcel, so a copy rebuilt from one has extra set to null.
     */
    public Object extra;

    /**
     * Only the field for the current type is checked: PLAIN needs text, IMAGE needs image and WEB
     * needs webUrl, while any other type is invalid. Only null is tested, so an empty string
     * passes.
     */
    public boolean isValid(){
        boolean valid = false;
        switch (contentType) {
        case ContentType.PLAIN:
            valid = (text != null);
            break;
        case ContentType.IMAGE:
            valid = (image != null);
            break;
        case ContentType.WEB:
            valid = webUrl != null;
            break;
        }
        return valid;
    }

    /**
     * Each setter returns this, so calls chain, as in new
     * ShareContent().setType(ContentType.WEB).setWebUrl(url).
     */
    public ShareContent setType(int contentType) {
        this.contentType = contentType;
        return this;
    }

    public ShareContent setTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareContent setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public ShareContent setText(String text) {
        this.text = text;
        return this;
    }

    public ShareContent setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    public ShareContent setImage(Bitmap image) {
        this.image = image;
        return this;
    }

    public ShareContent setThumb(Bitmap thumb) {
        this.thumb = thumb;
        return this;
    }

    public static final class ContentType {
        public static final int PLAIN = 0;
        public static final int IMAGE = 1;
        public static final int WEB = 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly, and subclasses read their own
        // fields after these.
        dest.writeInt(contentType);
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeString(text);
        dest.writeString(webUrl);
        dest.writeParcelable(image, flags);
        dest.writeParcelable(thumb, flags);
    }

    public ShareContent() {
        
    }

    public ShareContent(Parcel in) {
        this.contentType = in.readInt();
        this.title = in.readString();
        this.desc = in.readString();
        this.text = in.readString();
        this.webUrl = in.readString();
        // Bitmaps are read back with Bitmap's class loader to pair with writeParcelable.
        this.image = in.readParcelable(Bitmap.class.getClassLoader());
        this.thumb = in.readParcelable(Bitmap.class.getClassLoader());
    }
    
    /**
     * Builds base ShareContent objects only, so a subclass needs its own CREATOR to come back as
     * its own type.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ShareContent createFromParcel(Parcel in) {
            return new ShareContent(in);
        }

        public ShareContent[] newArray(int size) {
            return new ShareContent[size];
        }
    };
}
