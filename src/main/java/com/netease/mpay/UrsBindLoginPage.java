/*
 * Runs an account-and-password screen that binds the stored default account, which must have login
 * type 2 and hold a token, to the typed account. onPostCreate calls initViews, which inflates the
 * layout and reads intent extras ("0" game id, "1" config, "2" mode, "3" callback key), then
 * initListeners, which wires the inputs and buttons. The bind button validates the input and
 * starts BindLoginTask. That task snapshots the fields on the UI thread, registers the device if
 * needed, calls loginWithBinding off the UI thread and updates AccountStore. In mode 2 the outcome
 * goes to an AuthenticationCallback and token expiry shows a dialog; in other modes the outcome
 * becomes the activity result.
 */
package com.netease.mpay;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.netease.mpay.widget.ApiConfig;
import com.netease.mpay.widget.AutoCompleteHelper;
import com.netease.mpay.widget.DeviceUtil;
import com.netease.mpay.widget.CodecUtil;
import com.netease.mpay.widget.ConfirmDialog;
import com.netease.mpay.widget.R;

import java.io.UnsupportedEncodingException;

public class UrsBindLoginPage extends ActivityHandler
{
  AutoCompleteTextView ursInput;
  Resources resources;
  ImageView ursDeleteButton;
  EditText passwordInput;
  ImageView passwordDeleteButton;
  ListView ursList;
  MpayConfig config;
  /**
   * Comes from intent extra "2" and stays -1 when that extra is missing. Value 2 hides the back
   * button and requires authCallback. In mode 2, success and token expiry are routed through the
   * callback instead of a plain activity result.
   */
  int mode = -1;
  String gameId;
  /**
   * Looked up in MpayApi.sAuthenticationCallbacks by the long in extra "3". It is null when that
   * extra is absent (-1).
   */
  AuthenticationCallback authCallback;
  private Button bindButton;
  private LinearLayout registerLayout;
  private LinearLayout forgetPasswordLayout;
  private ImageView backButton;
  private TextWatcher dropdownWatcher;
  private ConfirmDialog dialog;
  /**
   * Holds the orientation seen by the last initViews call, so onConfigurationChanged rebuilds only
   * on a real landscape/portrait flip.
   */
  private boolean isLandscape = false;
  AccountStore accountStore;
  /**
   * The store's default account at the time initViews ran. bind reads its login type, token and
   * channel, and removes it after a successful bind.
   */
  AccountStore.AccountRecord currentAccount;

  public UrsBindLoginPage(FragmentActivity activity)
  {
    super(activity);
  }

  /**
   * Starts an AutoCompleteDismissTask that keeps the dropdown closed for up to timeoutMillis from
   * now.
   */
  private void suppressDropdownFor(long timeoutMillis)
  {
    // The start point is elapsed time since boot, so changes to the wall clock do not affect the
    // window.
    new AutoCompleteDismissTask(this, SystemClock.elapsedRealtime(), timeoutMillis);
  }

  /**
   * Reads extras "0" to "3" back in the order onResult stores them: device id, user id, token,
   * bind user id. When authCallback exists it receives a User built from them; the method then
   * sets resultCode and finishes. With null data nothing happens and the activity stays open. A
   * missing "3" extra gives a null bind user id.
   */
  private void finishWithBindResult(Intent data, int resultCode)
  {
    if (data != null)
    {
      String deviceId = data.getStringExtra("0");
      String userId = data.getStringExtra("1");
      String token = data.getStringExtra("2");
      String bindUserId = data.getStringExtra("3");
      if (this.authCallback != null)
        this.authCallback.onGuestBindSuccess(new User(deviceId, userId, token, 1, bindUserId));
      this.activity.setResult(resultCode);
      this.activity.finish();
    }
  }

  /**
   * The clear button shows only while the field is focused and non-empty.
   */
  void updateDeleteButton(EditText input, ImageView clearButton)
  {
    if ((!input.getText().toString().equals("")) && (input.isFocused()))
    {
      clearButton.setVisibility(View.VISIBLE);
      return;
    }
    clearButton.setVisibility(View.GONE);
  }

  /**
   * Every message goes to the single ConfirmDialog created in initViews, so this must not be
   * called before initViews has run.
   */
  private void showMessage(String message, int duration)
  {
    this.dialog.show(message);
  }

