/*
 * Runs the mobile top-up card payment page. `onPostCreate` reads the order, user, token, recharge
 * flag and game id from the launching Intent. The denomination dialog reports a choice through
 * `onSelected`. `submit` validates the form and opens a confirmation dialog, and its positive
 * button carries the captured values toward a `CardSubmitTask`. The task makes the network calls
 * off the UI thread; in recharge mode it overwrites the shared `orderId` before paying.
 * `onPostExecute` then either shows an error dialog or ends the page.
 */
package com.netease.mpay;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.netease.mpay.support.v7.app.ActionBarActivity;
import com.netease.mpay.widget.ConfirmDialog;
import com.netease.mpay.widget.R;

/**
 * 手机充值卡支付页面 ("mcard", 充值时 "recharge_mcard"): 选择面额、输入卡号和密码, 确认后提交;
 * 充值时先为所选面额创建充值订单, 支付成功后以结果 5 和订单号返回
 */
public class AccountDialog extends ActivityHandler implements DenominationDialog.DenominationListener {
    /**
     * Used only on a successful payment outside recharge mode, to end the page through
     * `finishWithRetry`.
     */
    ResultReturner resultReturner;
    private ConfirmDialog dialogHelper;
    private NeteaseApiClient api;
    private String userId;
    private String token;
    /**
     * Starts as Intent extra "0". In recharge mode `doInBackground` replaces it with the newly
     * created deposit order, and that replaced id is returned to the caller.
     */
    private String orderId;
    private boolean rechargeMode;
    /**
     * Stays null until a denomination is picked, and `submit` treats null as "no denomination". It
     * is kept as a decimal string, so a choice of 30 is stored as "30".
     */
    private String amount;
    private Button denominationButton;
    private EditText cardNumInput;
    private EditText cardPasswordInput;

