/*
 * Reads a login response's "status" field and accepts only "success" or "failure".
 * parseLoginResult also returns the uid from "extra_info" as a ParsedLoginResult, and any other
 * status throws JSONException.
 */
package com.netease.mpay;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResultParser {

    public ParsedLoginResult parseLoginResult(JSONObject jsonObject) throws JSONException {
        String status = jsonObject.getString("status");
        String uid = "";
        JSONObject extra = jsonObject.optJSONObject("extra_info");
        if (null != extra) {
            // The uid stays empty when extra_info is absent, but getString throws if extra_info
            // exists without a uid.
            uid = extra.getString("uid");
        }
        if (status.equals("success"))
            return new ParsedLoginResult("succ", uid);
        else if (status.equals("failure"))
            return new ParsedLoginResult("fail", uid);
        // Any other status, e.g. "pending", reaches here and throws with the whole JSON text.
        throw new JSONException(jsonObject.toString() + " parse error");
    }

    public boolean isLoginSuccess(JSONObject jsonObject) throws JSONException {
        String status = jsonObject.getString("status");
        if (status.equals("success"))
            return true;
        else if (status.equals("failure"))
            return false;
        throw new JSONException(jsonObject.toString() + " parse error");
    }

    /**
     * This is a non-static inner class, so creating one needs a LoginResultParser instance.
     */
    public class ParsedLoginResult {

        public String status;
        public String uid;

        public ParsedLoginResult(String status, String uid) {
            this.status = status;
            this.uid = uid;
        }
    }
}
