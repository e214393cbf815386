/*
 * Entry point the game uses. The constructor starts the config and image loads, and each call
 * opens a page or runs a `LoginTask`. Game callbacks are wrapped in dispatchers that share one
 * `Handler`, and callbacks needed by pages are stored in a static map under an id passed through
 * Intent extras. Payment state (`paymentCallback` and `payOrder`) lives between `pay` and
 * `onActivityResult`. `onActivityResult` may restart the payment as "epay" before reporting it.
 * `notifyLogin` times the guest binding reminder using the stored guide state.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.netease.mpay.widget.ConfirmDialog;
import com.netease.mpay.widget.R;

import java.util.HashMap;

/**
 * SDK 入口: 游戏创建一个实例, 用它打开登录、绑定、用户中心、支付和退出页面, 或在后台登录
 *
 */
public class MpayApi {

    // 启动页面时回调按 id 登记在这里, 页面从 Intent 里取 id 找回回调
    public static final HashMap<Long, AuthenticationCallback> sAuthenticationCallbacks = new HashMap<Long, AuthenticationCallback>();
    /**
     * Incremented before use, so the first id handed out is 1 and 0 or -1 never match a registered
     * callback.
     */
    private static long sNextCallbackId = 0;

    // 支付页面的请求码, 游戏把它的 onActivityResult 转给 MpayApi.onActivityResult
    public static final int REQUEST_PAY = 0x6d70;

    final Activity activity;
    final String gameId;
    final MpayConfig config;
    /**
     * Created on the thread that builds this object and shared by every dispatcher this instance
     * creates.
     */
    final Handler handler;
    /**
     * The most recently wrapped callback, reused by `bindGuestUser` and `showExitDialog`; it is
     * null until one of the wrapping calls has run.
     */
    AuthenticationCallback callback;
    private PaymentCallback paymentCallback;
    // 正在支付的订单、用户和 token, 支付宝验证页改用网易支付时用同一订单打开网页收银台
    private String[] payOrder;

    public MpayApi(Activity activity, String gameId, MpayConfig config) {
        this.activity = activity;
        this.gameId = gameId;
        // A null config is replaced with the defaults, so pages always receive one.
        this.config = config == null ? new MpayConfig() : config;
        this.handler = new Handler();
        // Resources are loaded before any page or dialog uses `R`.
        R.loadResources(activity);
        // Config and image loads start at construction, so later pages can read cached settings
        // and exit ads.
        new ConfigLoader(activity, gameId).startLoad();
        new ImageLoadTask(activity, gameId).execute();
    }

    /**
     * `synchronized` keeps the increment and the put together, so two threads cannot receive the
     * same id.
     */
    static synchronized long registerCallback(AuthenticationCallback callback) {
        long id = ++sNextCallbackId;
        sAuthenticationCallbacks.put(id, callback);
        return id;
    }

    /**
     * 打开登录界面; requestCode 是启动登录界面的请求码
     */
    public static void startAuthenticationActivty(Activity activity, String gameId, MpayConfig config, AuthenticationCallback callback, Integer requestCode) {
        Bundle extras = new Bundle();
        // The login page reads the callback id from key "0". The binding page below uses "3"
        // instead, so each page has its own key layout.
        extras.putLong("0", registerCallback(callback));
        extras.putString("1", gameId);
        extras.putSerializable("2", config);
        activity.startActivityForResult(MpayLoginActivity.getLaunchIntent(activity, "login", extras), requestCode);
    }

    /**
     * 打开游客绑定 URS 帐号的界面, 结果由 callback 的 onGuestBindSuccess 报告
     */
    public static void startBindGuestActivty(Activity activity, String gameId, MpayConfig config, AuthenticationCallback callback, int requestCode) {
        Bundle extras = new Bundle();
        extras.putString("0", gameId);
        extras.putSerializable("1", config);
        // Passes the constant 2 under key "2" to the "bindUrs" page.
        extras.putInt("2", 2);
        extras.putLong("3", registerCallback(callback));
        activity.startActivityForResult(MpayLoginActivity.getLaunchIntent(activity, "bindUrs", extras), requestCode);
    }