  /**
   * A null account clears the field. setText is called only when the text differs, so the attached
   * text watchers are not fired again for an unchanged value. The clear button is refreshed either
   * way, and suppressDropdown runs only on request.
   */
  void setUrsText(String urs, boolean suppressDropdown)
  {
    if (urs == null)
      this.ursInput.setText("");
    else if (!this.ursInput.getText().toString().equals(urs))
      this.ursInput.setText(urs);
    refreshUrsDeleteButton();
    if (suppressDropdown)
      suppressDropdown();
  }

  /**
   * The password is encoded as GBK bytes, then digested and hex-encoded.
   */
  private String encryptPassword(String password)
  {
    try
    {
      // getBytes("GBK") is the only call here declared to throw UnsupportedEncodingException. If
      // it throws, password is never reassigned and the input is returned as it came.
      password = CodecUtil.encode(CodecUtil.digest(password.getBytes("GBK")));
    }
    catch (UnsupportedEncodingException e)
    {
      // falls back to the plain text
      ErrorLogger.logMessage("unsupported encoding");
    }
    return password;
  }

  private void initViews()
  {
    // Remembered so onConfigurationChanged can tell whether the orientation really flipped.
    this.isLandscape = this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    // setContentView inflates a new view tree, so every view field below must be looked up again.
    // This is what lets onConfigurationChanged call initViews a second time.
    this.activity.setContentView(R.layout.netease_mpay__login_bind_urs_login);
    this.ursInput = ((AutoCompleteTextView)this.activity.findViewById(R.id.netease_mpay__login_urs));
    this.passwordInput = ((EditText)this.activity.findViewById(R.id.netease_mpay__login_password));
    // A fresh AccountStore is created on each call, and currentAccount is re-read from it below.
    this.accountStore = new AccountStore(this.activity);
    this.ursDeleteButton = ((ImageView)this.activity.findViewById(R.id.netease_mpay__login_urs_deletion));
    this.passwordDeleteButton = ((ImageView)this.activity.findViewById(R.id.netease_mpay__login_password_deletion));
    this.bindButton = ((Button)this.activity.findViewById(R.id.netease_mpay__login_bind));
    this.registerLayout = ((LinearLayout)this.activity.findViewById(R.id.netease_mpay__login_urs_regist_urs));
    this.forgetPasswordLayout = ((LinearLayout)this.activity.findViewById(R.id.netease_mpay__login_forget_password));
    this.backButton = ((ImageView)this.activity.findViewById(R.id.netease_mpay__login_back));
    this.resources = this.activity.getResources();
    this.dialog = new ConfirmDialog(this.activity);
    this.ursList = ((ListView)this.activity.findViewById(R.id.netease_mpay__login_urs_list));
    Intent intent = this.activity.getIntent();
    // The config extra may be missing; the screen orientation is forced only when it is present.
    this.config = ((MpayConfig)intent.getSerializableExtra("1"));
    if (this.config != null)
      OrientationUtil.setOrientation(this.activity, this.config.mScreenOrientation);
    this.gameId = intent.getStringExtra("0");
    this.currentAccount = this.accountStore.getDefaultAccount();
    this.mode = intent.getIntExtra("2", -1);
    long callbackKey = intent.getLongExtra("3", -1L);
    // -1 serves both as the default for a missing extra and as the marker for "no callback".
    if (callbackKey == -1L)
      this.authCallback = null;
    else
      this.authCallback = MpayApi.sAuthenticationCallbacks.get(callbackKey);
    // Mode 2 reports only through the callback, so without one the screen finishes at once with
    // result 0. initListeners then sees the activity finishing and wires nothing.
    if ((this.mode == 2) && (this.authCallback == null))
    {
      this.activity.setResult(0);
      this.activity.finish();
    }
  }

