/*
 * Runs one login on a background thread in one of three modes fixed by the constructor: 1 signs in
 * with user name and password, 2 with an external unique id, and 0 re-checks a stored token.
 * doInBackground hands off to runInBackground, which dispatches on mode and turns any ApiException
 * into an error result. onPostExecute passes that result to handleResult, which updates the
 * AccountStore and then calls the callback. The background methods record side effects only in the
 * shouldClearDevInfo and tokenExpired flags, and handleResult acts on them on the main thread.
 * Cancelling reports failure with an empty message.
 */
package com.netease.mpay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.netease.mpay.widget.DeviceUtil;
import com.netease.mpay.widget.CodecUtil;
import com.netease.mpay.widget.ProgressDialog;
import com.netease.mpay.widget.R;

import java.util.ArrayList;

public class LoginTask extends AsyncTask<Integer, Integer, ResultHolder.Result> {

    /**
     * Password login uses mode 1 with no progress dialog, and wraps the caller's callback so
     * success arrives as a UserExt.
     */
    public LoginTask(Context context, String gameId, String userName, String password, BackgroundAuthenticationCallback callback) {
        this.context = context;
        this.resources = context.getResources();
        accountStore = new AccountStore(context);
        // Stored device info is loaded up front; loginWithAccount registers the device if that
        // info is incomplete.
        session = accountStore.getDevInfo();
        this.gameId = gameId;
        this.userName = userName;
        this.password = password;
        loginApi = new NeteaseApiClient(context, gameId);
        showProgress = false;
        mode = 1;
        this.callback = new LoginCallbackForwarder(this, callback);
    }

    /**
     * Third-party login uses mode 2 with the external uid, display name and channel id, and shows
     * no progress dialog.
     */
    public LoginTask(Context context, String gameId, String uid, String displayName, String channelId, BackgroundAuthenticationCallback callback) {
        this.context = context;
        this.resources = context.getResources();
        accountStore = new AccountStore(context);
        session = accountStore.getDevInfo();
        this.gameId = gameId;
        externalUid = uid;
        externalDisplayName = displayName;
        externalChannelId = channelId;
        loginApi = new NeteaseApiClient(context, gameId);
        showProgress = false;
        mode = 2;
        this.callback = new LoginCallbackForwarderCompat(this, callback);
    }

    /**
     * Token login uses mode 0, takes the device id and key from the caller and leaves session
     * unset; only this mode can show a progress dialog.
     */
    public LoginTask(Context context, String gameId, String devId, byte[] devKey, String userName, int loginType, String token, boolean showProgress, LoginCallback callback) {
        this.context = context;
        accountStore = new AccountStore(context);
        this.gameId = gameId;
        this.userName = userName;
        this.loginType = loginType;
        this.token = token;
        resources = context.getResources();
        this.devId = devId;
        this.devKey = devKey;
        this.showProgress = showProgress;
        this.callback = callback;

        loginApi = new NeteaseApiClient(context, gameId);
        mode = 0;
    }

    /**
     * Sends a logout for an account record in the background, using the record's token and channel
     * captured at construction.
     */
    private class LogoutTask extends AsyncTask<Void, Integer, ResultHolder.Result> {
        String token;
        String channel;
        String devId;
        byte[] devKey;
        NeteaseApiClient client;

        public LogoutTask(Context context, String gameId, String devId, byte[] devKey, AccountStore.AccountRecord accountRecord) {
            this.devId = devId;
            this.devKey = devKey;
            this.token = accountRecord.token;
            this.channel = accountRecord.channel;
            this.client = new NeteaseApiClient(context, gameId);
        }

        @Override
        protected ResultHolder.Result doInBackground(Void... voids) {
            ResultHolder.Result result = null;
            try {
                // Records without a token skip the server call and still succeed.
                if (null != token) {
                    client.logout(devId, devKey, token, channel);
                }
                result = new ResultHolder.Result().withData(null);
            } catch (NeteaseApiClient.ApiException ex) {
                result = new ResultHolder.Result().withError(ex.getErrorMessage());
            }
            return result;
        }
    }

    public interface LoginCallback {
        public void onLoginSuccess(NeteaseApiClient.LoginUser loginUser);

        public void onLoginFail(String err);
    }