    public void startAuthentication(AuthenticationCallback callback) {
        this.callback = new AuthenticationDispatcher(this, handler, callback);
        startAuthenticationActivty(activity, gameId, config, this.callback, 0);
    }

    public void bindGuestUser() {
        // Uses the callback from the last `startAuthentication`, `reLogin` or `openUserCenter`,
        // which is null if none has run.
        startBindGuestActivty(activity, gameId, config, callback, 0);
    }

    /**
     * 用保存的默认帐号重新登录, 不显示登录界面; 失败时提示并可重试
     */
    public void reLogin(AuthenticationCallback callback, Integer accountId) {
        // 重试时传回的是已经包装过的回调
        this.callback = callback instanceof AuthenticationDispatcher ? callback : new AuthenticationDispatcher(this, handler, callback);
        AccountStore store = new AccountStore(activity);
        AccountStore.AccountRecord account = store.getDefaultAccount();
        AccountStore.DevInfo devInfo = store.getDevInfo();
        // Without a saved account or device info, a silent login is impossible, so the interactive
        // login opens instead.
        if (account == null || devInfo == null) {
            startAuthenticationActivty(activity, gameId, config, this.callback, 0);
            return;
        }
        // Logs in again with the stored token and device key. `ReloginCallback` receives the store
        // and `accountId` to handle the outcome.
        new LoginTask(activity, gameId, devInfo.devId, devInfo.devKeyBytes, account.accountId, account.loginType,
                account.token, true, new ReloginCallback(this, account, devInfo, store, accountId)).execute();
    }

    public void authenticateInBackground(String username, String password, BackgroundAuthenticationCallback callback) {
        new LoginTask(activity, gameId, username, password, new BackgroundAuthDispatcher(this, handler, callback)).execute();
    }

    public void authenticateThirdParty(String uid, String displayName, String channelId, BackgroundAuthenticationCallback callback) {
        new LoginTask(activity, gameId, uid, displayName, channelId, new BackgroundAuthDispatcher(this, handler, callback)).execute();
    }

    public void openUserCenter(AuthenticationCallback callback) {
        this.callback = new AuthenticationDispatcher(this, handler, callback);
        AccountStore.AccountRecord account = new AccountStore(activity).getDefaultAccount();
        Bundle extras = new Bundle();
        extras.putLong("9", registerCallback(this.callback));
        extras.putString("0", gameId);
        extras.putSerializable("8", config);
        // True when the default account has login type 2, the guest type that `notifyLogin` checks
        // for.
        extras.putBoolean("1", account != null && account.loginType == 2);
        activity.startActivity(MpayLoginActionBarActivity.getLaunchIntent(activity, "5", extras));
    }

    /**
     * 支付订单: payMethod 为 "epay"、"mcard"、"alipay" 或 "unionpay"; amount 只有支付宝用到
     */
    public void pay(String orderId, String userId, String token, String payMethod, String amount, PaymentCallback callback) {
        paymentCallback = new PaymentDispatcher(this, handler, callback);
        startPay(orderId, userId, token, payMethod, amount);
    }

