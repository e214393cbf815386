/*
 * Routes a ShareContent to the handler for a numeric share type, and keeps a static table through
 * which content is passed by integer id. A caller parks content with putContent and passes the
 * returned id in an intent. The receiving screen pulls it back once with takeContent. share builds
 * a Weibo, Weixin, Yixin or QQ handler from the type, and any exception while building or running
 * it becomes false.
 */
package com.netease.mpay.sharer;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

public class ShareDispatcher {

    /**
     * 微信好友分享
     */
    public static final int TYPE_WEIXIN_FRIEND = 101;
    /**
     * 微信朋友圈分享
     */
    public static final int TYPE_WEIXIN_TIMELINE = 102;
    /**
     * 易信好友分享
     */
    public static final int TYPE_YIXIN_FRIEND = 103;
    /**
     * 易信朋友圈分享
     */
    public static final int TYPE_YIXIN_TIMELINE = 104;
    /**
     * QQ好友分享
     */
    public static final int TYPE_QQ_FRIEND = 105;
    /**
     * QQ空间分享
     */
    public static final int TYPE_QZONE = 106;
    /**
     * 新浪微博分享
     */
    public static final int TYPE_SINA_WEIBO = 100;
    /**
     * 复制兑换码
     */
    public static final int TYPE_COPY_CODE = 200;

    static final int RETURN_SUCCESS = 200;

    /**
     * Static, so parked content lives as long as the process and is shared by every dispatcher;
     * entries leave only through takeContent.
     */
    private static SparseArray pendingContents = new SparseArray();

    public static int putContent(ShareContent content) {
        if (content == null) {
            return -1;
        }
        // The id is the content's hashCode, so putting the same object twice gives the same id and
        // overwrites its slot; null content gets -1, which ShareActivity rejects.
        int id = content.hashCode();
        pendingContents.put(id, content);

        return id;
    }

    public static ShareContent takeContent(int id) {
        // Returns null for an unknown id; the entry is removed either way, so a second call with
        // the same id also returns null.
        ShareContent content = (ShareContent) pendingContents.get(id);
        pendingContents.remove(id);
        return content;
    }

    /**
     * 微信、易信、QQ、微博是否有一个可用
     * 
     * @param context Context
     * @return  是否有至少一个分享类型可用
     */
    public static boolean isAnyShareAppInstalled(Context context) {
        // Yixin is checked first, and the remaining checks are skipped as soon as one passes.
        return YixinHandler.isYixinAvailable(context) || WeixinHandler.isWeixinAvailable(context)
                || WeiboHandler.isWeiboAvailable(context) || QQHandler.isQQAvailable(context);
    }

    Activity activity;
    SparseArray handlers;

    /**
     * 构造函数
     * 
     * @param activity 分享发起方的Activity
     */
    public ShareDispatcher(Activity activity) {
        this.activity = activity;
    }

    /**
     * Share specified content via corresponding shareType.
     *  可用的分享类型：
     * <li>{@link #TYPE_SINA_WEIBO}</li>,
     * <li>{@link #TYPE_WEIXIN_FRIEND}</li>,
     * <li>{@link #TYPE_WEIXIN_TIMELINE}</li>,
     * <li>{@link #TYPE_YIXIN_FRIEND}</li>,
     * <li>{@link #TYPE_YIXIN_TIMELINE}</li>,
     * <li>{@link #TYPE_QQ_FRIEND}</li>,
     * <li>{@link #TYPE_QZONE}</li>,
     * 
     * 
     * @param content 内容
     * @param shareType 分享的类型
     * @return 是否成功发起分享
     */
    public boolean share(ShareContent content, int shareType) {
        if (content == null) {
            return false;
        }

        if (handlers == null) {
            handlers = new SparseArray();
        }

        // A type with no case in the switch, TYPE_COPY_CODE among them, returns false before any
        // handler is built.
        ShareHandler handler = (ShareHandler) handlers.get(shareType);
        try {
            if (handler == null) {
                // Each platform's friend and timeline types share one handler class; only
                // WeixinHandler reads shareType to pick the target.
                switch (shareType) {
                case ShareDispatcher.TYPE_SINA_WEIBO:
                    handler = new WeiboHandler(activity);
                    break;
                case ShareDispatcher.TYPE_WEIXIN_FRIEND:
                case ShareDispatcher.TYPE_WEIXIN_TIMELINE:
                    handler = new WeixinHandler(activity);
                    break;
                case ShareDispatcher.TYPE_YIXIN_FRIEND:
                case ShareDispatcher.TYPE_YIXIN_TIMELINE:
                    handler = new YixinHandler(activity);
                    break;
                case ShareDispatcher.TYPE_QQ_FRIEND:
                case ShareDispatcher.TYPE_QZONE:
                    handler = new QQHandler(activity);
                    break;
                default:
                    return false;
                }
            }
            // Exceptions from the handler, such as the RuntimeException the Weixin message builder
            // throws for a null title or description, are caught below and reported as false.
            return handler.share(content, shareType);
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

}
