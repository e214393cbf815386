/*
 * Runs in one of two modes, chosen by whether the intent has the "recharge" category. In manage
 * mode a channel click opens the pay page with the default account. Otherwise a picked amount
 * starts DepositOrderTask, which creates an order in the background and then opens the "epay"
 * page. When that page returns, the order id goes back with result 5. orderId is shared state, set
 * by the task before the epay result arrives.
 */
package com.netease.mpay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.netease.mpay.support.v7.app.ActionBarActivity;
import com.netease.mpay.widget.ConfirmDialog;
import com.netease.mpay.widget.R;

/**
 * 充值页面. "recharge" (用户中心打开, "0" 游戏 id, "1" 配置): 选择充值方式, 为保存的帐号以充值模式打开支付页面;
 * "recharge_currency_select" (支付页面在充值模式下打开, 带支付参数): 选择金额, 创建充值订单, 用网易支付 (预付) 支付,
 * 之后以结果 5 和订单号返回, 由支付页面显示订单结果
 */
public class RechargePage extends ActivityHandler implements View.OnClickListener, DenominationDialog.DenominationListener {
    /**
     * The launching intent; onClick and the task read its extras again later.
     */
    private Intent intent;
    /**
     * True in channel-selector mode; it picks the layout, the config extra key and whether a
     * returned result finishes the page.
     */
    private boolean manage;
    /**
     * Null until a deposit order has been created.
     */
    private String orderId;
    private ConfirmDialog dialogHelper;
    ResultReturner resultReturner;

    public RechargePage(ActionBarActivity activity) {
        super(activity);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        intent = activity.getIntent();
        manage = intent.hasCategory("recharge");
        // The config key differs by mode, "1" in manage mode and "10" otherwise; a missing config
        // leaves the orientation unchanged.
        MpayConfig config = (MpayConfig) intent.getSerializableExtra(manage ? "1" : "10");
        if (config != null) {
            OrientationUtil.setOrientation(activity, config.mScreenOrientation);
        }
        dialogHelper = new ConfirmDialog(activity);
        resultReturner = new ResultReturner(activity);
        setActionBarTitle(activity.getString(R.string.netease_mpay__recharge_title));
        if (manage) {
            activity.setContentView(R.layout.netease_mpay__recharge_channel_selector);
            activity.findViewById(R.id.netease_mpay__recharge_by_epay).setOnClickListener(this);
            activity.findViewById(R.id.netease_mpay__recharge_by_mcard).setOnClickListener(this);
        } else {
            activity.setContentView(R.layout.netease_mpay__recharge_currency_selector);
            activity.findViewById(R.id.netease_mpay__recharge_currency).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.netease_mpay__recharge_currency) {
            new DenominationDialog(activity, activity.getString(R.string.netease_mpay__select_currency), this).show();
            return;
        }
        // Any click other than the currency view is a channel button. The pay page gets this
        // page's game id "0" under "5" and config "1" under "10".
        AccountStore.AccountRecord account = new AccountStore(activity).getDefaultAccount();
        Bundle extras = new Bundle();
        extras.putString("1", account.channel);
        extras.putString("3", account.token);
        // Any id other than the mcard button selects "epay".
        extras.putString("4", view.getId() == R.id.netease_mpay__recharge_by_mcard ? "mcard" : "epay");
        extras.putString("5", intent.getStringExtra("0"));
        extras.putSerializable("10", intent.getSerializableExtra("1"));
        extras.putBoolean("17", true);
        // Request code 0; in manage mode onActivityResult only passes the result to super.
        activity.startActivityForResult(MpayActivity.getLaunchIntent(activity, "pay", extras), 0);
    }

    @Override
    public void onSelected(int amount) {
        // The amount goes out as a decimal string, e.g. 30 becomes "30".
        new DepositOrderTask(String.valueOf(amount)).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 网易支付结束后, 由支付页面向服务器取订单结果并显示
        if (!manage) {
            Intent result = new Intent();
            result.putExtra("0", orderId);
            activity.setResult(5, result);
            activity.finish();
        }
    }

    class DepositOrderTask extends AsyncTask<Void, Void, ResultHolder.Result> {
        private final String price;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
         */
        private boolean tokenExpired;
        private ConfirmDialog.ProgressDialogBuilder progress;

        DepositOrderTask(String price) {
            this.price = price;
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable dialog, added while allowing state loss so showing it after the
            // state is saved does not throw.
            progress = ConfirmDialog.ProgressDialogBuilder.create(R.layout.netease_mpay__login_progress_dialog,
                    R.id.netease_mpay__login_text, activity.getString(R.string.netease_mpay__prepay_create_order_in_progress), null, false);
            progress.showAllowStateLoss(activity.getSupportFragmentManager(), "progress_dialog");
        }

        @Override
        protected ResultHolder.Result doInBackground(Void... params) {
            try {
                // The "5" extra configures the client, and "1", "3" and the price make the order;
                // the returned data is the order id string.
                return new ResultHolder.Result().withData(new NeteaseApiClient(activity, intent.getStringExtra("5"))
                        .createDepositOrder(intent.getStringExtra("1"), intent.getStringExtra("3"), price));
            } catch (NeteaseApiClient.ApiException e) {
                // Only an error that isCode4 reports counts as an expired token.
                tokenExpired = e.isCode4();
                return new ResultHolder.Result().withError(e.getErrorMessage());
            }
        }

        @Override
        protected void onPostExecute(ResultHolder.Result result) {
            progress.dismissAllowingStateLoss();
            // The progress dialog is removed first, so it goes away even when the page is
            // finishing.
            if (activity.isFinishing()) {
                return;
            }
            if (!result.hasData) {
                dialogHelper.show(result.error, activity.getString(R.string.netease_mpay__mpay_confirm_sure),
                        tokenExpired ? new TokenExpiredClickListener(resultReturner) : null);
                return;
            }
            orderId = (String) result.data;
            // Passes on the incoming pay extras with the order id added under "0".
            Bundle extras = intent.getExtras();
            extras.putString("0", orderId);
            // Request code 1; its result finishes this page in onActivityResult.
            activity.startActivityForResult(MpayActivity.getLaunchIntent(activity, "epay", extras), 1);
        }
    }
}