    public AccountDialog(ActionBarActivity activity) {
        super(activity);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The layout has to be set before the `findViewById` lookups below, or they would find
        // nothing.
        activity.setContentView(R.layout.netease_mpay__channel_mcard);
        setActionBarTitle(activity.getString(R.string.netease_mpay__mcard_title));
        resultReturner = new ResultReturner(activity);
        dialogHelper = new ConfirmDialog(activity);

        Intent intent = activity.getIntent();
        // The config extra may be absent; orientation is applied only when one was passed.
        MpayConfig config = (MpayConfig) intent.getSerializableExtra("10");
        if (config != null) {
            OrientationUtil.setOrientation(activity, config.mScreenOrientation);
        }
        orderId = intent.getStringExtra("0");
        userId = intent.getStringExtra("1");
        token = intent.getStringExtra("3");
        // A missing flag defaults to false, which means paying an existing order rather than
        // creating a recharge order.
        rechargeMode = intent.getBooleanExtra("17", false);
        // Extra "5" carries the game id, as `MpayApi.startPay` puts it there.
        api = new NeteaseApiClient(activity, intent.getStringExtra("5"));

        denominationButton = (Button) activity.findViewById(R.id.netease_mpay__mcard_denomination);
        cardNumInput = (EditText) activity.findViewById(R.id.netease_mpay__mcard_card_num);
        cardPasswordInput = (EditText) activity.findViewById(R.id.netease_mpay__mcard_card_password);
        cardPasswordInput.setOnEditorActionListener(new EditorSubmitListener(this));
        denominationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This page is passed as the listener, so the player's choice comes back through
                // `onSelected`.
                new DenominationDialog(activity, activity.getString(R.string.netease_mpay__mcard_selector_title),
                        AccountDialog.this).show();
            }
        });
        activity.findViewById(R.id.netease_mpay__mcard_pay).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    public void onSelected(int amount) {
        this.amount = String.valueOf(amount);
        // The button shows the amount followed by the unit string; picking 50 shows "50" plus that
        // unit.
        denominationButton.setText(amount + activity.getString(R.string.netease_mpay__mcard_selector_option_unit));
    }

    /**
     * 检查面额、卡号和密码, 都已填写时请用户确认
     */
    void submit() {
        // Trimming makes input that is only whitespace count as empty.
        String cardNum = cardNumInput.getText().toString().trim();
        String cardPassword = cardPasswordInput.getText().toString().trim();
        // Only the first missing item is reported, checked in the order denomination, card number,
        // password. With a denomination chosen but both fields blank, only the card number error
        // appears; 0 means nothing is missing.
        int error = amount == null ? R.string.netease_mpay__mcard_err_empty_denomination
                : cardNum.length() == 0 ? R.string.netease_mpay__mcard_err_empty_number
                : cardPassword.length() == 0 ? R.string.netease_mpay__mcard_err_empty_password : 0;
        if (error != 0) {
            dialogHelper.show(activity.getString(error));
            return;
        }
        // The confirmation text is formatted with the chosen amount.
        Dialog dialog = dialogHelper.show(activity.getString(R.string.netease_mpay__mcard_confirm_message_other, amount),
                activity.getString(R.string.netease_mpay__mpay_confirm_pay), null,
                activity.getString(R.string.netease_mpay__pay_act_cancel), null, true);
        // The amount, card number and password are captured now, so edits made while the dialog is
        // open do not change what is submitted.
        dialog.findViewById(R.id.netease_mpay__alert_positive).setOnClickListener(
                new TaskLaunchClickListener(this, amount, cardNum, cardPassword, dialog));
        // Cancel only closes the dialog and leaves the form as it is.
        dialog.findViewById(R.id.netease_mpay__alert_negative).setOnClickListener(new DismissClickListener(this, dialog));
    }

    /**
     * Returns a `Result` whose data is the order id on success, or whose error holds the server
     * message.
     */
    class CardSubmitTask extends AsyncTask<Void, Void, ResultHolder.Result> {
        private final String selectAmount;
        private final String cardNum;
        private final String cardPassword;
        /**
         * Created in `onPreExecute` and dismissed in `onPostExecute`, so it covers exactly the
         * duration of the network calls.
         */
        private ConfirmDialog.ProgressDialogBuilder progress;

        CardSubmitTask(String selectAmount, String cardNum, String cardPassword) {
            this.selectAmount = selectAmount;
            this.cardNum = cardNum;
            this.cardPassword = cardPassword;
        }

        @Override
        protected void onPreExecute() {
            progress = ConfirmDialog.ProgressDialogBuilder.create(R.layout.netease_mpay__login_progress_dialog,
                    R.id.netease_mpay__login_text, activity.getString(R.string.netease_mpay__mcard_pay_in_progress), null, false);
            progress.showAllowStateLoss(activity.getSupportFragmentManager(), "progress_dialog");
        }

        @Override
        protected ResultHolder.Result doInBackground(Void... params) {
            try {
                // In recharge mode a new order for the chosen amount is created first. If that
                // call throws, the payment below is never attempted.
                if (rechargeMode) {
                    orderId = api.createDepositOrder(userId, token, selectAmount);
                }
                // Pays whichever order is current, which in recharge mode is the one just created.
                api.payByMobileCard(userId, token, orderId, selectAmount, cardNum, cardPassword, null);
                return new ResultHolder.Result().withData(orderId);
            } catch (NeteaseApiClient.ApiException e) {
                return new ResultHolder.Result().withError(e.getErrorMessage());
            }
        }

        @Override
        protected void onPostExecute(ResultHolder.Result result) {
            // The progress dialog is dismissed before the finishing check, so it is never left on
            // screen.
            progress.dismissAllowingStateLoss();
            // If the page is already closing, no dialog is shown and no result is set.
            if (activity.isFinishing()) {
                return;
            }
            if (!result.hasData) {
                // 返回支付页面修改卡号, 或放弃支付 (结果未知)
                Dialog dialog = dialogHelper.show(result.error, activity.getString(R.string.netease_mpay__return_to_pay), null,
                        activity.getString(R.string.netease_mpay__pay_act_abort), null, true);
                // "Return to pay" closes the dialog and keeps the form so the card details can be
                // corrected.
                dialog.findViewById(R.id.netease_mpay__alert_positive).setOnClickListener(new DismissClickListener(AccountDialog.this, dialog));
                // The other button, "abort", is handled by `DismissAndSelectListener`.
                dialog.findViewById(R.id.netease_mpay__alert_negative).setOnClickListener(new DismissAndSelectListener(AccountDialog.this, dialog));
            } else if (rechargeMode) {
                Intent data = new Intent();
                data.putExtra("0", orderId);
                // Recharge results are reported with result code 5, and the new order id is put
                // under extra key "0".
                activity.setResult(5, data);
                activity.finish();
            } else {
                // A normal payment hands finishing over to `resultReturner`.
                resultReturner.finishWithRetry();
            }
        }
    }
}