    /**
     * Selects the branch in both runInBackground and handleResult: 0 is token, 1 is password, 2 is
     * third-party, and any other value yields a parameter error.
     */
    private int mode;
    private Context context;
    private ProgressDialog progressDialog;
    private Resources resources;
    private byte[] devKey;
    private String userName;
    private String password;
    private String devId;
    private String token;
    private String gameId;
    private int loginType;
    private NeteaseApiClient loginApi;
    private LoginCallback callback;
    private boolean showProgress;
    private AccountStore accountStore;
    /**
     * Package-visible because the callback forwarders read its devId when success is reported.
     */
    AccountStore.DevInfo session;
    private String externalUid;
    private String externalDisplayName;
    private String externalChannelId;
    /**
     * Set on the background thread when the server reports isCode2; handleResult then clears the
     * device info and all account tokens.
     */
    private boolean shouldClearDevInfo = false;
    /**
     * Set by loginWithToken when checkUserBinding reports alreadyBound, and switches
     * handleResult's failure path to account cleanup.
     */
    private boolean tokenExpired = false;

    private ResultHolder.Result loginWithAccount() throws NeteaseApiClient.ApiException {
        ResultHolder.Result loginResult = null;
        // Missing credentials return a localized error without contacting the server.
        if (userName == null || password == null) {
            return new ResultHolder.Result().withError(
                    resources.getString(R.string.netease_mpay__login_login_failed_login_doesnot_exist));
        }
        // Registers a new device when there is no stored session or its id or key is missing; the
        // rest of the method relies on a complete session.
        if (null == session || null == session.devKeyBytes || null == session.devId) {
            session = registerDevice();
        }
        try {
            NeteaseApiClient.LoginUser loginUser = loginApi.loginByAccount(session.devId, session.devKeyBytes, userName, password, session.devSecret, -1);
            loginResult = new ResultHolder.Result().withData(loginUser);
        } catch (NeteaseApiClient.ApiException e) {
            // The exception is rethrown so runInBackground turns it into an error result; the flag
            // only defers the cleanup to the main thread.
            if (e.isCode2()) {
                shouldClearDevInfo = true;
            }
            throw e;
        }

        return loginResult;
    }

    /**
     * Hashes channel plus "Mac", encodes the digest and groups its first twelve characters into
     * colon-separated pairs; e.g. an encoding starting "0a1b2c3d4e5f" gives "0a:1b:2c:3d:4e:5f".
     * The encoding must be at least twelve characters long, or substring throws.
     */
    private String toMacAddress(String channel) {
        String s = CodecUtil.encode(CodecUtil.digest((channel + "Mac").getBytes()));
        return s.substring(0, 2) + ":" + s.substring(2, 4) + ":" + s.substring(4, 6) + ":" + s.substring(6, 8) + ":"
                + s.substring(8, 10) + ":" + s.substring(10, 12);
    }

    private ResultHolder.Result loginWithToken() throws NeteaseApiClient.ApiException {
        // All four values come from the mode 0 constructor, and any null returns the not-exist
        // error.
        if (devKey == null || devId == null || userName == null || token == null) {
            return new ResultHolder.Result().withError(
                    resources.getString(R.string.netease_mpay__login_login_failed_login_doesnot_exist));
        }

        // The stored record supplies the channel, account id and login type that the binding check
        // needs.
        AccountStore.AccountRecord accountRecord = accountStore.findAccount(userName, loginType);
        if (accountRecord == null || accountRecord.channel == null) {
            return new ResultHolder.Result().withError(
                    resources.getString(R.string.netease_mpay__login_login_failed_login_doesnot_exist));
        }
        NeteaseApiClient.BindStatus tokenCheckResult = loginApi.checkUserBinding(accountRecord.channel,
                devId, token, accountRecord.accountId, accountRecord.loginType);
        // Server code 1306 (alreadyBound) means the token has expired. The flag makes handleResult
        // clean up the account.
        if (tokenCheckResult.alreadyBound) {
            tokenExpired = true;
            return new ResultHolder.Result().withError(
                    resources.getString(R.string.netease_mpay__login_login_failed_token_expired));
        } else {
            // A valid token does not trigger a new server login: the result is rebuilt from the
            // stored record, with its channel as the user id and its extra as bindUserId.
            NeteaseApiClient.LoginUser loginUser = new NeteaseApiClient.LoginUser();
            loginUser.token = accountRecord.token;
            loginUser.id = accountRecord.channel;
            loginUser.loginType = accountRecord.loginType;
            loginUser.bindUserId = accountRecord.extra;
            return new ResultHolder.Result().withData(loginUser);
        }
    }

