/*
 * Integer codes 100 to 106 that identify share targets; several targets come as a friend and a
 * timeline variant.
 */
package com.netease.mpay.sharer;

public class ShareChannel {
    public static final int SHARE_TYPE_WEIBO = 100;
    public static final int SHARE_TYPE_WEIXIN_FRIEND = 101;
    public static final int SHARE_TYPE_WEIXIN_TIMELINE = 102;
    public static final int SHARE_TYPE_YIXIN_FRIEND = 103;
    public static final int SHARE_TYPE_YIXIN_TIMELINE = 104;
    public static final int SHARE_TYPE_QQ = 105;
    public static final int SHARE_TYPE_QZONE = 106;
}
