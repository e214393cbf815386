/*
 * Data holder for a logged-in user. The constructor sets each field from its parameter of the same
 * name, and every field stays public and mutable.
 */
package com.netease.mpay;

/**
 * The logged-in user handed to the game.
 */
public class User {
    public String devId;
    public String uid;
    public String token;
    public int loginType;
    public String bindUserId;

    public User(String devId, String uid, String token, int loginType, String bindUserId) {
        this.devId = devId;
        this.uid = uid;
        this.token = token;
        this.loginType = loginType;
        this.bindUserId = bindUserId;
    }
}
