/*
 * Share content that adds a link URL and link text, parcelled after the base fields; share hands
 * the object and listener to a background download thread.
 */
package com.netease.mpay.sharer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class UrlShareContent extends ShareContent {
    public String linkUrl;
    public String linkText;

    public UrlShareContent setLinkText(String linkText) {
        this.linkText = linkText;
        return this;
    }

    public UrlShareContent setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after the parent's fields, in the same order the Parcel constructor reads them
        // back.
        dest.writeString(this.linkUrl);
        dest.writeString(this.linkText);
    }

    public UrlShareContent() {
    }

    public UrlShareContent(Parcel in) {
        super(in);
        this.linkUrl = in.readString();
        this.linkText = in.readString();

    }

    /**
     * Sharing runs on a separate thread; context is not used here, and the listener reports success or
     * failure.
     */
    public void share(Context context, ShareListener listener) {
        new ImageDownloadThread(this, listener).start();
    }

    public static interface ShareListener {
        void onShared(boolean success);
    }

    /**
     * Hides the base CREATOR, so unparcelling this class goes through ShareContentCreator instead
     * of building a plain ShareContent.
     */
    public static final Parcelable.Creator CREATOR = new ShareContentCreator();
}
