package com.netease.mpay;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.mpay.sharer.ShareContent;
import com.netease.mpay.sharer.UrlShareContent;

import java.util.HashMap;

/**
 * The WebViewClient of the web pages: it runs the pages' mpayjs:// commands and starts a share when
 * a page asks with mpayjs://share/url?title=&desc=&text=&url=&image=&thumb=&code= (image and thumb
 * are picture URLs; code, when given, is offered for copying).
 */
class ShareActivityHost extends WebViewClient {
    final FragmentActivity activity;
    final JsCommandHandler mode;

    /**
     * gameId is the game the page was opened for; the commands do not need it.
     */
    ShareActivityHost(FragmentActivity activity, String gameId) {
        this.activity = activity;
        this.mode = new JsCommandHandler(activity);
    }

    /**
     * True when the URL was a command and has been handled.
     */
    boolean handleUrl(WebView view, String url) {
        // Share commands are taken here; every other URL goes to the command handler.
        JsCommandHandler.JsCommand command = mode.parseCommand("mpayjs://", url);
        // A share command without parameters is not handled here and falls through to
        // mode.handleUrl.
        if (command != null && "share".equals(command.module) && command.params != null) {
            share(command.params);
            return true;
        }
        return mode.handleUrl(url);
    }

    private void share(HashMap params) {
        String webUrl = (String) params.get("url");
        UrlShareContent content = new UrlShareContent().setLinkUrl((String) params.get("image"))
                .setLinkText((String) params.get("thumb"));
        // Without a url the share is sent as an image; with one it is sent as a web page.
        content.setType(webUrl != null ? ShareContent.ContentType.WEB : ShareContent.ContentType.IMAGE)
                .setTitle((String) params.get("title")).setDesc((String) params.get("desc"))
                .setText((String) params.get("text")).setWebUrl(webUrl);
        // The code parameter goes to the result callback and is null when the page gives none.
        content.share(activity, new ShareResultCallback(this, content, (String) params.get("code")));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A handled command stops the load. Other URLs get the default answer, which lets the
        // WebView load them.
        return handleUrl(view, url) || super.shouldOverrideUrlLoading(view, url);
    }
}
