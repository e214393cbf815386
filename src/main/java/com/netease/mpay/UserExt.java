package com.netease.mpay;

/**
 * A user from a background login, with room for extra data (none is sent yet).
 */
public class UserExt extends User {
    public String extra;

    /**
     * extra may be null; it is stored unchanged.
     */
    public UserExt(String devId, String uid, String token, int loginType, String bindUserId, String extra) {
        super(devId, uid, token, loginType, bindUserId);
        this.extra = extra;
    }
}
