/*
 * Stand-in for UnionPay's UPPayAssistEx (the entry to its payment plug-in), with only what UnionPayWebPage calls. It
 * starts the given plug-in activity (com.unionpay.uppay.PayActivity, the stand-in's) for a result that carries
 * the extra "pay_result".
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {

    /**
     * @param tn the order's serial from the service
     * @param mode "00" production, "01" test
     */
    public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId, String sysProvider,
            String tn, String mode) {
        Intent intent = new Intent(activity, payActivity);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, 10);
    }
}
