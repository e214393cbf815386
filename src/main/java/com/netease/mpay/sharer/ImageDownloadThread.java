/*
 * Background thread that downloads two bitmaps for a UrlShareContent, storing the one at linkUrl
 * as its image and the one at linkText as its thumbnail. A malformed URL or any I/O error stops
 * the work and reports false, and the image may already be set when the thumbnail fails.
 */
package com.netease.mpay.sharer;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

class ImageDownloadThread extends Thread {
    final UrlShareContent content;
    final UrlShareContent.ShareListener callback;

    ImageDownloadThread(UrlShareContent content, UrlShareContent.ShareListener callback) {
        this.content = content;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean success = false;
        try {
            InputStream image = new URL(content.linkUrl).openStream();
            try {
                content.setImage(BitmapFactory.decodeStream(image));
            } finally {
                image.close();
            }
            InputStream thumb = new URL(content.linkText).openStream();
            try {
                content.setThumb(BitmapFactory.decodeStream(thumb));
            } finally {
                thumb.close();
            }
            success = true;
        } catch (MalformedURLException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        }
        // Called on this worker thread, not the UI thread, and reached on both the success and the
        // failure path.
        callback.onShared(success);
    }
}
