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
import com.netease.mpay.widget.CodecUtil;
import com.netease.mpay.widget.R;

import java.io.UnsupportedEncodingException;

/**
 * Binds the current guest account to a URS login. It collects the URS and password, runs
 * BindLoginTask, and reports the outcome through setResult or the authentication callback.
 */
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
   * Launch mode from intent extra "2", or -1 when the extra is absent. In mode 2 the back button
   * is hidden, a callback is required, and success is reported through the callback.
   */
  int mode = -1;
  String gameId;
  AuthenticationCallback authCallback;
  private Button bindButton;
  private LinearLayout registerLayout;
  private LinearLayout forgetPasswordLayout;
  private ImageView backButton;
  private TextWatcher dropdownWatcher;
  private com.netease.mpay.widget.ConfirmDialog dialog;
  private boolean isLandscape = false;
  AccountStore accountStore;
  AccountStore.AccountRecord currentAccount;

  public UrsBindLoginPage(FragmentActivity paramFragmentActivity)
  {
    super(paramFragmentActivity);
  }

  /**
   * Hands the current elapsed-realtime stamp and the delay in milliseconds to AutoCompleteDismissTask.
   */
  private void showDropdownAfter(long paramLong)
  {
    long l1 = SystemClock.elapsedRealtime();
    new AutoCompleteDismissTask(this, l1, paramLong);
  }

  /**
   * Acts only when an intent is given; a null intent leaves the activity open and the callback
   * unnotified. Extras "0" to "3" fill the User, with 1 as the fixed fourth argument.
   */
  private void finishWithBindResult(Intent paramIntent, int paramInt)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getStringExtra("0");
      String str2 = paramIntent.getStringExtra("1");
      String str3 = paramIntent.getStringExtra("2");
      String str4 = paramIntent.getStringExtra("3");
      if (this.authCallback != null)
        this.authCallback.onGuestBindSuccess(new User(str1, str2, str3, 1, str4));
      this.activity.setResult(paramInt);
      this.activity.finish();
    }
  }

  /**
   * The clear button shows only while the field is focused and non-empty. 0 is VISIBLE and 8 is
   * GONE.
   */
  void updateDeleteButton(EditText paramEditText, ImageView paramImageView)
  {
    if ((!paramEditText.getText().toString().equals("")) && (paramEditText.isFocused()))
    {
      paramImageView.setVisibility(0);
      return;
    }
    paramImageView.setVisibility(8);
  }

  /**
   * The int argument is ignored; every message is shown as a toast through the shared dialog.
   */
  private void showMessage(String paramString, int paramInt)
  {
    this.dialog.show(paramString);
  }

  /**
   * A null value clears the field. Equal text is not set again, so text watchers do not fire for
   * an unchanged value.
   */
  void setUrsText(String paramString, boolean paramBoolean)
  {
    if (paramString == null)
      this.ursInput.setText("");
    else if (!this.ursInput.getText().toString().equals(paramString))
      this.ursInput.setText(paramString);
    refreshUrsDeleteButton();
    if (paramBoolean)
      showDropdownLater();
  }

  /**
   * The password is encoded as GBK bytes, then digested and hex-encoded.
   */
  private String encryptPassword(String paramString)
  {
    try
    {
      paramString = CodecUtil.encode(CodecUtil.digest(paramString.getBytes("GBK")));
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
      // falls back to the plain text
      ErrorLogger.logMessage("unsupported encoding");
    }
    return paramString;
  }

  private void initViews()
  {
    // Remembered so onConfigurationChanged can tell whether the orientation really flipped. 2 is
    // ORIENTATION_LANDSCAPE.
    this.isLandscape = this.activity.getResources().getConfiguration().orientation == 2;
    this.activity.setContentView(R.layout.netease_mpay__login_bind_urs_login);
    this.ursInput = ((AutoCompleteTextView)this.activity.findViewById(R.id.netease_mpay__login_urs));
    this.passwordInput = ((EditText)this.activity.findViewById(R.id.netease_mpay__login_password));
    this.accountStore = new AccountStore(this.activity);
    this.ursDeleteButton = ((ImageView)this.activity.findViewById(R.id.netease_mpay__login_urs_deletion));
    this.passwordDeleteButton = ((ImageView)this.activity.findViewById(R.id.netease_mpay__login_password_deletion));
    this.bindButton = ((Button)this.activity.findViewById(R.id.netease_mpay__login_bind));
    this.registerLayout = ((LinearLayout)this.activity.findViewById(R.id.netease_mpay__login_urs_regist_urs));
    this.forgetPasswordLayout = ((LinearLayout)this.activity.findViewById(R.id.netease_mpay__login_forget_password));
    this.backButton = ((ImageView)this.activity.findViewById(R.id.netease_mpay__login_back));
    this.resources = this.activity.getResources();
    this.dialog = new com.netease.mpay.widget.ConfirmDialog(this.activity);
    this.ursList = ((ListView)this.activity.findViewById(R.id.netease_mpay__login_urs_list));
    Intent localIntent = this.activity.getIntent();
    this.config = ((MpayConfig)localIntent.getSerializableExtra("1"));
    // Orientation is applied only when the config extra "1" is present.
    if (this.config != null)
      OrientationUtil.setOrientation(this.activity, this.config.mScreenOrientation);
    this.gameId = localIntent.getStringExtra("0");
    this.currentAccount = this.accountStore.getDefaultAccount();
    this.mode = localIntent.getIntExtra("2", -1);
    // Extra "3" is the key into MpayApi.sAuthenticationCallbacks; -1 means no callback.
    long l1 = localIntent.getLongExtra("3", -1L);
    if (l1 == -1L)
      this.authCallback = null;
    else
      this.authCallback = ((AuthenticationCallback)MpayApi.sAuthenticationCallbacks.get(l1));
    // Mode 2 cannot report without a callback, so the page finishes at once with result 0.
    // initListeners then sees isFinishing and wires nothing.
    if ((this.mode == 2) && (this.authCallback == null))
    {
      this.activity.setResult(0);
      this.activity.finish();
    }
  }

  private void initListeners()
  {
    // Skips wiring when initViews has already finished the activity.
    if (isActivityFinishing())
      return;
    initUrsInput();
    initPasswordInput();
    LoginClickListener localLoginClickListener = new LoginClickListener();
    this.bindButton.setOnClickListener(localLoginClickListener);
    this.registerLayout.setOnClickListener(new RegisterClickHandler(this));
    this.forgetPasswordLayout.setOnClickListener(new BindForgetPasswordClickListener(this));
    this.backButton.setOnClickListener(new CancelClickHandler(this));
    // The back button is hidden in mode 2, but a system back press still goes through
    // handleBackPressed.
    if (this.mode == 2)
      this.backButton.setVisibility(8);
    refreshUrsDeleteButton();
    updateDeleteButton(this.passwordInput, this.passwordDeleteButton);
    this.activity.findViewById(R.id.netease_mpay__login_cancel_login).setOnClickListener(new FinishClickListener(this));
  }

  private void initUrsInput()
  {
    this.dropdownWatcher = AutoCompleteHelper.attach(this.activity, this.ursInput, R.layout.netease_mpay__login_dropdown_urs_item, Integer.valueOf(R.id.netease_mpay__login_username), null, null);
    // The helper attaches the watcher, and it is detached again when the dropdown is disabled. The
    // field keeps it so onConfigurationChanged can re-add it.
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

  final void showDropdownLater()
  {
    // The delay is 700 ms.
    showDropdownAfter(700L);
  }

  final void refreshUrsDeleteButton()
  {
    String str = this.ursInput.getText().toString();
    if ((this.ursInput.isFocused()) && (str != null) && (!str.equals("")))
    {
      this.ursDeleteButton.setVisibility(0);
      return;
    }
    this.ursDeleteButton.setVisibility(8);
  }

  private void showTokenExpiredDialog()
  {
    new com.netease.mpay.widget.ConfirmDialog(this.activity).show(this.resources.getString(R.string.netease_mpay__login_login_failed_token_expired), "重新登录", new LogoutConfirmListener(this));
  }

  /**
   * Only request code 1 is handled. In mode 2, result 0 finishes through finishWithBindResult,
   * result 3 shows the token-expired dialog, and other codes are ignored. In other modes, result 1
   * finishes with 1, and results 0 or 3 with non-null data forward a copy of the extras;
   * everything else is ignored.
   */
  @Override
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
    if (paramInt1 != 1)
      return;
    if (this.mode == 2)
    {
      if (paramInt2 == 0)
        finishWithBindResult(paramIntent, paramInt2);
      else if (paramInt2 == 3)
        showTokenExpiredDialog();
    }
    else if ((paramInt2 != 0) && (paramInt2 != 3))
    {
      if (paramInt2 == 1)
      {
        this.activity.setResult(1);
        this.activity.finish();
      }
    }
    else if (paramIntent != null)
    {
      Intent localIntent = new Intent();
      localIntent.putExtras(paramIntent);
      this.activity.setResult(paramInt2, localIntent);
      this.activity.finish();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration paramConfiguration)
  {
    super.onConfigurationChanged(paramConfiguration);
    // Removed first so that re-adding can never register the watcher twice.
    this.ursInput.removeTextChangedListener(this.dropdownWatcher);
    if (AutoCompleteHelper.isDropdownEnabled(this.activity))
      this.ursInput.addTextChangedListener(this.dropdownWatcher);
    else
      this.ursInput.dismissDropDown();
    int orientation = this.activity.getResources().getConfiguration().orientation;
    // Views are rebuilt only when the orientation crosses between landscape and other. initViews
    // re-reads the launch extras, so the listeners must be attached again to the new views.
    if (this.isLandscape != (orientation == 2))
    {
      initViews();
      initListeners();
    }
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    // The theme is set here and set again in onPostCreate, before the content view is inflated.
    this.activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
  }

  @Override
  public void onPostCreate(Bundle paramBundle)
  {
    this.activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
    super.onPostCreate(paramBundle);
    initViews();
    initListeners();
  }

  @Override
  public boolean handleBackPressed()
  {
    // Result 2 is set before the base handling runs. In mode 2 the callback is also told that the
    // dialog finished.
    this.activity.setResult(2);
    if ((this.mode == 2) && (this.authCallback != null))
      this.authCallback.onDialogFinish();
    return super.handleBackPressed();
  }

  /**
   * onPreExecute captures the inputs on the UI thread, bind runs in the background, and onResult
   * reports on the UI thread.
   */
  private class BindLoginTask extends AsyncTask
  {
    String urs;
    String password;
    String encryptedPassword;
    String channel;
    AccountStore.DevInfo devInfo;
    NeteaseApiClient apiClient;
    int versionCode;
    com.netease.mpay.widget.ConfirmDialog.ProgressDialogBuilder progressDialog;
    private boolean loginExpired = false;

    private BindLoginTask()
    {
    }

    private ResultHolder.Result bind() throws NeteaseApiClient.ApiException
    {
      // Only a current account with login type 2 and a token can be bound. Otherwise the attempt
      // is flagged as expired, so onResult shows the dialog or returns result 3.
      if ((UrsBindLoginPage.this.currentAccount.loginType != 2) || (UrsBindLoginPage.this.currentAccount.token == null))
      {
        this.loginExpired = true;
        throw new NeteaseApiClient.ApiException(UrsBindLoginPage.this.resources.getString(R.string.netease_mpay__login_bind_login_failed_login_expired));
      }
      // Stored device info is reused when both its id and key are present; a missing secret is
      // filled with the device token and saved. Without them, the device is registered and the
      // reply is saved.
      if ((this.devInfo != null) && (this.devInfo.devKeyBytes != null) && (this.devInfo.devId != null))
      {
        if (this.devInfo.devSecret == null)
        {
          String str1 = com.netease.mpay.widget.ChannelUtil.getDeviceToken(UrsBindLoginPage.this.activity);
          UrsBindLoginPage.this.accountStore.saveDevInfo(this.devInfo.devId, this.devInfo.devKeyBytes, this.devInfo.devToken, str1);
        }
      }
      else
      {
        // no stored device credentials yet: register this device first
        String str2 = com.netease.mpay.widget.ChannelUtil.getDeviceToken(UrsBindLoginPage.this.activity);
        NeteaseApiClient.DeviceInfo localDeviceInfo = this.apiClient.registerDevice(this.versionCode, CodecUtil.encode(com.netease.mpay.widget.ChannelUtil.getChannel(UrsBindLoginPage.this.activity)), Build.MODEL, Build.VERSION.SDK_INT, this.channel, str2);
        UrsBindLoginPage.this.accountStore.saveDevInfo(localDeviceInfo.id, localDeviceInfo.key, localDeviceInfo.ursDeviceId, str2);
      }
      // Re-read so that loginWithBinding uses the values just saved.
      this.devInfo = UrsBindLoginPage.this.accountStore.getDevInfo();
      NeteaseApiClient.LoginUser localLoginUser;
      try
      {
        localLoginUser = this.apiClient.loginWithBinding(this.devInfo.devId, this.devInfo.devKeyBytes, this.urs, this.encryptedPassword, this.devInfo.devSecret, CodecUtil.checksum(this.password), UrsBindLoginPage.this.currentAccount.channel, UrsBindLoginPage.this.currentAccount.token);
      }
      catch (NeteaseApiClient.ApiException localApiException)
      {
        // Code 2 drops the stored device info and tokens, so the next attempt registers the device
        // again. Code 4 marks the login as expired. Either way the exception is rethrown.
        if (localApiException.isCode2())
        {
          UrsBindLoginPage.this.accountStore.clearDevInfo();
          UrsBindLoginPage.this.accountStore.clearAccountTokens();
        }
        else if (localApiException.isCode4())
        {
          this.loginExpired = true;
        }
        throw localApiException;
      }
      // The new account is added before the old guest account is removed. App info, guide state
      // and the history record for gameId are cleared afterwards.
      UrsBindLoginPage.this.accountStore.addLoginAccount(localLoginUser.id, this.urs, localLoginUser.token, localLoginUser.loginType, localLoginUser.bindUserId, true, true);
      UrsBindLoginPage.this.accountStore.removeAccount(UrsBindLoginPage.this.currentAccount.accountId, UrsBindLoginPage.this.currentAccount.loginType, UrsBindLoginPage.this.currentAccount.token);
      UrsBindLoginPage.this.accountStore.clearAppInfo();
      UrsBindLoginPage.this.accountStore.clearGuideState();
      if (AccountHistory.isSdcardAvailable())
      {
        AccountHistory localAccountHistory = new AccountHistory(UrsBindLoginPage.this.activity);
        if (localAccountHistory.findAccount(UrsBindLoginPage.this.gameId) != null)
          localAccountHistory.removeAccount(localAccountHistory.findAccount(UrsBindLoginPage.this.gameId));
      }
      return new ResultHolder.Result().withData(localLoginUser);
    }

    protected ResultHolder.Result loadInBackground(Integer... paramArrayOfInteger)
    {
      ResultHolder.Result localResult;
      try
      {
        localResult = bind();
      }
      catch (NeteaseApiClient.ApiException localApiException)
      {
        // Any ApiException becomes an error result carrying its display message.
        localResult = new ResultHolder.Result().withError(localApiException.getErrorMessage());
      }
      return localResult;
    }

    protected void onResult(ResultHolder.Result paramResult)
    {
      super.onPostExecute(paramResult);
      // Dismissed before the finishing check, so the dialog never outlives the task.
      this.progressDialog.dismissAllowingStateLoss();
      if (UrsBindLoginPage.this.isActivityFinishing())
        return;
      if (!paramResult.hasData)
      {
        UrsBindLoginPage.this.showMessage(paramResult.error, 2000);
        // Expired login: mode 2 shows the dialog, and other modes finish with result 3 and the
        // channel in extra "4".
        if (this.loginExpired)
        {
          Intent localIntent1 = new Intent();
          Bundle localBundle1 = new Bundle();
          localBundle1.putString("4", UrsBindLoginPage.this.currentAccount.channel);
          localIntent1.putExtras(localBundle1);
          if (UrsBindLoginPage.this.mode == 2)
          {
            UrsBindLoginPage.this.showTokenExpiredDialog();
          }
          else
          {
            UrsBindLoginPage.this.activity.setResult(3, localIntent1);
            UrsBindLoginPage.this.activity.finish();
          }
        }
      }
      else
      {
        LoginController.showWelcome(UrsBindLoginPage.this.activity, this.urs, 1);
        Intent localIntent2 = new Intent();
        Bundle localBundle2 = new Bundle();
        // Success extras are "0" device id, "1" user id, "2" token, "3" bind user id (only when
        // non-null) and "4" channel. finishWithBindResult reads "0" to "3".
        localBundle2.putString("0", this.devInfo.devId);
        localBundle2.putString("1", ((NeteaseApiClient.LoginUser)paramResult.data).id);
        localBundle2.putString("2", ((NeteaseApiClient.LoginUser)paramResult.data).token);
        if (((NeteaseApiClient.LoginUser)paramResult.data).bindUserId != null)
          localBundle2.putString("3", ((NeteaseApiClient.LoginUser)paramResult.data).bindUserId);
        localBundle2.putString("4", UrsBindLoginPage.this.currentAccount.channel);
        localIntent2.putExtras(localBundle2);
        if (UrsBindLoginPage.this.mode == 2)
        {
          UrsBindLoginPage.this.finishWithBindResult(localIntent2, 0);
        }
        else
        {
          UrsBindLoginPage.this.activity.setResult(0, localIntent2);
          UrsBindLoginPage.this.activity.finish();
        }
      }
    }

    @Override
    protected Object doInBackground(Object[] paramArrayOfObject)
    {
      return loadInBackground((Integer[])paramArrayOfObject);
    }

    @Override
    protected void onPostExecute(Object paramObject)
    {
      onResult((ResultHolder.Result)paramObject);
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      this.urs = UrsBindLoginPage.this.ursInput.getText().toString();
      this.password = UrsBindLoginPage.this.passwordInput.getText().toString();
      this.encryptedPassword = UrsBindLoginPage.this.encryptPassword(this.password);
      this.devInfo = UrsBindLoginPage.this.accountStore.getDevInfo();
      this.channel = com.netease.mpay.widget.ChannelUtil.getChannelName(UrsBindLoginPage.this.activity);
      this.apiClient = new NeteaseApiClient(UrsBindLoginPage.this.activity, UrsBindLoginPage.this.gameId);
      PackageManager localPackageManager = UrsBindLoginPage.this.activity.getPackageManager();
      try
      {
        // versionCode is -1 when the package lookup fails.
        this.versionCode = localPackageManager.getPackageInfo(UrsBindLoginPage.this.activity.getPackageName(), 0).versionCode;
      }
      catch (PackageManager.NameNotFoundException localNameNotFoundException)
      {
        this.versionCode = -1;
      }
      this.progressDialog = com.netease.mpay.widget.ConfirmDialog.ProgressDialogBuilder.create(R.layout.netease_mpay__login_progress_dialog, R.id.netease_mpay__login_text, UrsBindLoginPage.this.resources.getString(R.string.netease_mpay__login_bind_login_in_progress), null, false);
      // Shown with state loss allowed, so it does not throw after the instance state has been
      // saved.
      this.progressDialog.showAllowStateLoss(UrsBindLoginPage.this.activity.getSupportFragmentManager(), "progress_dialog");
    }
  }

  private class LoginClickListener extends ApiConfig.ActionButtonListener
  {
    private LoginClickListener()
    {
    }

    /**
     * Checks run in order: empty URS, URS format (a phone number gets a hint with the suffix
     * appended), then empty password, which moves focus. Only when all pass does the task start.
     */
    @Override
    public void onClick(View paramView)
    {
      AutoCompleteHelper.hideDropDown(UrsBindLoginPage.this.ursInput);
      ApiConfig.hideSoftInput(UrsBindLoginPage.this.activity, paramView.getWindowToken());
      String str = UrsBindLoginPage.this.ursInput.getText().toString();
      if (str.equals(""))
      {
        UrsBindLoginPage.this.showMessage(UrsBindLoginPage.this.resources.getString(R.string.netease_mpay__login_login_failed_urs_empty), 2000);
      }
      else if (!AccountValidator.isValidAccount(str))
      {
        if (AccountValidator.isPhoneNumber(str))
          UrsBindLoginPage.this.showMessage(UrsBindLoginPage.this.resources.getString(R.string.netease_mpay__login_login_failed_phone_urs_imcomplete) + "\n" + str + "@163.com", 2000);
        else
          UrsBindLoginPage.this.showMessage(UrsBindLoginPage.this.resources.getString(R.string.netease_mpay__login_login_failed_urs_format_error), 2000);
      }
      else if (UrsBindLoginPage.this.passwordInput.getText().toString().length() == 0)
      {
        UrsBindLoginPage.this.showMessage(UrsBindLoginPage.this.resources.getString(R.string.netease_mpay__login_login_failed_password_empty), 2000);
        UrsBindLoginPage.this.passwordInput.requestFocus();
      }
      else
      {
        new BindLoginTask().execute(new Integer[0]);
      }
    }
  }
}