  private void initListeners()
  {
    if (isActivityFinishing())
      return;
    initUrsInput();
    initPasswordInput();
    this.bindButton.setOnClickListener(new LoginClickListener());
    this.registerLayout.setOnClickListener(new RegisterClickHandler(this));
    this.forgetPasswordLayout.setOnClickListener(new BindForgetPasswordClickListener(this));
    this.backButton.setOnClickListener(new CancelClickHandler(this));
    // In mode 2 the back arrow is hidden; the cancel view wired below and the system back key
    // remain available.
    if (this.mode == 2)
      this.backButton.setVisibility(View.GONE);
    // Both clear buttons are synced once with the starting text and focus, since TextWatchers only
    // react to later changes.
    refreshUrsDeleteButton();
    updateDeleteButton(this.passwordInput, this.passwordDeleteButton);
    this.activity.findViewById(R.id.netease_mpay__login_cancel_login).setOnClickListener(new FinishClickListener(this));
  }

  private void initUrsInput()
  {
    // The returned dropdown watcher is kept in a field so onConfigurationChanged can detach it and
    // re-attach it.
    this.dropdownWatcher = AutoCompleteHelper.attach(this.activity, this.ursInput, R.layout.netease_mpay__login_dropdown_urs_item, Integer.valueOf(R.id.netease_mpay__login_username), null, null);
    // When the dropdown is disabled, the watcher is removed right after attach. The item-click,
    // focus, click and text listeners below stay in place.
    if (!AutoCompleteHelper.isDropdownEnabled(this.activity))
      this.ursInput.removeTextChangedListener(this.dropdownWatcher);
    this.ursInput.setOnItemClickListener(new SuggestionItemClickListener(this));
    this.ursInput.setOnFocusChangeListener(new UrsFocusChangeListener(this));
    this.ursDeleteButton.setOnClickListener(new ClearAllClickListener(this));
    this.ursInput.setOnClickListener(new CursorShowListener(this));
    this.ursInput.addTextChangedListener(new UrsTextWatcher(this));
  }

  private void initPasswordInput()
  {
    this.passwordInput.addTextChangedListener(new PasswordTextWatcher(this));
    this.passwordInput.setOnFocusChangeListener(new PasswordFocusChangeListener(this));
    this.passwordDeleteButton.setOnClickListener(new ClearPasswordClickListener(this));
  }

  final void suppressDropdown()
  {
    // The dropdown is kept closed for up to 700 ms.
    suppressDropdownFor(700L);
  }

  final void refreshUrsDeleteButton()
  {
    String urs = this.ursInput.getText().toString();
    // Also called from setUrsText after programmatic changes, so the button tracks both typing and
    // text set by code.
    if ((this.ursInput.isFocused()) && (urs != null) && (!urs.equals("")))
    {
      this.ursDeleteButton.setVisibility(View.VISIBLE);
      return;
    }
    this.ursDeleteButton.setVisibility(View.GONE);
  }

