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
import com.netease.mpay.widget.ChannelUtil;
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
    boolean showProgress;
    Integer loginType;

    private Resources resources;
    private ConfirmDialog dialogHelper;

    public static interface GuestLoginCallback {
        void onLoginSuccess(NeteaseApiClient.GuestUser guestUser);

        void onLoginFailure(String message);
    }

    private void showGuestDialog(String message) {
        this.dialogHelper.show(message, this.resources.getString(R.string.netease_mpay__login_guest_fast_login), new RetryGuestLoginListener(this), this.resources.getString(R.string.netease_mpay__login_other_login), new OtherLoginClickListener(this), true);
    }

    public GuestLoginHelper(Activity context, String accountId, MpayConfig conf, AuthenticationCallback authCallback, GuestLoginCallback guestLoginCallback, boolean progress, Integer type) {
        this.activity = context;
        this.account = accountId;
        this.config = conf;
        this.callback = authCallback;
        this.showProgress = progress;
        this.loginType = type;
        this.resources = this.activity.getResources();
        this.dialogHelper = new ConfirmDialog(this.activity);
        this.loginTask = new GuestLoginTask(context, accountId, guestLoginCallback, progress);
    }

    public void startGuestLogin() {
        if (!AccountHistory.isSdcardAvailable()) {
            showGuestDialog(this.resources.getString(R.string.netease_mpay__login_guest_login_no_sdcard_confirm));
        } else {
            showGuestDialog(this.resources.getString(R.string.netease_mpay__login_guest_login_confirm));
        }
    }

    class GuestLoginTask extends AsyncTask<Integer, Void, ResultHolder.Result> {
        private Activity activity;
        private String account;
        private ProgressDialog progressDialog;
        private Resources resources;
        private NeteaseApiClient loginApi;
        private AccountStore accountStore;
        private AccountHistory localAccountStore;
        private String screenSize;
        private int versionCode;
        private AccountStore.DevInfo loginInfo;
        private boolean tokenExpired = false;
        private boolean shouldClearCache = false;
        private GuestLoginCallback callback;
        private boolean showProgress;

        public GuestLoginTask(Activity activity, String account, GuestLoginCallback guestLoginCallback, boolean progress) {
            this.activity = activity;
            this.account = account;
            this.callback = guestLoginCallback;
            this.showProgress = progress;
        }

        private Result fetchGuestLogin() throws ApiException {
            this.loginInfo = this.accountStore.getDevInfo();
            if (this.loginInfo != null && this.loginInfo.devKeyBytes != null && this.loginInfo.devId != null) {
                if (this.loginInfo.devSecret == null) {
                    String imei = "";
                    TelephonyManager phoneMgr = (TelephonyManager) this.activity.getSystemService("phone");
                    if (phoneMgr != null && phoneMgr.getDeviceId() != null) {
                        imei = phoneMgr.getDeviceId();
                    }
                    this.accountStore.saveDevInfo(this.loginInfo.devId, this.loginInfo.devKeyBytes, this.loginInfo.devToken, imei);
                }
            } else {
                // No stored device registration yet: register this device first
                String imei2 = "";
                TelephonyManager phoneMgr2 = (TelephonyManager) this.activity.getSystemService("phone");
                if (phoneMgr2 != null && phoneMgr2.getDeviceId() != null) {
                    imei2 = phoneMgr2.getDeviceId();
                }
                NeteaseApiClient.DeviceInfo device = this.loginApi.registerDevice(this.versionCode, CodecUtil.encode(ChannelUtil.getChannel(this.activity)), Build.MODEL, Build.VERSION.SDK_INT, this.screenSize, imei2);
                this.accountStore.saveDevInfo(device.id, device.key, device.ursDeviceId, imei2);
                this.loginInfo = this.accountStore.getDevInfo();
            }
            NeteaseApiClient.GuestUser guestUser = null;
            AccountStore.AccountRecord latestAccount = null;
            ArrayList<AccountStore.AccountRecord> historyAccounts = this.accountStore.getAccountsByType(2);
            if (historyAccounts.size() > 0) {
                latestAccount = historyAccounts.get(0);
            }
            AccountStore.AppInfo appInfo = this.accountStore.getAppInfo();
            AccountHistory.LocalAccountRecord accountRecord = this.localAccountStore.findAccount(this.account);
            if (latestAccount != null && latestAccount.accountId != null && latestAccount.channel != null && latestAccount.token != null && appInfo != null && appInfo.appId != null) {
                NeteaseApiClient.BindStatus bindStatus = this.loginApi.checkUserBinding(latestAccount.channel, this.loginInfo.devId, latestAccount.token, latestAccount.accountId, latestAccount.loginType);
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
                guestUser = loginWithToken(this.loginInfo.devId, this.loginInfo.devKeyBytes, appInfo.appId);
            } else if (accountRecord == null || accountRecord.udid == null) {
                guestUser = loginWithToken(this.loginInfo.devId, this.loginInfo.devKeyBytes, null);
            } else {
                guestUser = loginWithToken(this.loginInfo.devId, this.loginInfo.devKeyBytes, accountRecord.udid);
            }
            return new Result().withData(guestUser);
        }

        private NeteaseApiClient.GuestUser loginWithToken(String devid, byte[] devkey, String previousGuestId) throws ApiException {
            NeteaseApiClient.GuestUser noneguestUser = new NeteaseApiClient.GuestUser();
            try {
                noneguestUser = this.loginApi.loginAsGuest(this.loginInfo.devId, this.loginInfo.devKeyBytes, previousGuestId);
            } catch (ApiException e) {
                if (e.isCode2()) {
                    this.shouldClearCache = true;
                    throw e;
                } else if (e.isCode5() || e.isCode6()) {
                    // The previous guest id is no longer usable: forget it and log in as a new guest
                    this.accountStore.clearAppInfo();
                    if (AccountHistory.isSdcardAvailable()) {
                        AccountHistory.LocalAccountRecord accRecord = this.localAccountStore.findAccount(this.account);
                        if (accRecord != null && accRecord.udid != null) {
                            this.localAccountStore.removeAccount(accRecord);
                        }
                    }
                    try {
                        noneguestUser = this.loginApi.loginAsGuest(this.loginInfo.devId, this.loginInfo.devKeyBytes, null);
                    } catch (ApiException e2) {
                        if (e2.isCode2()) {
                            this.shouldClearCache = true;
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
            AccountStore.AppInfo apifo = new AccountStore.AppInfo();
            apifo.appId = noneguestUser.udid;
            this.accountStore.saveAppInfo(apifo);
            if (AccountHistory.isSdcardAvailable()) {
                AccountHistory.LocalAccountRecord locRecord = new AccountHistory.LocalAccountRecord();
                locRecord.udid = noneguestUser.udid;
                locRecord.accountName = this.account;
                this.localAccountStore.saveAccount(locRecord);
            }
            return noneguestUser;
        }

        protected Result runInBackground(Integer... integers) {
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
            if (!result.hasData) {
                if (this.shouldClearCache) {
                    this.accountStore.clearDevInfo();
                    this.accountStore.clearAccountTokens();
                }
                ArrayList<AccountStore.AccountRecord> accountsList = this.accountStore.getAccountsByType(2);
                if (this.tokenExpired && accountsList.size() > 0) {
                    AccountStore.AccountRecord rechargeAccount = accountsList.get(0);
                    this.accountStore.clearAccountToken(rechargeAccount.channel, rechargeAccount.token);
                }
                this.callback.onLoginFailure(result.error);
            } else {
                AccountStore.AccountRecord rechargeAccount2 = new AccountStore.AccountRecord();
                rechargeAccount2.token = ((NeteaseApiClient.GuestUser) result.data).token;
                rechargeAccount2.accountId = ((NeteaseApiClient.GuestUser) result.data).displayName;
                rechargeAccount2.channel = ((NeteaseApiClient.GuestUser) result.data).id;
                rechargeAccount2.loginType = ((NeteaseApiClient.GuestUser) result.data).loginType;
                rechargeAccount2.extra = null;
                rechargeAccount2.autoLogin = true;
                rechargeAccount2.verified = true;
                rechargeAccount2.needBind = ((NeteaseApiClient.GuestUser) result.data).needBind;
                this.accountStore.addAccount(rechargeAccount2);
                this.callback.onLoginSuccess((NeteaseApiClient.GuestUser) result.data);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.accountStore = new AccountStore(this.activity);
            this.localAccountStore = new AccountHistory(this.activity);
            this.resources = this.activity.getResources();
            this.loginApi = new NeteaseApiClient(this.activity, this.account);
            if (this.showProgress) {
                this.progressDialog = ProgressDialog.createProgressDialog(this.activity, R.layout.netease_mpay__login_progress_dialog, R.id.netease_mpay__login_text, this.resources.getString(R.string.netease_mpay__login_login_in_progress), true, new GuestLoginCancelListener(this));
                this.progressDialog.show();
            }
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) this.activity.getSystemService("window")).getDefaultDisplay().getMetrics(dm);
            if (dm.widthPixels < dm.heightPixels) {
                this.screenSize = dm.widthPixels + "x" + dm.heightPixels;
            } else {
                this.screenSize = dm.heightPixels + "x" + dm.widthPixels;
            }
            PackageManager pm = this.activity.getPackageManager();
            try {
                this.versionCode = pm.getPackageInfo(this.activity.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                this.versionCode = -1;
            }
        }

        @Override
        protected Result doInBackground(Integer... params) {
            return runInBackground(params);
        }

        @Override
        protected void onCancelled() {
            this.callback.onLoginFailure("");
        }

        @Override
        protected void onPostExecute(Result result) {
            deliverResult(result);
        }
    }
}
