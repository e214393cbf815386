/*
 * Stand-in for the Alipay payment SDK's PayTask, with only what AlipayPayActivity calls. It is not that SDK and moves
 * no money: every payment answers unpaid (onPayFailed), unless a test's own call to setPaidAnswer gives the result
 * string of a paid answer, which goes to onPaySuccess.
 */
package com.alipay.android.app.pay;

import android.app.Activity;
import android.content.Context;

public class PayTask {

    public interface OnPayListener {
        void onPaySuccess(Context context, String code, String message, String result);

        void onPayFailed(Context context, String code, String message, String result);
    }

    private static String paidAnswer;

    private final Activity activity;
    private final OnPayListener listener;

    public PayTask(Activity activity, OnPayListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * For tests: the result string the next payments answer as paid, in the form
     * content&sign_type="RSA"&sign="base64 signature"; null answers unpaid again.
     */
    public static void setPaidAnswer(String result) {
        paidAnswer = result;
    }

    public void pay(String orderInfo) {
        if (paidAnswer == null) {
            listener.onPayFailed(activity, "unpaid", "unpaid", orderInfo);
        } else {
            listener.onPaySuccess(activity, "paid", "paid", paidAnswer);
        }
    }
}
