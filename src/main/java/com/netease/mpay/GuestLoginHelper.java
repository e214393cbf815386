/*
 * Runs guest login. startGuestLogin shows a dialog whose guest button executes GuestLoginTask and
 * whose other button opens the regular authentication screen. In the background, the task makes
 * sure the device is registered. It then either reuses the newest stored type-2 account after a
 * binding check, or logs in as a guest, reusing a stored guest udid when one exists. AccountStore
 * and AccountHistory are the shared persistent state: the task writes device info, app info and
 * history during login, then saves the new account record and reports to GuestLoginCallback.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.netease.mpay.NeteaseApiClient.ApiException;
import com.netease.mpay.ResultHolder.Result;
import com.netease.mpay.widget.DeviceUtil;
import com.netease.mpay.widget.CodecUtil;
import com.netease.mpay.widget.ConfirmDialog;
import com.netease.mpay.widget.ProgressDialog;
import com.netease.mpay.widget.R;

import java.util.ArrayList;

public class GuestLoginHelper {
    Activity activity;
    GuestLoginTask loginTask;
    String account;
    MpayConfig config;
    AuthenticationCallback callback;
    /**
     * When true, the task shows a progress dialog and the other-login button does nothing.
     */
    boolean showProgress;
    Integer loginType;

    private Resources resources;
    private ConfirmDialog confirmDialog;

    public static interface GuestLoginCallback {
        void onLoginSuccess(NeteaseApiClient.GuestUser guestUser);

        void onLoginFailure(String message);
    }

    /**
     * The guest button runs loginTask through RetryGuestLoginListener; the other button goes to
     * OtherLoginClickListener.
     */
    private void showGuestDialog(String message) {
        this.confirmDialog.show(message, this.resources.getString(R.string.netease_mpay__login_guest_fast_login), new RetryGuestLoginListener(this), this.resources.getString(R.string.netease_mpay__login_other_login), new OtherLoginClickListener(this), true);
    }

    public GuestLoginHelper(Activity context, String gameId, MpayConfig conf, AuthenticationCallback authCallback, GuestLoginCallback guestLoginCallback, boolean progress, Integer type) {
        this.activity = context;
        this.account = gameId;
        this.config = conf;
        this.callback = authCallback;
        this.showProgress = progress;
        this.loginType = type;
        this.resources = this.activity.getResources();
        this.confirmDialog = new ConfirmDialog(this.activity);
        // Built once per helper; since an AsyncTask instance executes at most once, a helper can
        // start only a single login attempt.
        this.loginTask = new GuestLoginTask(context, gameId, guestLoginCallback, progress);
    }

    public void startGuestLogin() {
        // Only the dialog text differs: without an sdcard, loginAsGuest does not write the guest
        // udid to AccountHistory.
        if (!AccountHistory.isSdcardAvailable()) {
            showGuestDialog(this.resources.getString(R.string.netease_mpay__login_guest_login_no_sdcard_confirm));
        } else {
            showGuestDialog(this.resources.getString(R.string.netease_mpay__login_guest_login_confirm));
        }
    }

    /**
     * onPreExecute builds the stores, API client, screen size and version code on the UI thread
     * before doInBackground needs them.
     */
    class GuestLoginTask extends AsyncTask<Integer, Void, ResultHolder.Result> {
        private Activity activity;
        private String gameId;
        private ProgressDialog progressDialog;
        private Resources resources;
        private NeteaseApiClient loginApi;
        private AccountStore accountStore;
        private AccountHistory accountHistory;
        private String screenSize;
        private int versionCode;
        private AccountStore.DevInfo devInfo;
        /**
         * Set when the reused account is already bound; deliverResult then clears that account's
         * token.
         */
        private boolean tokenExpired = false;
        /**
         * Set on error code 2; deliverResult then clears device info and all account tokens.
         */
        private boolean shouldClearDevInfo = false;
        private GuestLoginCallback callback;
        private boolean showProgress;

        public GuestLoginTask(Activity activity, String gameId, GuestLoginCallback guestLoginCallback, boolean progress) {
            this.activity = activity;
            this.gameId = gameId;
            this.callback = guestLoginCallback;
            this.showProgress = progress;
        }

        /**
         * Ensures device registration, then picks a login source. A stored record with a key and
         * id but no secret is saved again with the device id from TelephonyManager, or an empty
         * string when that is unavailable.
         */
        private Result fetchGuestLogin() throws ApiException {
            this.devInfo = this.accountStore.getDevInfo();
            if (this.devInfo != null && this.devInfo.devKeyBytes != null && this.devInfo.devId != null) {
                if (this.devInfo.devSecret == null) {
                    String imei = "";
                    TelephonyManager phoneMgr = (TelephonyManager) this.activity.getSystemService("phone");
                    if (phoneMgr != null && phoneMgr.getDeviceId() != null) {
                        imei = phoneMgr.getDeviceId();
                    }
                    this.accountStore.saveDevInfo(this.devInfo.devId, this.devInfo.devKeyBytes, this.devInfo.devToken, imei);
                }
            } else {
                // No stored device registration yet: register this device first
                String imei = "";
                TelephonyManager phoneMgr = (TelephonyManager) this.activity.getSystemService("phone");
                if (phoneMgr != null && phoneMgr.getDeviceId() != null) {
                    imei = phoneMgr.getDeviceId();
                }
                // The Android id is encoded with CodecUtil before sending. The registration reply
                // is stored and then read back, so devInfo holds the stored form.
                NeteaseApiClient.DeviceInfo deviceInfo = this.loginApi.registerDevice(this.versionCode, CodecUtil.encode(DeviceUtil.getAndroidId(this.activity)), Build.MODEL, Build.VERSION.SDK_INT, this.screenSize, imei);
                this.accountStore.saveDevInfo(deviceInfo.id, deviceInfo.key, deviceInfo.ursDeviceId, imei);
                this.devInfo = this.accountStore.getDevInfo();
            }
            NeteaseApiClient.GuestUser guestUser = null;
            AccountStore.AccountRecord latestAccount = null;
            // The first stored account of type 2 is the candidate for reuse.
            ArrayList<AccountStore.AccountRecord> historyAccounts = this.accountStore.getAccountsByType(2);
            if (historyAccounts.size() > 0) {
                latestAccount = historyAccounts.get(0);
            }
            AccountStore.AppInfo appInfo = this.accountStore.getAppInfo();
            AccountHistory.LocalAccountRecord localRecord = this.accountHistory.findAccount(this.gameId);
            // Reuse needs a complete stored account and a stored app id. The server is asked about
            // binding, and an already-bound account fails with the token-expired message instead
            // of logging in.
            if (latestAccount != null && latestAccount.accountId != null && latestAccount.channel != null && latestAccount.token != null && appInfo != null && appInfo.appId != null) {
                NeteaseApiClient.BindStatus bindStatus = this.loginApi.checkUserBinding(latestAccount.channel, this.devInfo.devId, latestAccount.token, latestAccount.accountId, latestAccount.loginType);
                if (bindStatus.alreadyBound) {
                    this.tokenExpired = true;
                    return new Result().withError(this.resources.getString(R.string.netease_mpay__login_login_failed_token_expired));
                }
                guestUser = new NeteaseApiClient.GuestUser();
                guestUser.displayName = latestAccount.accountId;
                guestUser.id = latestAccount.channel;
                guestUser.token = latestAccount.token;
                guestUser.loginType = latestAccount.loginType;
                guestUser.udid = appInfo.appId;
                guestUser.needBind = bindStatus.needBind;
            } else if (appInfo != null && appInfo.appId != null) {
                // With no reusable account, the udid comes from app info first, then from this
                // game's sdcard history record; with neither, a new guest is requested with null.
                guestUser = loginAsGuest(this.devInfo.devId, this.devInfo.devKeyBytes, appInfo.appId);
            } else if (localRecord == null || localRecord.udid == null) {
                guestUser = loginAsGuest(this.devInfo.devId, this.devInfo.devKeyBytes, null);
            } else {
                guestUser = loginAsGuest(this.devInfo.devId, this.devInfo.devKeyBytes, localRecord.udid);
            }
            return new Result().withData(guestUser);
        }

        /**
         * Calls the guest login API and saves the returned udid. Error code 2 marks device info
         * for clearing; codes 5 or 6 drop the stored udid from app info and history and retry once
         * as a new guest; any other code is logged unless it is code 1, then rethrown.
         */
        private NeteaseApiClient.GuestUser loginAsGuest(String devId, byte[] devKey, String previousGuestId) throws ApiException {
            NeteaseApiClient.GuestUser guestUser = new NeteaseApiClient.GuestUser();
            try {
                guestUser = this.loginApi.loginAsGuest(this.devInfo.devId, this.devInfo.devKeyBytes, previousGuestId);
            } catch (ApiException e) {
                if (e.isCode2()) {
                    this.shouldClearDevInfo = true;
                    throw e;
                } else if (e.isCode5() || e.isCode6()) {
                    // The previous guest id is no longer usable: forget it and log in as a new guest
                    this.accountStore.clearAppInfo();
                    if (AccountHistory.isSdcardAvailable()) {
                        AccountHistory.LocalAccountRecord localRecord = this.accountHistory.findAccount(this.gameId);
                        if (localRecord != null && localRecord.udid != null) {
                            this.accountHistory.removeAccount(localRecord);
                        }
                    }
                    try {
                        guestUser = this.loginApi.loginAsGuest(this.devInfo.devId, this.devInfo.devKeyBytes, null);
                    } catch (ApiException e2) {
                        if (e2.isCode2()) {
                            this.shouldClearDevInfo = true;
                        } else if (!e2.isCode1()) {
                            ErrorLogger.logException(e2);
                        }
                        throw e2;
                    }
                } else {
                    if (!e.isCode1()) {
                        ErrorLogger.logException(e);
                    }
                    throw e;
                }
            }
            // The udid goes to app info and, when an sdcard is present, to this game's history
            // record, so a later fetchGuestLogin can pass it back.
            AccountStore.AppInfo appInfo = new AccountStore.AppInfo();
            appInfo.appId = guestUser.udid;
            this.accountStore.saveAppInfo(appInfo);
            if (AccountHistory.isSdcardAvailable()) {
                AccountHistory.LocalAccountRecord localRecord = new AccountHistory.LocalAccountRecord();
                localRecord.udid = guestUser.udid;
                localRecord.accountName = this.gameId;
                this.accountHistory.saveAccount(localRecord);
            }
            return guestUser;
        }

        /**
         * API errors become an error Result carrying the server message instead of propagating out
         * of doInBackground.
         */
        protected Result runInBackground(Integer... params) {
            try {
                return fetchGuestLogin();
            } catch (ApiException e) {
                ErrorLogger.logException(e);
                return new Result().withError(e.getErrorMessage());
            }
        }

        protected void deliverResult(Result result) {
            if (this.showProgress) {
                this.progressDialog.dismiss();
            }
            // On failure, the cleanup flags set during the background run are applied here on the
            // UI thread before the callback.
            if (!result.hasData) {
                if (this.shouldClearDevInfo) {
                    this.accountStore.clearDevInfo();
                    this.accountStore.clearAccountTokens();
                }
                ArrayList<AccountStore.AccountRecord> accountsList = this.accountStore.getAccountsByType(2);
                // Clears only the token of the first type-2 account, which is the one checked for
                // binding.
                if (this.tokenExpired && accountsList.size() > 0) {
                    AccountStore.AccountRecord guestAccount = accountsList.get(0);
                    this.accountStore.clearAccountToken(guestAccount.channel, guestAccount.token);
                }
                this.callback.onLoginFailure(result.error);
            } else {
                // A successful login is stored as an auto-login, verified account built from the
                // GuestUser fields.
                AccountStore.AccountRecord newAccount = new AccountStore.AccountRecord();
                newAccount.token = ((NeteaseApiClient.GuestUser) result.data).token;
                newAccount.accountId = ((NeteaseApiClient.GuestUser) result.data).displayName;
                newAccount.channel = ((NeteaseApiClient.GuestUser) result.data).id;
                newAccount.loginType = ((NeteaseApiClient.GuestUser) result.data).loginType;
                newAccount.extra = null;
                newAccount.autoLogin = true;
                newAccount.verified = true;
                newAccount.needBind = ((NeteaseApiClient.GuestUser) result.data).needBind;
                this.accountStore.addAccount(newAccount);
                this.callback.onLoginSuccess((NeteaseApiClient.GuestUser) result.data);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.accountStore = new AccountStore(this.activity);
            this.accountHistory = new AccountHistory(this.activity);
            this.resources = this.activity.getResources();
            this.loginApi = new NeteaseApiClient(this.activity, this.gameId);
            if (this.showProgress) {
                // Cancelling this dialog cancels the task, which leads to onCancelled and a
                // failure callback with an empty message.
                this.progressDialog = ProgressDialog.createProgressDialog(this.activity, R.layout.netease_mpay__login_progress_dialog, R.id.netease_mpay__login_text, this.resources.getString(R.string.netease_mpay__login_login_in_progress), true, new GuestLoginCancelListener(this));
                this.progressDialog.show();
            }
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) this.activity.getSystemService("window")).getDefaultDisplay().getMetrics(dm);
            // The smaller side comes first, so the value does not depend on orientation; for
            // example, a 1920-wide, 1080-high display gives "1080x1920".
            if (dm.widthPixels < dm.heightPixels) {
                this.screenSize = dm.widthPixels + "x" + dm.heightPixels;
            } else {
                this.screenSize = dm.heightPixels + "x" + dm.widthPixels;
            }
            PackageManager pm = this.activity.getPackageManager();
            try {
                this.versionCode = pm.getPackageInfo(this.activity.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // -1 is sent to registerDevice when the package info cannot be found.
                this.versionCode = -1;
            }
        }

        @Override
        protected Result doInBackground(Integer... params) {
            return runInBackground(params);
        }

        @Override
        protected void onCancelled() {
            // An empty message stands for a cancelled login; AsyncTask skips onPostExecute after
            // cancellation, so deliverResult does not run.
            this.callback.onLoginFailure("");
        }

        @Override
        protected void onPostExecute(Result result) {
            deliverResult(result);
        }
    }
}
