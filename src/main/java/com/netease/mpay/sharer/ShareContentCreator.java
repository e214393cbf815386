/*
 * Parcelable creator that always rebuilds a UrlShareContent from a parcel and allocates
 * ShareContent arrays of the requested size.
 */
package com.netease.mpay.sharer;

import android.os.Parcel;
import android.os.Parcelable;

final class ShareContentCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel parcel) {
        return createContent(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return createContentArray(size);
    }

    public ShareContent createContent(Parcel parcel) {
        return new UrlShareContent(parcel);
    }

    public ShareContent[] createContentArray(int size) {
        return new ShareContent[size];
    }
}
