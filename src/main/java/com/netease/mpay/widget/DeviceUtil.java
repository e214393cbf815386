package com.netease.mpay.widget;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Identities of this device and app: the device id behind the registered MAC and the tracking
 * calls, the key of the local store, the IMEI and the screen resolution.
 */
public class DeviceUtil {
    /**
     * The device's Android id, or "" when it has none.
     */
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Never null, so callers can concatenate and send it without a check.
        return id == null ? "" : id;
    }

    /**
     * The 16-byte AES key of the local store, bound to this app and device.
     */
    public static byte[] getKey(Context context) {
        // MD5 gives 16 bytes, the AES-128 key length. Another package name or Android id gives
        // another key, and data stored under one cannot be read under the other.
        return CodecUtil.digest((context.getPackageName() + getAndroidId(context)).getBytes());
    }

    /**
     * The IMEI, or "" when there is no telephony service or no device id.
     */
    public static String getImei(Activity activity) {
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Never null.
        return manager != null && manager.getDeviceId() != null ? manager.getDeviceId() : "";
    }

    /**
     * The screen resolution as registerDevice sends it, short side first, e.g. "720x1280".
     */
    public static String getScreenResolution(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Short side first, so the value does not change with orientation: a 1280x720 landscape
        // screen also gives "720x1280".
        return Math.min(metrics.widthPixels, metrics.heightPixels) + "x" + Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