    private ResultHolder.Result loginWithUniqueId() throws NeteaseApiClient.ApiException {
        ResultHolder.Result loginResult = null;
        // Mode 2 needs all three external values and otherwise returns a localized error.
        if (externalUid == null || externalDisplayName == null || externalChannelId == null) {
            return new ResultHolder.Result().withError(
                    resources.getString(R.string.netease_mpay__login_login_failed_external_unique_id));
        }
        if (null == session || null == session.devKeyBytes || null == session.devId) {
            session = registerDevice();
        }
        NeteaseApiClient.ThirdPartyUser loginUser = new NeteaseApiClient.ThirdPartyUser();
        try {
            loginUser = loginApi.loginByThirdparty(session.devId, session.devKeyBytes, externalUid, externalDisplayName, externalChannelId);
        } catch (NeteaseApiClient.ApiException e) {
            if (e.isCode2()) {
                shouldClearDevInfo = true;
            }
            throw e;
        }

        // The third-party account is saved here on the background thread, so for mode 2
        // handleResult only has to call back.
        accountStore.addExternalAccount(loginUser.id, loginUser.displayName, loginUser.token, externalUid, externalChannelId,
                externalDisplayName, true, true, true);
        NeteaseApiClient.LoginUser loginUserResult = new NeteaseApiClient.LoginUser();
        loginUserResult.id = loginUser.id;
        loginUserResult.token = loginUser.token;
        loginUserResult.bindUserId = null;
        // Results from this path always carry login type 6 and no bind user.
        loginUserResult.loginType = 6;
        loginResult = new ResultHolder.Result().withData(loginUserResult);
        return loginResult;
    }

