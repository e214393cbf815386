/*
 * Drives the account and password login screen hosted by a FragmentActivity. onPostCreate builds
 * the views from the launching intent in initViews and then wires the listeners in bindListeners,
 * and both run again when orientation flips. Picking a saved account that has a token fills the
 * password with a random placeholder. Logging in with that untouched placeholder reuses the token
 * instead of sending a password. LoginTask logs in off the UI thread and reports success through
 * the callback in mode "1", or through the activity result otherwise. SyncAccountTask clears saved
 * tokens or accounts.
 */
package com.netease.mpay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.mpay.AccountStore.AccountRecord;
import com.netease.mpay.AccountStore.DevInfo;
import com.netease.mpay.AccountStore.GameConfig;
import com.netease.mpay.NeteaseApiClient.ApiException;
import com.netease.mpay.NeteaseApiClient.DeviceInfo;
import com.netease.mpay.NeteaseApiClient.LoginUser;
import com.netease.mpay.NeteaseApiClient.BindStatus;
import com.netease.mpay.widget.ApiConfig;
import com.netease.mpay.widget.ApiConfig.ActionButtonListener;
import com.netease.mpay.widget.AutoCompleteHelper;
import com.netease.mpay.widget.DeviceUtil;
import com.netease.mpay.widget.CodecUtil;
import com.netease.mpay.widget.ConfirmDialog;
import com.netease.mpay.widget.ConfirmDialog.ProgressDialogBuilder;
import com.netease.mpay.widget.PeriodicTasks.PeriodicTask;
import com.netease.mpay.widget.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class UrsLoginPage extends ActivityHandler {
	MpayConfig config;
	/**
	 * Saved accounts of type 1, loaded in initViews and reloaded after a token-expired failure;
	 * findAccount and the dropdown read from this list.
	 */
	private ArrayList<AccountRecord> accounts;
	Resources resources;
	private String gameId;
	AuthenticationCallback callback;

	/**
	 * Random placeholder now shown in the password field for an account with a saved token, or
	 * null; isPasswordAutoFilled compares the field against it.
	 */
	String autoFillPassword;
	/**
	 * Launch mode from intent extra "2". Mode "1" reports through callback, any other value
	 * through the activity result; it must be present because it is compared with equals.
	 */
	String loginMode;
	/**
	 * Account from extra "5", used only outside mode "1"; when it is set, the cursor of the
	 * account field is hidden.
	 */
	private String defaultUrs;
	private TextWatcher dropdownWatcher;

	private ConfirmDialog toaster;

	private boolean isLandscape = false;
	/**
	 * Set once the password text differs from the placeholder; autoFillPasswordField resets it to
	 * false after filling.
	 */
	boolean passwordEdited = false;
	private AccountStore accountStore;
	GameConfig accountInfo;
	AutoCompleteTextView ursInput;
	EditText passwordInput;
	ListView ursList;
	private Button loginButton;
	private ImageView backButton;
	private LinearLayout registUrsLayout;

	private LinearLayout registPhoneLayout;
	private LinearLayout forgetPasswordLayout;
	ImageView clearUrsButton;
	ImageView clearPasswordButton;

	/**
	 * Host of the service base URL; RegistPhoneClickListener compares it to choose how a
	 * registration URL opens.
	 */
	String urlHost = Uri.parse(AppConfig.serviceBaseUrl).getHost();

	@Override
	public boolean handleBackPressed() {
		// Result code 2 marks leaving with the system back key, while the on-screen back and
		// cancel buttons set 1.
		activity.setResult(2);
		return super.handleBackPressed();
	}

	public UrsLoginPage(FragmentActivity activity) {
		super(activity);
	}

	/**
	 * 在timeoutMillis内反复调用dismissDropDown()，
	 * 候选框出现过并已关闭后提前结束。
	 */
	private void suppressDropdownFor(long timeoutMillis){
		long startTime = SystemClock.elapsedRealtime();
		new DropdownDelayTask(startTime, timeoutMillis);

	}

	/**
	 * Polls the account field, dismissing its dropdown on each tick. It stops at the timeout, or
	 * once a popup has been seen and then found closed.
	 */
	private class DropdownDelayTask extends PeriodicTask {

		final long startTime;
		final long timeoutMillis;

		DropdownDelayTask(long startTime, long timeoutMillis) {
			this.startTime = startTime;
			this.timeoutMillis = timeoutMillis;
		}

		private boolean dismissed = false;
		private boolean popupShown = false;

		@Override
		protected boolean isFinished() {
			// With a 700 ms timeout, the task ends after 700 ms, or sooner once the popup has
			// appeared and gone.
			return SystemClock.elapsedRealtime() - startTime > timeoutMillis || dismissed;
		}

		@Override
		protected long getIntervalMillis() {
			// Ticks are dense at first and sparser later: 1 ms apart during the first 25 ms, 3 ms
			// until 100 ms, then 6 ms. At 50 ms elapsed, for example, the next tick comes 3 ms
			// later.
			return SystemClock.elapsedRealtime() - startTime < 25 ? 1 : (SystemClock.elapsedRealtime() - startTime < 100 ? 3 : 6);
		}

		@Override
		protected void onTick() {
			// dismissed is set on the first tick that finds a previously seen popup closed; if no
			// popup ever shows, the task runs until the timeout.
			if (ursInput.isPopupShowing()) {
				popupShown = true;
			} else if (popupShown) {
				dismissed = true;
			}
			ursInput.dismissDropDown();
		}

	};

	private void toggleClearButton(EditText input, ImageView clearButton) {
		// An empty field always hides the clear button; otherwise the button shows only while the
		// field has focus.
		if (input.getText().toString().equals("")){
			clearButton.setVisibility(View.GONE);
		}else{
			clearButton.setVisibility(input.isFocused() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * One login attempt. onPreExecute reads the fields, device data and version on the UI thread,
	 * doInBackground talks to the server, and showLoginResult updates the UI, finishing the
	 * activity on success.
	 */
	private class LoginTask extends AsyncTask<Integer, Void, ResultHolder.Result> {

		String account;
		String password;
		String resolution;
		String encryptedPassword;
		int versionCode;

		/**
		 * Set on failures after which showLoginResult reloads the accounts, empties the password
		 * and clears the saved token.
		 */
		boolean tokenExpired = false;
		DevInfo devInfo;
		ProgressDialogBuilder progressDialog;

		private NeteaseApiClient loginService;

		/**
		 * Saved record that a password login replaced; showLoginResult hands it to SyncAccountTask
		 * so its old token is cleaned up.
		 */
		AccountRecord cachedAccount = null;

		/**
		 * True when the password field still held the untouched placeholder at click time.
		 */
		boolean useSavedToken = false;

		@Override
		protected ResultHolder.Result doInBackground(Integer... params) {
			ResultHolder.Result result = null;
			try {
				// An ApiException becomes an error result carrying its message; other exceptions
				// are not caught here.
				result = doLogin();
			} catch (ApiException e) {
				result = new ResultHolder.Result().withError(e.getErrorMessage());
			}
			return result;
		}

		private ResultHolder.Result doLogin() throws ApiException {
			// With no complete device info stored, the device is registered and the reply saved.
			// When only the secret is missing, the stored info is saved again with the current
			// IMEI.
			if (devInfo == null || devInfo.devKeyBytes == null || devInfo.devId == null) {
				String imeiCode = "";
				TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
				// The IMEI stays empty when telephony is unavailable or reports no device id.
				if (telephonyManager != null && telephonyManager.getDeviceId() != null) {
					imeiCode = telephonyManager.getDeviceId();
				}

				DeviceInfo registeredDevice = loginService.registerDevice(versionCode, CodecUtil.encode(DeviceUtil.getAndroidId(activity)),
						Build.MODEL, Build.VERSION.SDK_INT, resolution, imeiCode);
				accountStore.saveDevInfo(registeredDevice.id, registeredDevice.key, registeredDevice.ursDeviceId, imeiCode);
			} else if (devInfo.devSecret == null) {
				String imeiCode = "";
				TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null && telephonyManager.getDeviceId() != null) {
					imeiCode = telephonyManager.getDeviceId();
				}
				accountStore.saveDevInfo(devInfo.devId, devInfo.devKeyBytes, devInfo.devToken, imeiCode);
			}

			// Reload so the login below uses the id, key and secret just stored.
			devInfo = accountStore.getDevInfo();

			LoginUser user = null;

			AccountRecord record = accountStore.findAccount(account, 1);
			// Token path: taken only when the placeholder was untouched and the saved record still
			// holds a token.
			if (record != null && record.token != null && useSavedToken) {
				BindStatus userBinding = loginService.checkUserBinding(record.channel, devInfo.devId,
						record.token, record.accountId, record.loginType);
				// A binding reply with alreadyBound set ends the attempt as an expired token, and
				// no password login is tried.
				if (userBinding.alreadyBound) {
					tokenExpired = true;
					return new ResultHolder.Result().withError(resources.getString(R.string.netease_mpay__login_login_failed_token_expired));
				}
				user = new LoginUser();
				user.token = record.token;
				user.id = record.channel;
				user.loginType = record.loginType;
				user.bindUserId = record.extra;

				accountStore.addLoginAccount(record.channel, account, user.token, user.loginType, user.bindUserId, true, true);
			} else {
				try {
					// Password path: sends the encoded digest of the password together with a
					// checksum of the plain text.
					user = loginService.loginByAccount(devInfo.devId, devInfo.devKeyBytes, account,
							encryptedPassword, devInfo.devSecret, CodecUtil.checksum(password));
				} catch (ApiException e) {
					// For errors where isCode2 holds, device info and all tokens are wiped, so the
					// next attempt registers again. isCode1 errors change nothing, and any other
					// error marks the token as expired. The error is rethrown in every case.
					if (e.isCode2()) {
						accountStore.clearDevInfo();
						accountStore.clearAccountTokens();
					} else if (!e.isCode1()) {
						tokenExpired = true;
					}
					throw e;
				}

				accountStore.addLoginAccount(user.id, account, user.token, user.loginType, user.bindUserId, true, true);

				// Other saved logins under the same user id that still hold a token are given the
				// new token, login type and bind id.
				ArrayList<AccountRecord> accounts = accountStore.getAccountsByName(user.id);
				if (accounts != null && accounts.size() != 0) {
					for (AccountRecord accountLogin : accounts) {
						if (!accountLogin.accountId.equalsIgnoreCase(account) && accountLogin.token != null) {
							accountStore.putLoginAccount(user.id, accountLogin.accountId, user.token, user.loginType, user.bindUserId, true, true, false);
						}
					}
				}

				// If a password login replaced a record that had a token, that record is kept for
				// cleanup after the result is shown.
				if (encryptedPassword != null && record != null && record.token != null) {
					cachedAccount = record;
				}
			}
			return new ResultHolder.Result().withData(user);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			account = ursInput.getText().toString();
			password = passwordInput.getText().toString();
			encryptedPassword = encodePassword(password);
			// Decided here from the field state at click time, before the background work starts.
			useSavedToken = isPasswordAutoFilled();

			devInfo = accountStore.getDevInfo();
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			// The short side always comes first, so a 1080 by 1920 screen gives "1080x1920" in
			// either orientation.
			if (dm.widthPixels < dm.heightPixels){
				resolution = dm.widthPixels + "x" + dm.heightPixels;
			}else{
				resolution = dm.heightPixels + "x" + dm.widthPixels;
			}

			loginService = new NeteaseApiClient(activity, gameId);

			PackageManager manager = activity.getPackageManager();
			 try {
			     PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
			     versionCode = info.versionCode;
			 } catch (PackageManager.NameNotFoundException e) {
			     // -1 is sent as the version code when the package info cannot be read.
			     versionCode = -1;
			 }

			progressDialog = ProgressDialogBuilder.create(R.layout.netease_mpay__login_progress_dialog,
					R.id.netease_mpay__login_text,
					resources.getString(R.string.netease_mpay__login_login_in_progress),
					null, false);
			// showAllowStateLoss lets the dialog appear even after the activity state has been
			// saved.
			progressDialog.showAllowStateLoss(activity.getSupportFragmentManager(), "progress_dialog");
		}

		@Override
		protected void onPostExecute(ResultHolder.Result result) {
			showLoginResult(result);
		}

		protected void showLoginResult(ResultHolder.Result result) {
			super.onPostExecute(result);

			progressDialog.dismissAllowingStateLoss();

			// Cleanup of the replaced record runs even when the activity is finishing, since it
			// only touches the store and the server.
			if (cachedAccount != null) {
				new SyncAccountTask(cachedAccount, devInfo, false).execute();
			}

			if (!isActivityFinishing()) {
				if (!result.hasData) {
					showTip(result.error, 2000);
					// After an expired token the accounts are reloaded, the placeholder is emptied
					// and the token cleared, so the user must type the password.
					if (tokenExpired) {
						accounts = accountStore.getAccountsByType(1);
						passwordInput.setText("");

						final AccountRecord record = accountStore.findAccount(ursInput.getText().toString(), 1);
						if (record != null) {
							new SyncAccountTask(record, accountStore.getDevInfo(), true).execute();
						}
					}
				} else {
					LoginController.showWelcome(activity, account, 1);
					// Mode "1" passes the user to the registered callback. Other modes return the
					// device id, user id, token and optional bind id as extras "0" to "3", with
					// result code 0.
					if (loginMode.equals("1")) {
						callback.onLoginSuccess(new User(devInfo.devId, ((LoginUser) result.data).id, ((LoginUser) result.data).token, 1, ((LoginUser) result.data).bindUserId));
						activity.finish();
					} else {
						Intent resultIntent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("0", devInfo.devId);
						bundle.putString("1", ((LoginUser) result.data).id);
						bundle.putString("2", ((LoginUser) result.data).token);
						if (((LoginUser) result.data).bindUserId != null){
							bundle.putString("3", ((LoginUser) result.data).bindUserId);
						}
						resultIntent.putExtras(bundle);
						activity.setResult(0, resultIntent);
						activity.finish();
					}
				}
			}
		}
	}

	/**
	 * Clears a saved token or removes the whole record, then logs out on the server only if no
	 * saved record under the same user id still holds a non-empty token.
	 */
	public class SyncAccountTask extends AsyncTask<Void, Void, ResultHolder.Result>{

		DevInfo devInfo;
		String token;
		String account;
		String userId;
		boolean tokenOnly;

		NeteaseApiClient loginService;

		/**
		 * With tokenOnly true only the token is cleared and the account stays listed. With
		 * false the whole account record is removed.
		 */
		public SyncAccountTask(AccountRecord account, DevInfo devInfo, boolean tokenOnly) {
			this.devInfo = devInfo;
			token = account.token;
			this.account = account.accountId;
			userId = account.channel;
			this.tokenOnly = tokenOnly;
			loginService = new NeteaseApiClient(activity, gameId);
		}

		@Override
		protected ResultHolder.Result doInBackground(Void... params) {
			ResultHolder.Result result;

			if (tokenOnly) {
				accountStore.clearAccountToken(userId, token);
			} else {
				accountStore.removeAccount(account, 1, token);
			}

		    // Any remaining record with a token for this user id ends the task with success and no
		    // server call.
		    ArrayList<AccountRecord> accounts = accountStore.getAccountsByName(userId);
		    for (AccountRecord db : accounts){
		    	if (db.token != null && !db.token.equals("")){
		    		result = new ResultHolder.Result().withData(null);
		    		return result;
		    	}
		    }

			try {
				// A null token leaves nothing to log out, and the result is still success.
				if (token != null) {
					loginService.logout(devInfo.devId, devInfo.devKeyBytes, token, userId);
				}

				result = new ResultHolder.Result().withData(null);
			} catch (ApiException e) {
				result = new ResultHolder.Result().withError(e.getErrorMessage());
			}
			return result;
		}

	}

	/**
	 * Opens the URL page in mode "3" with the game id, URL, config and a true flag, for request
	 * code 1. onActivityResult handles the reply.
	 */
	final void launchLoginPage(String url) {
		Intent intent = MpayLoginActionBarActivity.getLaunchIntent(activity, "3", null);
		Bundle bundle = new Bundle();
		bundle.putString("0", gameId);
		bundle.putString("1", url);
		bundle.putSerializable("2", config);
		bundle.putBoolean("3", true);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent,0x1);
	}

	/**
	 * Clears the saved token for the account and may log it out on the server.
	 */
	private void clearSavedToken(String loginAccount) {
		final AccountRecord account = accountStore.findAccount(loginAccount, 1);
		if (account != null) {
			new SyncAccountTask(account, accountStore.getDevInfo(), true).execute();
		}
	}

	// 已保存登录凭证的账号用随机占位密码填充密码框
	final void autoFillPasswordField() {
				// The placeholder is reset first, so a name with no saved token leaves
				// autoFillPassword null. The field is filled only when it is empty and the
				// non-empty name matches a saved account with a token. The random text is never
				// sent as a password, because isPasswordAutoFilled then sends the login down the
				// token path.
				autoFillPassword = null;
				if (passwordInput.getText().toString().equals("")) {
					final String loginAccount = ursInput.getText().toString();
					final AccountRecord account = findAccount(loginAccount);
					if (account != null && account.token != null && !loginAccount.equals("")) {
						autoFillPassword = CodecUtil.encode(CodecUtil.randomBytes(5));
						passwordInput.setText(autoFillPassword);
						passwordEdited = false;
					}
				}
	}

	private AccountRecord findAccount(String loginAccount) {
		for (AccountRecord account : accounts) {
			// The match ignores case, and the first match wins.
			if (account.accountId.equalsIgnoreCase(loginAccount)) {
				return account;
			}
		}
		return null;
	}

	private String encodePassword(String password) {
		try {
			// Digest of the password's GBK bytes, encoded by CodecUtil. If GBK is unsupported, the
			// plain password is returned instead.
			return CodecUtil.encode(CodecUtil.digest(password.getBytes("GBK")));
		} catch (UnsupportedEncodingException e) {
			ErrorLogger.logMessage("unsupported encoding");
			return password;
		}
	}

	private void initViews() {
		// Recorded so onConfigurationChanged rebuilds only when landscape state actually flips.
		isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		activity.setContentView(R.layout.netease_mpay__login_urs_login);

		ursInput = (AutoCompleteTextView) activity.findViewById(R.id.netease_mpay__login_urs);
		passwordInput = (EditText) activity.findViewById(R.id.netease_mpay__login_password);

		accountStore = new AccountStore(activity);

		clearUrsButton = (ImageView) activity.findViewById(R.id.netease_mpay__login_urs_deletion);
		clearPasswordButton = (ImageView) activity.findViewById(R.id.netease_mpay__login_password_deletion);

		loginButton = (Button) activity.findViewById(R.id.netease_mpay__login_login);

		registUrsLayout = (LinearLayout) activity.findViewById(R.id.netease_mpay__login_urs_regist_urs);

		registPhoneLayout = (LinearLayout) activity.findViewById(R.id.netease_mpay__login_urs_regist_phone);
		forgetPasswordLayout = (LinearLayout) activity.findViewById(R.id.netease_mpay__login_forget_password);
		backButton = (ImageView) activity.findViewById(R.id.netease_mpay__login_back);
		resources = activity.getResources();
		toaster = new ConfirmDialog(activity);
		ursList = (ListView) activity.findViewById(R.id.netease_mpay__login_urs_list);

		Intent intent = activity.getIntent();
        config = (MpayConfig) intent.getSerializableExtra("1");
        // Orientation is forced only when a config was passed.
        if (config!=null) OrientationUtil.setOrientation(activity, config.mScreenOrientation);
		gameId = intent.getStringExtra("0");

		loginMode = intent.getStringExtra("2");
		// Mode "1" needs both a registered callback and a game id. Without them the activity
		// finishes at once, and bindListeners then does nothing because the activity is finishing.
		if (loginMode.equals("1")) {
			long callbackSerial = intent.getLongExtra("3", -1);
			callback = callbackSerial == -1 ? null : MpayApi.sAuthenticationCallbacks.get(callbackSerial);
			if (callback == null || gameId == null) {
				activity.setResult(0);
				activity.finish();
				return;
			}
		} else {
			// Outside mode "1", an optional preset account comes from extra "5" and an optional
			// tip from extra "4", shown at once.
			defaultUrs = intent.getStringExtra("5");
			final String tipMessage = intent.getStringExtra("4");
			if (tipMessage != null) {
				showTip(tipMessage, 2000);
			}
		}

		accountStore.clearDeprecatedStore();

		// Read after clearDeprecatedStore, so only current store data is loaded.
		accountInfo = accountStore.getGameConfig();
		accounts = accountStore.getAccountsByType(1);

	}

	private void bindUrsDropdown() {
		// This local list of names hides the ursList field inside this method; the text watcher
		// below reaches the field as UrsLoginPage.this.ursList.
		ArrayList<String> ursList = new ArrayList<String>();
		for (AccountRecord account : accounts) {
			ursList.add(account.accountId);
		}

		if (defaultUrs != null) {
			ursInput.setCursorVisible(false);
		}

		// Prefill only a blank form when saved accounts exist. A null defaultUrs empties the field
		// instead of choosing an account.
		if (ursInput.getText().toString().equals("") && passwordInput.getText().toString().equals("") && ursList.size() != 0) {
			fillUrs(defaultUrs, false, true);
		}

		dropdownWatcher = AutoCompleteHelper.attach(activity, ursInput,
				R.layout.netease_mpay__login_dropdown_urs_item, R.id.netease_mpay__login_username,
				ursList.toArray(new String[ursList.size()]), null);

		// With the dropdown disabled, the watcher is detached; tapping the field still toggles the
		// popup.
		if (!AutoCompleteHelper.isDropdownEnabled(activity)) {
			ursInput.removeTextChangedListener(dropdownWatcher);
		}

		ursInput.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final String loginAccount = ((TextView) view.findViewById(R.id.netease_mpay__login_username)).getText().toString();
				fillUrs(loginAccount, false, false);
			}

		});

		ursInput.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateUrsClearButton();

				if (hasFocus) {
					// Gaining focus can open the dropdown, so it is held off for 700 ms.
					suppressDropdown();
				}
			}

		});

		clearUrsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ursInput.setText("");
			}
		});
		ursInput.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the field toggles the suggestion popup.
				if(ursInput.isPopupShowing()){
					ursInput.dismissDropDown();
				}else{
					ursInput.showDropDown();
				}
			}
		});

		ursInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit of the account name hides the account list view.
				UrsLoginPage.this.ursList.setVisibility(View.GONE);

				updateUrsClearButton();
				// An empty field or an untouched placeholder is replaced with a placeholder for
				// the new name, while a typed password is kept.
				if (passwordInput.getText().toString().equals("") || isPasswordAutoFilled()) {
					passwordInput.setText("");
					autoFillPasswordField();
				}

			}
		});
	}

	final void updateUrsClearButton() {
	    String urs = ursInput.getText().toString();
	    // Same rule as toggleClearButton: the button is visible only with focus and non-empty
	    // text.
	    if (ursInput.isFocused() && urs != null && !urs.equals(""))
	        clearUrsButton.setVisibility(View.VISIBLE);
	    else
	        clearUrsButton.setVisibility(View.GONE);
	}

    final void suppressDropdown(){
    	suppressDropdownFor(700);
    }

	private void bindPasswordListeners() {
		passwordInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				toggleClearButton(passwordInput, clearPasswordButton);
				// Any text other than the placeholder, including an empty field, marks the
				// password as edited. The flag stays set until autoFillPasswordField resets it.
				if (!passwordEdited && !passwordInput.getText().toString().equals(autoFillPassword)) {
					passwordEdited = true;
				}
			}
		});
		passwordInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				toggleClearButton(passwordInput, clearPasswordButton);
			}
		});
		clearPasswordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordInput.setText("");
			}
		});
	}

	final boolean isPasswordAutoFilled() {
		final String password = passwordInput.getText().toString();
		// True only while the field shows the untouched placeholder. After an edit it stays false,
		// even if the same text is typed back.
		return autoFillPassword != null && autoFillPassword.equals(password) && !passwordEdited;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (loginMode.equals("1")){
			handleLoginResult(requestCode, resultCode, data);
		} else {
			handleForwardResult(requestCode, resultCode, data);
		}

	}

	private void handleLoginResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, from launchLoginPage, is handled; results for codes 2 and 3 from
		// the registration and forgot-password pages change nothing here.
		if (requestCode == 0x1) {
			if (resultCode == 0) {
				if (data != null) {
					Intent result = new Intent();
					result.putExtras(data);
					String deviceId = data.getStringExtra("0");
					String accountId = data.getStringExtra("1");
					String token = data.getStringExtra("2");
					String bindUserId = data.getStringExtra("3");
					// The account type defaults to 1 when extra "5" is missing.
					int accountType = data.getIntExtra("5", 1);
					if (callback != null) {
						callback.onLoginSuccess(new User(deviceId, accountId, token, accountType, bindUserId));
					}
					activity.setResult(resultCode);
					activity.finish();
				}
			} else if (resultCode == 1) {
				// Result code 1 tells the callback that the dialog was closed, then finishes with
				// the same code.
				callback.onDialogFinish();
				activity.setResult(resultCode);
				activity.finish();
			}
		}
	}

	private void handleForwardResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0x1) {
			if (resultCode == 0) {
				if (data != null) {
					// The extras are copied into a new intent and passed on with result code 0.
					Intent result = new Intent();
					result.putExtras(data);
					activity.setResult(0, result);
					activity.finish();
				}
			} else if (resultCode == 1) {
				activity.setResult(1);
				activity.finish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Removing before any re-add keeps the watcher from being attached twice.
		ursInput.removeTextChangedListener(dropdownWatcher);
		if (AutoCompleteHelper.isDropdownEnabled(activity)) {
			ursInput.addTextChangedListener(dropdownWatcher);
		} else {
			ursInput.dismissDropDown();
		}
		// True when the current landscape state differs from the one recorded at the last
		// initViews.
		boolean uiChanged = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE != isLandscape;
		if (uiChanged) {
			// Rebuilding sets a new content view, so every view reference and listener must be set
			// up again.
			initViews();
			bindListeners();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    this.activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		// The theme is set again before initViews inflates the layout.
		this.activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);

		super.onPostCreate(savedInstanceState);

		initViews();
		bindListeners();
	}

	private void bindListeners() {
		// Binding is skipped when initViews finished the activity in mode "1".
		if (!isActivityFinishing()) {
			bindUrsDropdown();
			bindPasswordListeners();

			loginButton.setOnClickListener(new LoginClickListener());
			registUrsLayout.setOnClickListener(new RegistUrsClickListener(this));

			registPhoneLayout.setOnClickListener(new RegistPhoneClickListener(this));

			forgetPasswordLayout.setOnClickListener(new ForgetPasswordClickListener(this));

			// In mode "1" the back button is hidden; otherwise it finishes with result code 1.
			if (loginMode.equals("1")){
				backButton.setVisibility(View.INVISIBLE);
			} else {
				backButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.setResult(1);
						activity.finish();
					}
				});
			}

			updateUrsClearButton();
			toggleClearButton(passwordInput, clearPasswordButton);

			activity.findViewById(R.id.netease_mpay__login_cancel_login).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.setResult(1);
					activity.finish();
				}

			});
		}
	}

	private void showTip(String tip, int duration) {
		toaster.show(tip);
	}

	/**
	 * clearPassword forces the password to be cleared and the placeholder to be refilled. With
	 * suppressDropdown true, the dropdown that setText would pop up is suppressed for 700 ms.
	 */
	private void fillUrs(final String loginAccount, boolean clearPassword, boolean suppressDropdown){
		// setText is skipped when the name already matches, so the text watchers do not fire
		// again.
		if (loginAccount == null) {
			ursInput.setText("");
		} else if (!ursInput.getText().toString().equals(loginAccount)) {
			ursInput.setText(loginAccount);
		}

		// This mirrors the account watcher: the password is replaced only when forced or when it
		// is empty.
		if (clearPassword || passwordInput.getText().toString().equals("")){
			passwordInput.setText("");
			autoFillPasswordField();
		}

		updateUrsClearButton();

		if(suppressDropdown) {
			suppressDropdown();
		};
	}

	private class LoginClickListener extends ActionButtonListener {

		@Override
		public void onClick(View v) {
			// Checks run in order: empty name, invalid format, empty password, then the login
			// itself.
			AutoCompleteHelper.hideDropDown(ursInput);
			ApiConfig.hideSoftInput(activity, v.getWindowToken());
			final String loginAccount = ursInput.getText().toString();
			if (loginAccount.equals("")) {
				showTip(resources.getString(R.string.netease_mpay__login_login_failed_urs_empty), 2000);
			} else if (!AccountValidator.isValidAccount(loginAccount)) {
				if (AccountValidator.isPhoneNumber(loginAccount)) {
					// A bare phone number gets a hint showing the number with the mail suffix
					// appended.
					showTip(resources.getString(R.string.netease_mpay__login_login_failed_phone_urs_imcomplete)
							+ "\n" + loginAccount + "@163.com", 2000);
				} else {
					showTip(resources.getString(R.string.netease_mpay__login_login_failed_urs_format_error),
							2000);
				}
			} else if (passwordInput.getText().toString().length() == 0){
				showTip(resources.getString(R.string.netease_mpay__login_login_failed_password_empty),
	                      2000);
				// An empty password also clears any saved token for this account, so the next
				// login must use a typed password.
				clearSavedToken(loginAccount);
				passwordInput.requestFocus();
			}else {
				new LoginTask().execute();
			}

		}
	}
}
