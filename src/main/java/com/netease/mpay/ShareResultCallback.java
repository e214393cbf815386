/*
 * After a successful share, registers the content with ShareDispatcher and passes the returned int
 * handle, the share code and the current fullscreen state to the login activity's "share" screen.
 * That screen is started for result with request code 100 and a custom enter animation. A failed
 * share does nothing.
 */
package com.netease.mpay;

import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.sharer.ShareDispatcher;
import com.netease.mpay.sharer.UrlShareContent;
import com.netease.mpay.widget.ApiConfig;
import com.netease.mpay.widget.R;

class ShareResultCallback implements UrlShareContent.ShareListener {
    final ShareActivityHost owner;
    final UrlShareContent content;
    final String shareCode;

    ShareResultCallback(ShareActivityHost owner, UrlShareContent content, String code) {
        this.owner = owner;
        this.content = content;
        this.shareCode = code;
    }

    @Override
    public void onShared(boolean success) {
        if (success) {
            Bundle args = new Bundle();
            args.putInt("content", ShareDispatcher.putContent(content));
            args.putString("code", shareCode);
            args.putBoolean("fullscreen", ApiConfig.isFullscreen(owner.activity));
            Intent intent = MpayLoginActivity.getLaunchIntent(owner.activity, "share", args);
            owner.activity.startActivityForResult(intent, 100);
            owner.activity.overridePendingTransition(R.anim.netease_mpay__share_activity_enter, 0);
        }
    }
}