    /**
     * Collects a device profile, registers it with the server, and saves the returned id, key and
     * URS device id with the mobile id. It then rereads the store so the returned DevInfo matches
     * what later lookups see.
     */
    private AccountStore.DevInfo registerDevice() throws NeteaseApiClient.ApiException {
        String mobileId = "";
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // The smaller side comes first, so a 1080 by 1920 screen gives "1080x1920" in either
        // orientation.
        String resolution = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels + "x" + metrics.heightPixels :
                metrics.heightPixels + "x" + metrics.widthPixels;
        PackageManager pm = context.getPackageManager();
        int version = -1;
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, version stays -1 and registration still goes ahead.
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {

        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without the telephony service or a device id, mobileId stays empty.
        if (null != tm && null != tm.getDeviceId()) {
            mobileId = tm.getDeviceId();
        }

        // The MAC-style field is derived from the Android ID through toMacAddress.
        NeteaseApiClient.DeviceInfo deviceInfo = loginApi.registerDevice(version, toMacAddress(DeviceUtil.getAndroidId(context)),
                Build.MODEL, Build.VERSION.SDK_INT, resolution, mobileId);
        accountStore.saveDevInfo(deviceInfo.id, deviceInfo.key, deviceInfo.ursDeviceId, mobileId);
        return accountStore.getDevInfo();
    }

    /**
     * Runs on the worker thread. An ApiException from any branch, including device registration,
     * becomes an error result carrying the exception's message instead of escaping.
     */
    protected ResultHolder.Result runInBackground(Integer... params) {
        ResultHolder.Result loginResult = null;
        try {
            switch (mode) {
                case 1:
                    loginResult = loginWithAccount();
                    break;
                case 0:
                    loginResult = loginWithToken();
                    break;
                case 2:
                    loginResult = loginWithUniqueId();
                    break;
                default:
                    loginResult = new ResultHolder.Result().withError(
                            resources.getString(R.string.netease_mpay__login_login_failed_login_client_param_error));
                    break;
            }
        } catch (NeteaseApiClient.ApiException ex) {
            loginResult = new ResultHolder.Result().withError(ex.getErrorMessage());
        }
        return loginResult;
    }

    /**
     * Runs on the main thread with the background result. The dialog exists only when showProgress
     * was true, because onPreExecute creates it only then.
     */
    protected void handleResult(ResultHolder.Result result) {
        if (showProgress) {
            progressDialog.dismiss();
        }
        super.onPostExecute(result);
        if (!result.hasData) {
            // Set only when the server reported isCode2 during password or third-party login.
            if (shouldClearDevInfo) {
                accountStore.clearDevInfo();
                accountStore.clearAccountTokens();
            }
            if (!tokenExpired) {
                callback.onLoginFail(result.error);
            } else {
                // Cleanup depends on the stored login type: type 1 loses its token and is logged
                // out on the server, types 2 and 3 are removed, and other types are kept.
                AccountStore.AccountRecord accountRecord = accountStore.findAccount(userName, loginType);
                if (accountRecord.loginType == 1) {
                    accountStore.clearAccountToken(accountRecord.channel, accountRecord.token);
                    new LogoutTask(context, gameId, devId, devKey, accountRecord).execute();
                } else if (accountRecord.loginType == 2 ||
                        accountRecord.loginType == 3) {
                    accountStore.removeAccount(accountRecord.accountId, accountRecord.loginType, accountRecord.token);
                }
                callback.onLoginFail(result.error);
            }
            return;
        }

        // A success result always holds a LoginUser, since every data-bearing branch of
        // runInBackground stores one.
        NeteaseApiClient.LoginUser loginUser = (NeteaseApiClient.LoginUser) result.data;
        switch (mode) {
            case 0:
                // Mode 0 stores the account again under the original userName, refreshing its
                // token and bind user.
                accountStore.addLoginAccount(loginUser.id, userName, loginUser.token, loginUser.loginType, loginUser.bindUserId,
                        true, true);
                callback.onLoginSuccess(loginUser);
                break;
            case 1:
                // Read before addLoginAccount rewrites the stored entry, so it still holds the
                // token from before this login.
                AccountStore.AccountRecord prevAccountRecord = accountStore.findAccount(userName, 1);
                accountStore.addLoginAccount(loginUser.id, userName, loginUser.token, loginUser.loginType,
                        loginUser.bindUserId, true, true);
                // Other stored account names mapped to the same login id get the new token too.
                // The name just logged in (compared ignoring case) and entries without a token are
                // skipped.
                ArrayList<AccountStore.AccountRecord> accountRecords = accountStore.getAccountsByName(loginUser.id);
                if (null != accountRecords && accountRecords.size() != 0) {
                    for (AccountStore.AccountRecord r : accountRecords) {
                        if (!r.accountId.equalsIgnoreCase(userName)) {
                            if (null != r.token) {
                                accountStore.putLoginAccount(loginUser.id, r.accountId, loginUser.token,
                                        loginUser.loginType, loginUser.bindUserId,
                                        true, true, false);
                            }
                        }
                    }
                }

                // An earlier record for this name is removed and its old token logged out. The
                // logout uses session's device id and key, since mode 1 has no devId or devKey of
                // its own.
                if (password != null && result.data != null && loginUser.token != null) {
                    if (null != prevAccountRecord) {
                        // A null token would match any record of this name, including the one just written.
                        if (null != prevAccountRecord.token)
                            accountStore.removeAccount(prevAccountRecord.accountId, 1, prevAccountRecord.token);
                        new LogoutTask(context, gameId, session.devId, session.devKeyBytes, prevAccountRecord).execute();
                    }
                }
                callback.onLoginSuccess(loginUser);
                break;
            case 2:
                // Mode 2 already saved the account in loginWithUniqueId, so only the callback
                // remains.
                callback.onLoginSuccess(loginUser);
                break;
        }
    }

    @Override
    protected ResultHolder.Result doInBackground(Integer... params) {
        return runInBackground(params);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after a cancel, so the caller gets an
        // empty failure and handleResult never runs.
        callback.onLoginFail("");
    }

    @Override
    protected void onPostExecute(ResultHolder.Result result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showProgress) {
            // Created before the background work starts; cancelling the dialog cancels this task
            // through LoginCancelListener.
            progressDialog = ProgressDialog.createProgressDialog(context,
                    R.layout.netease_mpay__login_progress_dialog,
                    R.id.netease_mpay__login_text,
                    resources.getString(R.string.netease_mpay__login_login_in_progress),
                    true,
                    new LoginCancelListener(LoginTask.this));
            progressDialog.show();
        }
    }
}
