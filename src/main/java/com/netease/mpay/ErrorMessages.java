package com.netease.mpay;

import android.content.res.Resources;

import com.netease.mpay.widget.R;

import java.util.HashMap;
import java.util.Map;

/**
 * URL patterns of the outside apps a pay page hands its links to, each with the message shown when
 * no installed app takes the link.
 */
class ErrorMessages {
    final Map<String, String> messages = new HashMap<String, String>();

    ErrorMessages(Resources resources) {
        // Keys are regular expressions, so ".*" matches any link with the uppay scheme.
        messages.put("uppay://.*", resources.getString(R.string.netease_mpay__uppay_err_plugin));
    }
}
