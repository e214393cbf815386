/*
 * Base class for one page hosted by an activity. Every callback has a default that does nothing,
 * declines, or finishes the activity, so each page overrides only what it needs. The host calls
 * these methods from its own lifecycle, menu, result and back-key callbacks.
 */
package com.netease.mpay;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * 一个页面: 宿主 Activity 把生命周期、菜单、结果、配置变化和返回键转给它处理
 *
 */
public class ActivityHandler {

    /**
     * The hosting activity, fixed for the page's whole life and used for all view and Intent
     * access.
     */
    public final FragmentActivity activity;

    public ActivityHandler(FragmentActivity activity) {
        this.activity = activity;
    }

    // 在宿主的 super.onCreate 之前调用, 页面在这里设置主题
    public void onCreate(Bundle savedInstanceState) {
    }

    // 在宿主的 super.onCreate 之后调用
    public void onCreateContent(Bundle savedInstanceState) {
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPostResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Returning false means the host shows no options menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * False lets the host fall back to its default item handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    // 返回 false 时宿主按默认方式关闭
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * The default simply finishes the host activity.
     */
    public void onFinish() {
        activity.finish();
    }

    public boolean isActivityFinishing() {
        return activity.isFinishing();
    }

    /**
     * Does nothing when the host has no action bar. Otherwise it sets the title and also turns on
     * the up arrow.
     */
    public void setActionBarTitle(String title) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