    private void startPay(String orderId, String userId, String token, String payMethod, String amount) {
        // Remembered so an Alipay verification result can reopen the same order as "epay".
        payOrder = new String[] {orderId, userId, token};
        Bundle extras = new Bundle();
        extras.putString("0", orderId);
        extras.putString("1", userId);
        extras.putString("3", token);
        extras.putString("4", payMethod);
        extras.putString("5", gameId);
        extras.putSerializable("10", config);
        // Any method other than "alipay" or "unionpay" opens the "pay" page; for example "mcard"
        // and "epay" both use category "pay".
        String category = "pay";
        if ("alipay".equals(payMethod)) {
            // Alipay limits, verify URL and discount come from the game config stored on the
            // device.
            AccountStore.GameConfig settings = new AccountStore(activity).getGameConfig();
            extras.putString("9", amount);
            extras.putInt("11", settings.alipayLimitTimes);
            extras.putInt("12", settings.alipayLimitAmount);
            extras.putString("13", settings.alipayVerifyUrl);
            extras.putDouble("18", settings.alipayDiscount);
            category = "alipay";
        } else if ("unionpay".equals(payMethod)) {
            category = "uppay";
        }
        activity.startActivityForResult(MpayActivity.getLaunchIntent(activity, category, extras), REQUEST_PAY);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, and results arriving while no payment is pending, are ignored.
        if (requestCode == REQUEST_PAY && paymentCallback != null) {
            if (resultCode == 7) {
                // 支付宝验证页: "1" 改用网易支付, "0" 玩家放弃了支付
                if (data != null && "1".equals(data.getStringExtra("0"))) {
                    // The payment restarts as "epay" on the same order, and `paymentCallback` is
                    // kept, so only the final result is reported.
                    startPay(payOrder[0], payOrder[1], payOrder[2], "epay", null);
                    return;
                }
                // A declined switch is reported with code 3.
                resultCode = 3;
            }
            // Code 1 from a guest account records `successPaid`, which `notifyLogin` uses to stop
            // reminders unless `remindIfPay` is set.
            if (resultCode == 1) {
                // 付过费的游客, 见 notifyLogin 的 remindIfPay
                AccountStore store = new AccountStore(activity);
                AccountStore.AccountRecord account = store.getDefaultAccount();
                if (account != null && account.loginType == 2) {
                    AccountStore.GuideState guide = store.getGuideState();
                    guide.successPaid = true;
                    store.saveGuideState(guide);
                }
            }
            paymentCallback.onFinish(resultCode);
            // Cleared after reporting, so each payment reaches the game exactly once.
            paymentCallback = null;
        }
    }

    /**
     * 打开退出游戏对话框, 显示缓存的退出广告; 玩家确认退出时 listener.onExit() 被调用一次
     */
    public void showExitDialog(ExitDialog.ExitListener listener) {
        // Static, so each call replaces any listener set by an earlier call.
        ExitDialog.exitListener = listener;
        Bundle extras = new Bundle();
        extras.putString("0", gameId);
        extras.putSerializable("1", config);
        // Without a wrapped callback no id is passed, and `ExitDialog` then finds no callback.
        if (callback != null) {
            extras.putLong("2", registerCallback(callback));
        }
        activity.startActivity(MpayLoginActivity.getLaunchIntent(activity, "exit", extras));
    }

    /**
     * 游客登录后提醒绑定帐号: 从游客第一次登录起 remindFrom 秒后提醒一次, 之后每隔 remindInterval 秒;
     * 付过费的游客只在 remindIfPay 时提醒
     */
    void notifyLogin() {
        AccountStore store = new AccountStore(activity);
        AccountStore.AccountRecord account = store.getDefaultAccount();
        AccountStore.GameConfig settings = store.getGameConfig();
        AccountStore.GuideState guide = store.getGuideState();
        // Only guests are reminded. A guest who has paid is skipped unless the config says to
        // remind anyway.
        if (account == null || account.loginType != 2 || (guide.successPaid && !settings.remindIfPay)) {
            return;
        }
        long now = System.currentTimeMillis();
        // On a guest's first login `lastGuideTime` is 0, so the time is only recorded and no
        // dialog is shown.
        if (guide.lastGuideTime != 0) {
            // The wait is `remindFrom` before the first reminder and `remindInterval` after it.
            // For example, with `remindFrom` = 600: a login 300 s after the first one returns
            // here, while a login at 700 s shows the dialog. An early return does not move
            // `lastGuideTime`.
            if (now - guide.lastGuideTime < (guide.firstGuideShown ? settings.remindInterval : settings.remindFrom) * 1000L) {
                return;
            }
            new ConfirmDialog(activity).show(activity.getString(R.string.netease_mpay__bind_guide_message),
                    activity.getString(R.string.netease_mpay__bind_guide_ok), new GuestBindDialogListener(this),
                    activity.getString(R.string.netease_mpay__bind_guide_cancel), null, true);
            guide.firstGuideShown = true;
        }
        // Updated both on the first login and after each reminder, so intervals count from the
        // last reminder shown.
        guide.lastGuideTime = now;
        store.saveGuideState(guide);
    }

    void notifyLogout() {
    }
}
