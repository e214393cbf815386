/*
 * Collects tracking events in memory and writes them to the log when flushed. Each track method
 * hands its arguments to keep, which formats them as one line "kind [field, ...]" and appends it
 * to a shared list. flush writes each kept line under the tag "PayTracker" and then empties the
 * list. keep and flush lock the same object, so an event added during a flush waits until the
 * flush has finished.
 */
package com.netease.mpay.widget;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the analytics service the SDK reports to, which is not rebuilt: it keeps the events
 * the code gives it and hands them to the log on flush.
 */
public class PayTracker {
    /**
     * Created by the first getInstance call and shared by every caller after it.
     */
    private static PayTracker instance;
    /**
     * Guarded by the instance lock, through keep and flush.
     */
    private final ArrayList<String> events = new ArrayList<String>();

    /**
     * Synchronized on the class, so two first calls cannot create two instances.
     */
    public static synchronized PayTracker getInstance(Context context, String appSecret) {
        if (instance == null) {
            instance = new PayTracker();
        }
        return instance;
    }

    /**
     * Joins the page's extra with the state it reports.
     */
    public static String mergeExtra(String extra, String state) {
        // Example: extra "a" and state "paid" give "a,paid"; a null extra gives "null,paid"
        // through string concatenation.
        return extra + "," + state;
    }

    public void trackEvent(Activity activity, String appId, String channel, String type, String action, String extra) {
        keep("event", appId, channel, type, action, extra);
    }

    public void trackEvent(Activity activity, String appId, String uid, String name, int loginType, String page,
                           String event, boolean flag) {
        keep("event", appId, uid, name, loginType, page, event, flag);
    }

    public void trackPage(Activity activity, String appId, String uid, String name, int loginType, String page) {
        keep("page", appId, uid, name, loginType, page);
    }

    public void trackPayAction(Activity activity, String appId, String channel, String orderExtra, int loginType,
                               String state, String group, String extra, boolean success) {
        keep("pay_action", appId, channel, orderExtra, loginType, state, group, extra, success);
    }

    public void trackPayResult(Activity activity, String appId, String channel, String orderExtra, int loginType,
                               String state, String extra) {
        keep("pay_result", appId, channel, orderExtra, loginType, state, extra);
    }

    public synchronized void flush(Activity activity) {
        for (String event : events) {
            Log.i("PayTracker", event);
        }
        // Cleared after logging, so each kept event is logged only once.
        events.clear();
    }

    private synchronized void keep(String kind, Object... fields) {
        // Arrays.toString boxes primitives and prints null as "null". For example, keep("page",
        // "g1", 3) stores "page [g1, 3]".
        events.add(kind + " " + Arrays.toString(fields));
    }
}
