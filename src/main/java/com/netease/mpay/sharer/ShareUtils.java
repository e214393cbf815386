/*
 * Helpers for the platform handlers: checking whether a package is installed, sending content to
 * an app through a plain-text send intent, and shrinking bitmaps into square JPEG thumbnails under
 * a byte limit.
 */
package com.netease.mpay.sharer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;

import com.netease.mpay.MpayLoginActionBarActivity;

import java.io.ByteArrayOutputStream;

public class ShareUtils {
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(
                    packageName,
                    PackageManager.GET_META_DATA);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 用 Intent 把内容交给已安装的应用; 应用没有安装时, 分享的网页链接在分享网页里打开
     * (UrlShareContent 的 linkUrl 是图片地址, 不是要分享的链接)
     */
    static boolean shareToApp(Activity activity, String packageName, ShareContent content) {
        // true means a launch was requested, not that sharing finished; without a webUrl nothing
        // starts.
        if (!isPackageInstalled(activity, packageName)) {
            if (content.webUrl == null) {
                return false;
            }
            Bundle extras = new Bundle();
            extras.putString("url", content.webUrl);
            activity.startActivity(MpayLoginActionBarActivity.getLaunchIntent(activity, "6", extras));
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.title);
        // Web content sends desc, a space and webUrl as one text, and every other type sends text;
        // title goes in the subject either way.
        intent.putExtra(Intent.EXTRA_TEXT, content.contentType == ShareContent.ContentType.WEB
                ? content.desc + " " + content.webUrl : content.text);
        activity.startActivity(intent);
        return true;
    }

    public static Bitmap centerCropScale(Bitmap bitmap, int targetSize) {
        if (bitmap == null) {
            return null;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Example: 400 by 300 with targetSize 150 gives side 300, scale 0.5 and offsets 50 and 0,
        // so the middle 300 by 300 square becomes 150 by 150.
        int side = Math.min(w, h);

        float scale = (float) targetSize / side;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        int offsetX = Math.max(0, (w - side) / 2);
        int offsetY = Math.max(0, (h - side) / 2);

        return Bitmap.createBitmap(bitmap, offsetX, offsetY, side, side, matrix, true);
    }

    public static byte[] compressToLimit(Bitmap origin, final int limit) {
        final int[] qualities = new int[] { 85, 70, 60, 50, 40, 30, 20, 10 };

        // Tries falling JPEG qualities and returns the first result strictly under limit, so
        // quality drops only as far as needed; if even quality 10 is too large the result is null.
        for (int i = 0; i < qualities.length; i++) {
            byte[] data = compressJpeg(origin, qualities[i]);
            if (data.length < limit) {
                return data;
            }
        }
        return null;
    }

    private static byte[] compressJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        return output.toByteArray();
    }
}
