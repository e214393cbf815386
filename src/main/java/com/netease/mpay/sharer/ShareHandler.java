/*
 * Common base for platform handlers; share reports whether sharing started.
 */
package com.netease.mpay.sharer;

public abstract class ShareHandler {
    public abstract boolean share(ShareContent content, int shareType);
}
