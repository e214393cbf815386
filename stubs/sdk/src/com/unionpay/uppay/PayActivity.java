/*
 * Stand-in for UnionPay's payment plug-in screen (registered in src/main/AndroidManifest.xml). It is not that
 * plug-in and moves no money: it answers the extra pay_result "fail" (unpaid), unless a test's own call to
 * setPaidAnswer(true) makes it "success".
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

    private static boolean paid;

    /** For tests: whether payments with a serial answer "success". */
    public static void setPaidAnswer(boolean paidAnswer) {
        paid = paidAnswer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("pay_result", paid && getIntent().getStringExtra("tn") != null ? "success" : "fail");
        setResult(RESULT_OK, result);
        finish();
    }
}