  private void showTokenExpiredDialog()
  {
    // The only button carries a fixed string label rather than a resource and runs
    // LogoutConfirmListener; this screen itself stays open.
    new ConfirmDialog(this.activity).show(this.resources.getString(R.string.netease_mpay__login_login_failed_token_expired), "重新登录", new LogoutConfirmListener(this));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 1 is handled; any other request leaves this screen as it is.
    if (requestCode != 1)
      return;
    // In mode 2, result 0 is reported through finishWithBindResult and result 3 shows the
    // token-expired dialog. Every other code is ignored and the screen stays.
    if (this.mode == 2)
    {
      if (resultCode == 0)
        finishWithBindResult(data, resultCode);
      else if (resultCode == 3)
        showTokenExpiredDialog();
    }
    else if ((resultCode != 0) && (resultCode != 3))
    {
      // In other modes, result 1 is passed on without data and codes other than 0, 1 and 3 are
      // ignored.
      if (resultCode == 1)
      {
        this.activity.setResult(1);
        this.activity.finish();
      }
    }
    else if (data != null)
    {
      // Results 0 and 3 are forwarded with a copy of the returned extras and the same code. For
      // example, code 3 with data finishes this screen with 3. With null data nothing happens.
      Intent result = new Intent();
      result.putExtras(data);
      this.activity.setResult(resultCode, result);
      this.activity.finish();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // The watcher is removed first so re-adding it never registers it twice. It is then attached
    // only if the dropdown is currently enabled; otherwise any open dropdown is closed.
    this.ursInput.removeTextChangedListener(this.dropdownWatcher);
    if (AutoCompleteHelper.isDropdownEnabled(this.activity))
      this.ursInput.addTextChangedListener(this.dropdownWatcher);
    else
      this.ursInput.dismissDropDown();
    int orientation = this.activity.getResources().getConfiguration().orientation;
    // A full rebuild happens only when landscape-ness differs from what initViews recorded. The
    // new views start from the layout, so this code does not copy over text typed before the flip.
    if (this.isLandscape != (orientation == Configuration.ORIENTATION_LANDSCAPE))
    {
      initViews();
      initListeners();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Only the theme is set here; views and listeners are built in onPostCreate.
    this.activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState)
  {
    this.activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
    super.onPostCreate(savedInstanceState);
    // initViews must run before initListeners, because initListeners uses the view fields and mode
    // it sets.
    initViews();
    initListeners();
  }

  @Override
  public boolean handleBackPressed()
  {
    // Result 2 is set before delegating, so it is what the caller gets if the base handler
    // finishes the activity. In mode 2 the callback is also told the dialog is ending.
    this.activity.setResult(2);
    if ((this.mode == 2) && (this.authCallback != null))
      this.authCallback.onDialogFinish();
    return super.handleBackPressed();
  }

  /**
   * Raw AsyncTask. onPreExecute snapshots input and device data on the UI thread and shows a
   * progress dialog. doInBackground runs bind, turning any ApiException into an error Result.
   * onPostExecute dismisses the dialog and decides the outcome. A new instance is created per
   * click, since an AsyncTask can execute only once.
   */
  private class BindLoginTask extends AsyncTask
  {
    String urs;
    String password;
    String encryptedPassword;
    String resolution;
    AccountStore.DevInfo devInfo;
    NeteaseApiClient apiClient;
    int versionCode;
    ConfirmDialog.ProgressDialogBuilder progressDialog;
    /**
     * Written during bind on the background thread and read in onResult; AsyncTask makes fields
     * written in doInBackground visible in onPostExecute. True means the failure is handled as an
     * expired login.
     */
    private boolean loginExpired = false;

    private BindLoginTask()
    {
    }

    private ResultHolder.Result bind() throws NeteaseApiClient.ApiException
    {
      // The bind needs the current account to have login type 2 and a token. Otherwise the failure
      // is marked as expired before any network call is made.
      if ((UrsBindLoginPage.this.currentAccount.loginType != 2) || (UrsBindLoginPage.this.currentAccount.token == null))
      {
        this.loginExpired = true;
        throw new NeteaseApiClient.ApiException(UrsBindLoginPage.this.resources.getString(R.string.netease_mpay__login_bind_login_failed_login_expired));
      }
      // Three cases apply. A stored id, key and secret are used as they are. An id and key without
      // a secret are saved again together with the current IMEI. A missing record, key or id
      // triggers device registration below.
      if ((this.devInfo != null) && (this.devInfo.devKeyBytes != null) && (this.devInfo.devId != null))
      {
        if (this.devInfo.devSecret == null)
        {
          String imeiCode = DeviceUtil.getImei(UrsBindLoginPage.this.activity);
          UrsBindLoginPage.this.accountStore.saveDevInfo(this.devInfo.devId, this.devInfo.devKeyBytes, this.devInfo.devToken, imeiCode);
        }
      }
      else
      {
        // no stored device credentials yet: register this device first
        String imeiCode = DeviceUtil.getImei(UrsBindLoginPage.this.activity);
        // Registration sends the app version code (-1 if unknown), the encoded Android ID, the
        // model, the SDK level, the screen resolution and the IMEI. The returned id, key and
        // device id are stored.
        NeteaseApiClient.DeviceInfo registeredDevice = this.apiClient.registerDevice(this.versionCode, CodecUtil.encode(DeviceUtil.getAndroidId(UrsBindLoginPage.this.activity)), Build.MODEL, Build.VERSION.SDK_INT, this.resolution, imeiCode);
        UrsBindLoginPage.this.accountStore.saveDevInfo(registeredDevice.id, registeredDevice.key, registeredDevice.ursDeviceId, imeiCode);
      }
      // Re-read from the store so that every path logs in with the stored values, including any
      // just saved.
      this.devInfo = UrsBindLoginPage.this.accountStore.getDevInfo();
      NeteaseApiClient.LoginUser user;
      try
      {
        // Sends the device credentials, the typed account, the digested password, a checksum of
        // the plain password, and the current account's channel and token.
        user = this.apiClient.loginWithBinding(this.devInfo.devId, this.devInfo.devKeyBytes, this.urs, this.encryptedPassword, this.devInfo.devSecret, CodecUtil.checksum(this.password), UrsBindLoginPage.this.currentAccount.channel, UrsBindLoginPage.this.currentAccount.token);
      }
      catch (NeteaseApiClient.ApiException e)
      {
        // Error code 2 clears the stored device info and account tokens; code 4 marks the login as
        // expired. Either way the exception is rethrown and becomes an error Result.
        if (e.isCode2())
        {
          UrsBindLoginPage.this.accountStore.clearDevInfo();
          UrsBindLoginPage.this.accountStore.clearAccountTokens();
        }
        else if (e.isCode4())
        {
          this.loginExpired = true;
        }
        throw e;
      }
      // On success the new account is saved from the returned user. The old account is removed by
      // id, type and token, and cached app info and guide state are cleared.
      UrsBindLoginPage.this.accountStore.addLoginAccount(user.id, this.urs, user.token, user.loginType, user.bindUserId, true, true);
      UrsBindLoginPage.this.accountStore.removeAccount(UrsBindLoginPage.this.currentAccount.accountId, UrsBindLoginPage.this.currentAccount.loginType, UrsBindLoginPage.this.currentAccount.token);
      UrsBindLoginPage.this.accountStore.clearAppInfo();
      UrsBindLoginPage.this.accountStore.clearGuideState();
      // The history entry for this game id is removed only when the SD card is available and such
      // an entry exists.
      if (AccountHistory.isSdcardAvailable())
      {
        AccountHistory history = new AccountHistory(UrsBindLoginPage.this.activity);
        if (history.findAccount(UrsBindLoginPage.this.gameId) != null)
          history.removeAccount(history.findAccount(UrsBindLoginPage.this.gameId));
      }
      return new ResultHolder.Result().withData(user);
    }

    protected ResultHolder.Result loadInBackground(Integer... params)
    {
      ResultHolder.Result result;
      try
      {
        result = bind();
      }
      catch (NeteaseApiClient.ApiException e)
      {
        // Only ApiException is turned into an error Result carrying its message; any other
        // exception propagates out of the task.
        result = new ResultHolder.Result().withError(e.getErrorMessage());
      }
      return result;
    }

    protected void onResult(ResultHolder.Result result)
    {
      super.onPostExecute(result);
      // The dialog is dismissed before the finishing check, so it is closed even when the activity
      // is going away.
      this.progressDialog.dismissAllowingStateLoss();
      if (UrsBindLoginPage.this.isActivityFinishing())
        return;
      // On failure the error message is always shown, and only an expired login goes further. In
      // mode 2 it also shows the token-expired dialog and stays open. Other modes finish with
      // result 3 and the old account's channel in extra "4".
      if (!result.hasData)
      {
        UrsBindLoginPage.this.showMessage(result.error, 2000);
        if (this.loginExpired)
        {
          Intent resultIntent = new Intent();
          Bundle bundle = new Bundle();
          bundle.putString("4", UrsBindLoginPage.this.currentAccount.channel);
          resultIntent.putExtras(bundle);
          if (UrsBindLoginPage.this.mode == 2)
          {
            UrsBindLoginPage.this.showTokenExpiredDialog();
          }
          else
          {
            UrsBindLoginPage.this.activity.setResult(3, resultIntent);
            UrsBindLoginPage.this.activity.finish();
          }
        }
      }
      else
      {
        // The success extras are "0" device id, "1" user id, "2" token, "3" bind user id (only
        // when present) and "4" channel. Mode 2 hands them to finishWithBindResult with code 0;
        // other modes finish with result 0.
        LoginController.showWelcome(UrsBindLoginPage.this.activity, this.urs, 1);
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("0", this.devInfo.devId);
        bundle.putString("1", ((NeteaseApiClient.LoginUser)result.data).id);
        bundle.putString("2", ((NeteaseApiClient.LoginUser)result.data).token);
        if (((NeteaseApiClient.LoginUser)result.data).bindUserId != null)
          bundle.putString("3", ((NeteaseApiClient.LoginUser)result.data).bindUserId);
        bundle.putString("4", UrsBindLoginPage.this.currentAccount.channel);
        resultIntent.putExtras(bundle);
        if (UrsBindLoginPage.this.mode == 2)
        {
          UrsBindLoginPage.this.finishWithBindResult(resultIntent, 0);
        }
        else
        {
          UrsBindLoginPage.this.activity.setResult(0, resultIntent);
          UrsBindLoginPage.this.activity.finish();
        }
      }
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
      // execute is only called with new Integer[0], so the runtime array is an Integer[] and this
      // cast holds.
      return loadInBackground((Integer[])params);
    }

    @Override
    protected void onPostExecute(Object result)
    {
      onResult((ResultHolder.Result)result);
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      // This runs on the UI thread, so the views and activity are read here and the background
      // work uses only these copies.
      this.urs = UrsBindLoginPage.this.ursInput.getText().toString();
      this.password = UrsBindLoginPage.this.passwordInput.getText().toString();
      this.encryptedPassword = UrsBindLoginPage.this.encryptPassword(this.password);
      this.devInfo = UrsBindLoginPage.this.accountStore.getDevInfo();
      this.resolution = DeviceUtil.getScreenResolution(UrsBindLoginPage.this.activity);
      this.apiClient = new NeteaseApiClient(UrsBindLoginPage.this.activity, UrsBindLoginPage.this.gameId);
      PackageManager packageManager = UrsBindLoginPage.this.activity.getPackageManager();
      try
      {
        // A failed package lookup leaves the version code at -1, which is still sent if
        // registration happens.
        this.versionCode = packageManager.getPackageInfo(UrsBindLoginPage.this.activity.getPackageName(), 0).versionCode;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        this.versionCode = -1;
      }
      this.progressDialog = ConfirmDialog.ProgressDialogBuilder.create(R.layout.netease_mpay__login_progress_dialog, R.id.netease_mpay__login_text, UrsBindLoginPage.this.resources.getString(R.string.netease_mpay__login_bind_login_in_progress), null, false);
      // Shown allowing state loss, which pairs with the dismissAllowingStateLoss call in onResult.
      this.progressDialog.showAllowStateLoss(UrsBindLoginPage.this.activity.getSupportFragmentManager(), "progress_dialog");
    }
  }

  private class LoginClickListener extends ApiConfig.ActionButtonListener
  {
    private LoginClickListener()
    {
    }

    @Override
    public void onClick(View view)
    {
      // The dropdown and soft keyboard are closed before any validation runs.
      AutoCompleteHelper.hideDropDown(UrsBindLoginPage.this.ursInput);
      ApiConfig.hideSoftInput(UrsBindLoginPage.this.activity, view.getWindowToken());
      String urs = UrsBindLoginPage.this.ursInput.getText().toString();
      // Checks run in order and stop at the first failure: empty account, invalid account, then
      // empty password. Only input that passes all three starts a new BindLoginTask.
      if (urs.equals(""))
      {
        UrsBindLoginPage.this.showMessage(UrsBindLoginPage.this.resources.getString(R.string.netease_mpay__login_login_failed_urs_empty), 2000);
      }
      else if (!AccountValidator.isValidAccount(urs))
      {
        // An invalid account that looks like a phone number gets a hint showing it with "@163.com"
        // appended; any other invalid account gets the format error.
        if (AccountValidator.isPhoneNumber(urs))
          UrsBindLoginPage.this.showMessage(UrsBindLoginPage.this.resources.getString(R.string.netease_mpay__login_login_failed_phone_urs_imcomplete) + "\n" + urs + "@163.com", 2000);
        else
          UrsBindLoginPage.this.showMessage(UrsBindLoginPage.this.resources.getString(R.string.netease_mpay__login_login_failed_urs_format_error), 2000);
      }
      else if (UrsBindLoginPage.this.passwordInput.getText().toString().length() == 0)
      {
        UrsBindLoginPage.this.showMessage(UrsBindLoginPage.this.resources.getString(R.string.netease_mpay__login_login_failed_password_empty), 2000);
        // After the message, focus moves to the empty password field.
        UrsBindLoginPage.this.passwordInput.requestFocus();
      }
      else
      {
        new BindLoginTask().execute(new Integer[0]);
      }
    }
  }
}
