/*
 * Drives the login screen of an activity. It reads the caller's callback and config from the
 * launch intent, then shows either a grid of login channels or the saved accounts with one chosen
 * account and a login button. The listener classes in the package call back into this controller
 * for each user action and share its fields, such as accountList, currentAccount, callback and
 * userListPopup. Logins from other screens come back through onActivityResult, while the login
 * button runs LoginTask with UrsLoginCallback; each of these exits first reports a logout when
 * isAccountChanged returns true. onCreateContent must run setupContentView before any show method,
 * because those methods use the views it looks up.
 */
package com.netease.mpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.netease.mpay.widget.ApiConfig.ActionButtonListener;
import com.netease.mpay.widget.DialogBuilder;
import com.netease.mpay.widget.ListHelper;
import com.netease.mpay.widget.R;

import java.util.ArrayList;

/**
 * 管理登录界面,处理登录
 *
 */
public class LoginController extends ActivityHandler {   

    /**
     * Product id read from intent key "1"; it is passed to every login screen and to the API
     * client.
     */
    String productId;
    /**
     * Source of stored accounts, device info and game config; onCreateContent creates it.
     */
    AccountStore loginHelper;
    /**
     * Looked up in MpayApi.sAuthenticationCallbacks by callbackId. It is null when the intent
     * carried no id or the map has no entry, and onCreateContent then finishes the activity.
     */
    AuthenticationCallback callback;
    /**
     * Id read from intent key "0", or -1 when the key is absent; showChannelList forwards it to
     * the URS login screen.
     */
    private long callbackId;
    /**
     * In-memory copy of the auto-login accounts. DeleteAccountListener removes entries from it
     * directly, and the popup adapter lists it.
     */
    AccountStore.AccountData accountList; 

    private GridView channelGrid;// 帐号类型列表
   
    private LinearLayout emptyLoginsLayout;//没有帐号时显示的布局
    private LinearLayout keptLoginsLayout;//有帐号在时显示布局
    /**
     * Created on demand by showPopupList. It is dismissed before a deletion, a selection or a
     * layout rebuild.
     */
    PopupWindow userListPopup;
   
    private ImageView chosenTypeLogo;    //记录默认（当前）登录账户图标
    private TextView chosenUsername;     //记录默认（当前）登录账户的帐号名
     
    //弹出选择帐号的按钮
    private LinearLayout popupAnchor;
    private ListView userList;
    /**
     * Not null after onCreateContent succeeds: a missing intent extra falls back to a new
     * MpayConfig.
     */
    MpayConfig config;
    AccountStore.GameConfig loginChannel;
    AccountStore.DevInfo userInfo;

    /**
     * Becomes visible only after OtherLoginListener switches to the channel grid, so the user can
     * go back to the saved accounts.
     */
    ImageView backButton;
    /**
     * Orientation the current layout was built for; onConfigurationChanged compares against it to
     * decide whether to rebuild.
     */
    private boolean isLandscape = false;
    /**
     * 登录前的帐号，如果与登录后最终的帐号不同，
     * 表示登录的帐号发生改变，是其他用户进行了登录
     */
    AccountStore.AccountRecord lastAccount;  
    /**
     * The account shown as chosen, which the login button logs in with; only showChosenAccount
     * sets it.
     */
    AccountStore.AccountRecord currentAccount;

    //游客标志
	private static final int VISITOR_LOGIN_TYPE = 2;//guest对应的帐号类型
	/**
	 * Channel item types that ChannelClickListener switches on.
	 */
	static final int VISITOR_ITEM = 100; 

	static final int URS_ITEM = 102; // 其他帐号登录按钮对应的类型
	static final int WEIBO_ITEM = 103; // 微博账号登录按钮对应的类型
	/**
	 * Dialog that showMessage uses; setupContentView creates a new one each time it builds the
	 * views.
	 */
	private com.netease.mpay.widget.ConfirmDialog loadingView;

	public LoginController (FragmentActivity activity) {
		super(activity);
	}
	/**
     * 对于存在的账号，根据名字和账号类型检索指定的帐号
     */
    AccountStore.AccountRecord findAccount(String loginName, int loginType) {
        // Linear scan in which the first record matching both account id and login type wins; null
        // means no match. accountList must be non-null here.
        for (AccountStore.AccountRecord each : accountList.accounts) {
            if ((each.accountId.equals(loginName)) && (each.loginType == loginType))
                return each;
        }
        return null;
    }

	/**
	 * Shows a welcome-back dialog with the formatted name and an icon picked by login type: 2
	 * gives the guest icon, 3 the weibo icon, and any other type the URS icon. Nothing is shown
	 * once the activity is finishing.
	 */
	public static void showWelcome(final Activity activity, final String name,final int type) {
	    if (!activity.isFinishing()) {
	        final Resources res = activity.getResources();
	        String nameWelcomeMsg = AccountValidator.formatName(name, type) + res
	                        .getString(R.string.netease_mpay__login_login_success_welcome_back);

	        Drawable nameIcon;
	        if (type == VISITOR_LOGIN_TYPE)
	            nameIcon = res.getDrawable(R.drawable.netease_mpay__login_guest_icon);
	        else if(type==3)
	    			nameIcon = res.getDrawable(R.drawable.netease_mpay__login_weibo_icon);
	    	else
	            nameIcon = res.getDrawable(R.drawable.netease_mpay__login_urs_icon);
	        final DialogBuilder dialog = new DialogBuilder(
	                        activity);
	        dialog.setView(new WelcomeBackView(activity, nameIcon, nameWelcomeMsg));
	        dialog.show();
	    }
	}
	/**
	 * Starts a guest login whose result goes to loginCallback; the controller's callback and
	 * config are passed along as well.
	 */
	void loginWithCallback(final GuestLoginHelper.GuestLoginCallback loginCallback) {
        new GuestLoginHelper(activity, productId, config, callback, loginCallback,
                        true, 2).startGuestLogin();
    }
	/**
	 * Opens the URS login screen for a result with request code 1, which onActivityResult handles.
	 * Key "2" is "0" here, whereas showChannelList sends "1" and starts the same screen without
	 * expecting a result.
	 */
	void startUrsLogin(final UrsCredentials prefill) {
	    	final Bundle extras = new Bundle();
		extras.putString("0", productId);
		extras.putString("2", "0");
		extras.putSerializable("1", config);
		// A null argument opens an empty form; otherwise the form shows the tip message and is
		// prefilled with the account name.
		if (prefill != null) {
			extras.putString("4", prefill.tipMessage);
			extras.putString("5", prefill.accountName);
		}
		Intent intent = MpayLoginActivity.getLaunchIntent(activity, "ursLogin", extras);
		activity.startActivityForResult(intent, 1);
	}
	
	/*
     * 显示被选中的帐号	
     */
    void showChosenAccount(AccountStore.AccountRecord selectedAccount) {
        //传入null时默认选择第一个帐号
        if (selectedAccount == null) {
            // get(0) has no fallback, so callers must make sure the list is non-empty before
            // passing null.
            currentAccount = accountList.accounts.get(0); 
        }
        else {
            currentAccount = selectedAccount;
        }
		
        // A login type other than 1, 2 or 3 leaves the previous icon in place and only the name is
        // updated.
        if (currentAccount.loginType == 1) {

            chosenTypeLogo.setImageResource(R.drawable.netease_mpay__login_urs_editable_icon);
        }
        else if (currentAccount.loginType == 2) {
            chosenTypeLogo.setImageResource(R.drawable.netease_mpay__login_guest_editable_icon);
        }
        else if (currentAccount.loginType ==3) {
            chosenTypeLogo.setImageResource(R.drawable.netease_mpay__login_weibo_editable_icon);
        }
        chosenUsername.setText(currentAccount.accountId);
    }
    /**
     * showAccountList attaches this to popupAnchor, so each tap opens the account popup.
     */
    private class PopupToggleListener extends ActionButtonListener {
        @Override
        public void onClick(final View v) {
            showPopupList();
        }
    }
    /**
     * Opens the action-bar login screen with request code 3, which onActivityResult handles the
     * same way as the URS result.
     */
    void openLoginActionBar(String productId){
    	Bundle extras=new Bundle();
    	extras.putString("0", this.productId);
		extras.putSerializable("1", config);
		extras.putBoolean("2", true);

    	Intent intent = MpayLoginActionBarActivity.getLaunchIntent(activity, "2", extras);
    	activity.startActivityForResult(intent, 3);
    }

    /**
     * Shows the text in the loadingView dialog that setupContentView created.
     */
    final void showMessage(String title,int duration) {
    	loadingView.show(title);
    }

	/**
	 * Applies the login theme early; onCreateContent applies it again before inflating.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
    }

	@Override
	public void onCreateContent(Bundle savedInstanceState) {
        activity.setTheme(R.style.NeteaseMpay_Login_LoginTheme);
        super.onCreateContent(savedInstanceState);
        // The launch intent must carry a registered callback id under key "0" and a product id
        // under key "1". Otherwise the activity finishes with result 0 before any view is built.
        Intent intent = activity.getIntent();
        callbackId = intent.getLongExtra("0", -1L);
        if (callbackId == -1L) {
            callback = null;
        } else {
            callback = MpayApi.sAuthenticationCallbacks.get(callbackId);
        }
        productId = intent.getStringExtra("1");
        if (callback != null && productId != null) {
            config = (MpayConfig) intent.getSerializableExtra("2");
            if (config == null) {
                config = new MpayConfig();
            }
            loginHelper = new AccountStore(activity);
            userInfo = loginHelper.getDevInfo();
            loginChannel = loginHelper.getGameConfig();
            // lastAccount takes a snapshot of the default account at launch, and isAccountChanged
            // later compares the current default against it.
            lastAccount = loginHelper.getDefaultAccount();
            OrientationUtil.setOrientation(activity, config.mScreenOrientation);
            // The views must exist before loadAccounts, which shows one of the two layouts.
            setupContentView();
            loadAccounts();
        } else {
            activity.setResult(0);
            activity.finish();
        }
    }

	/**
	 * Dismisses the popup on any configuration change, and rebuilds the layout only when the
	 * orientation flips, keeping whichever panel was showing.
	 */
	@Override 
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (userListPopup != null) {
            if (userListPopup.isShowing()) {
                userListPopup.dismiss();
            }
        }
        // Any shown popup is closed first because setupContentView replaces the whole content
        // view and its anchor.
        int orientation = activity.getResources().getConfiguration().orientation;
        boolean nowLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Other configuration changes keep the current views as they are.
        if (isLandscape != nowLandscape) {
            // Visibility has to be read before setupContentView inflates fresh views with the
            // layout's own defaults.
            final boolean channelDisplayed = emptyLoginsLayout.getVisibility() == View.VISIBLE;
            final boolean backDisplayed = backButton.getVisibility() == View.VISIBLE;
            setupContentView();
            if (channelDisplayed) {
                showChannelList();
            } else {
                showAccountList();
            } 
            // The back button's state is restored afterwards because both show methods hide it.
            backButton.setVisibility(backDisplayed ? View.VISIBLE : View.GONE);
        }

    }
	/**
	 * Inflates the login layout, caches its views in fields and wires the back, other-login and
	 * cancel buttons. Any earlier views and the earlier loadingView are replaced.
	 */
	private void setupContentView() {
        isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        {
            activity.setContentView(R.layout.netease_mpay__login_login);
            emptyLoginsLayout = (LinearLayout) activity
                            .findViewById(R.id.netease_mpay__login_empty_logins);
            keptLoginsLayout = (LinearLayout) activity.findViewById(R.id.netease_mpay__login_kept_logins);
            chosenTypeLogo = (ImageView) activity.findViewById(R.id.netease_mpay__login_chosen_type_logo); 
            chosenUsername = (TextView) activity.findViewById(R.id.netease_mpay__login_chosen_username);
            userList = (ListView) activity.findViewById(R.id.netease_mpay__login_list);
            channelGrid = (GridView) this.activity.findViewById(R.id.netease_mpay__login_channels);
            backButton = (ImageView) activity.findViewById(R.id.netease_mpay__login_back);
            
            backButton.setOnClickListener(new ShowAccountListListener(this)); 
            activity.findViewById(R.id.netease_mpay__login_with_other).setOnClickListener(new OtherLoginListener(this));
            activity.findViewById(R.id.netease_mpay__login_cancel_login).setOnClickListener(new CancelLoginListener(this));
            loadingView = new com.netease.mpay.widget.ConfirmDialog(activity);   
        }

	}
	
	/**
	 * Reloads the accounts from storage. A null result or an empty list shows the channel grid,
	 * and anything else shows the account view. Nothing happens while the activity is finishing.
	 */
	final void loadAccounts() {
	    if (!isActivityFinishing()) {
            accountList = loginHelper.getAutoLoginAccounts();
            if (accountList == null || (accountList.accounts.size() < 1))  {
                showChannelList();
            } else {
                showAccountList();
            } 
	    }
    }
    
    /**
     * When no login option is offered, this starts the URS login screen without waiting for a
     * result, and FinishActivityRunnable closes this activity 100 ms later. Otherwise it fills the
     * channel grid.
     */
    final void showChannelList() {
		backButton.setVisibility(View.GONE);
        final int loginOptions = config.mLoginOptions;
        if (!OrientationUtil.isAnyLoginOffered(loginOptions, loginChannel)) {
            Bundle extras = new Bundle();
            extras.putString("0", productId);
    		extras.putLong("3", callbackId);
            extras.putSerializable("1", config);
            extras.putString("2", "1");
            Intent intent = MpayLoginActivity.getLaunchIntent(activity, "ursLogin", extras);
            activity.startActivity(intent);
            if (!isActivityFinishing()) {
                final Handler handler = new Handler();
                handler.postDelayed(new FinishActivityRunnable(this), 100);
            }
        } else {
            emptyLoginsLayout.setVisibility(View.VISIBLE);
            keptLoginsLayout.setVisibility(View.GONE);
            // The guest channel is offered only when guest login is allowed and no guest account
            // is stored yet.
            boolean visitorAccountExist = false;
            if (accountList != null) {
                int size = accountList.accounts.size();
                for (int i = 0; i < size; i++) {
                    if (accountList.accounts.get(i).loginType == VISITOR_LOGIN_TYPE) {//guest
                        visitorAccountExist = true;
                        break;
                    }
                }
            }
            ArrayList<ChannelItem> channels = new ArrayList<ChannelItem>();
            if (OrientationUtil.isGuestLoginOffered(loginOptions, loginChannel) && !visitorAccountExist) {
            	ChannelItem it = new ChannelItem();
            	it.channelType = VISITOR_ITEM;
            	// The guest title depends on whether the stored account data is already
            	// initialized.
            	it.titleRes = loginHelper.getAccountData().initialized ?
                                com.netease.mpay.widget.R.string.netease_mpay__login_guest_fast_login
                                : com.netease.mpay.widget.R.string.netease_mpay__login_guest_login;
            	it.iconRes = R.drawable.netease_mpay__login_channel_guest_selector;			
				channels.add(it);
            }
            // The URS channel is always added, so the grid holds one to three items.
            ChannelItem it = new ChannelItem();
            it.channelType = URS_ITEM;
            it.titleRes = R.string.netease_mpay__login_channel_urs;
            it.iconRes = R.drawable.netease_mpay__login_channel_urs_selector;
            channels.add(it);

            if (OrientationUtil.isWeiboLoginOffered(loginOptions, loginChannel)) {
                ChannelItem itweibo = new ChannelItem();
                itweibo.channelType = WEIBO_ITEM;
                itweibo.titleRes = R.string.netease_mpay__login_channel_weibo;
                itweibo.iconRes = R.drawable.netease_mpay__login_channel_weibo_selector;
                channels.add(itweibo);
            }

            channelGrid.setAdapter(new ChannelAdapter(channels));
            
            int count = channels.size();
    		// In landscape, or with fewer than 4 items, the column count equals the item count;
    		// for example, 2 items give 2 columns that fill the row. Since at most three items are
    		// added, the count always matches the number of items here.
    		if (isLandscape || count < 4) {
    			channelGrid.setNumColumns(count);
    		}
		}
     }
  
    /**
     * Shows the saved-account layout and selects the stored default account by name and type; if
     * no record matches, showChosenAccount falls back to the first one. The anchor and
     * login-button listeners are attached on each call because setupContentView may have replaced
     * those views.
     */
    final void showAccountList() {
		backButton.setVisibility(View.GONE);
       	emptyLoginsLayout.setVisibility(View.GONE);
       	keptLoginsLayout.setVisibility(View.VISIBLE);
		popupAnchor = (LinearLayout) activity.findViewById(R.id.netease_mpay__login_popup_list);
        popupAnchor.setOnClickListener(new PopupToggleListener());
        showChosenAccount(findAccount(this.accountList.defaultName, this.accountList.defaultType));
        Button button = (Button) activity.findViewById(R.id.netease_mpay__login_login);
        button.setOnClickListener(new LoginButtonListener());
		 
    }

    /**
     * A tip message and an account name to prefill the URS login form with; see UrsLoginCallback.
     */
    class UrsCredentials {
        public String tipMessage;
        public String accountName;

        public UrsCredentials(String tipMessage, String accountName) {
            this.tipMessage = tipMessage;
            this.accountName = accountName;
        }
    }
    /**
     * 登录按钮监听
     */
    class LoginButtonListener extends ActionButtonListener {
        /**
         * Gives UrsLoginCallback access to the outer controller.
         */
        final LoginController controller = LoginController.this;

        private LoginButtonListener() {
        }

        @Override
        public void onClick(View v) {
            // Re-adds the stored default account, which may differ from currentAccount, before
            // sending the login request.
            AccountStore.AccountRecord shownAccount = loginHelper.getDefaultAccount();
            if (shownAccount != null) {
                loginHelper.reAddAccount(shownAccount.accountId, shownAccount.loginType);
            }
            // Logs in with currentAccount's stored token, and UrsLoginCallback handles the
            // outcome.
            new LoginTask(activity, productId, userInfo.devId, userInfo.devKeyBytes,
                        currentAccount.accountId, currentAccount.loginType, currentAccount.token, true,
                        new UrsLoginCallback(this)).execute();
        }
    }

    
    
    /**
     * Creates and shows the dropdown only when none is already showing. It is as wide as the
     * anchor and placed 5 px below it. The list adapter and the item click listener are bound
     * again on every call, even when the popup was already open.
     */
    @SuppressLint("InflateParams")
	private void showPopupList() {
        if (!activity.isFinishing()) {
            if ((userListPopup == null) || !userListPopup.isShowing()) {
                View popView = ((LayoutInflater) activity
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.netease_mpay__login_popup_user_list, null); 
                userListPopup = new PopupWindow(popView, this.popupAnchor.getWidth(),
                                LayoutParams.WRAP_CONTENT);
                userListPopup.setFocusable(true);
                userListPopup.setOutsideTouchable(false);
                userListPopup.setBackgroundDrawable(activity.getResources()
                                .getDrawable(R.drawable.netease_mpay__login_selectable_background));
                userListPopup.showAsDropDown(popupAnchor, 0, 5);
            }
            userList = (ListView) userListPopup.getContentView().findViewById(
                            R.id.netease_mpay__login_list);
            PopupItemBinder binder = new PopupItemBinder(this);
            // The adapter fills each row through PopupItemBinder, which calls bindAccountItem.
            new ListHelper.ItemAdapter(
                            activity, userList, this.accountList.accounts, R.layout.netease_mpay__login_dropdown_item,
                            binder);
            this.userList.setOnItemClickListener(new PopupItemClickListener(this));
        } 
    }

    /**
     * Returns false unless lastAccount was a verified auto-login account with channel, token and
     * id all set, so in that case no logout is reported. Otherwise it returns true when the
     * current default is missing or incomplete, or differs in channel, token or account id. For
     * example, the same id and channel with a new token returns true.
     */
    final boolean isAccountChanged() {
        if (this.lastAccount != null && this.lastAccount.verified && this.lastAccount.autoLogin
                && (this.lastAccount.channel != null) && (this.lastAccount.token != null)
                && (this.lastAccount.accountId != null) && (this.loginHelper != null)) {
            AccountStore.AccountRecord finalAccount = this.loginHelper.getDefaultAccount();
            if (finalAccount != null && finalAccount.verified && finalAccount.autoLogin
                    && (finalAccount.channel != null) && (finalAccount.token != null)
                    && (finalAccount.accountId != null)) {
                return !this.lastAccount.channel.equals(finalAccount.channel)
                                || !this.lastAccount.token.equals(finalAccount.token)
                                || !this.lastAccount.accountId.equals(finalAccount.accountId);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Handles results for request codes 1, 2 and 3. Result 0 with data reports a login built from
     * the returned extras, with the login type defaulting to 1, and then finishes. Result 0
     * without data is ignored and this screen stays open. Result 1 reports that the dialog
     * finished and then closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if ((requestCode == 1)
                            || (requestCode == 2)
                            || (requestCode == 3) ) {
                if (resultCode == 0) {
                    if (data != null) {
                        String devId = data.getStringExtra("0");
                        String userId = data.getStringExtra("1");
                        String token = data.getStringExtra("2");
                        String bindUserId = data.getStringExtra("3");
                        int loginType = data.getIntExtra("5", 1);
                        if (isAccountChanged() && callback != null)
                            callback.onLogout(this.lastAccount.channel);
                        if (callback != null)
                        	callback.onLoginSuccess(new User(devId, userId, token, loginType, bindUserId));
						activity.setResult(resultCode);
						activity.finish();
                    }
                } else if(resultCode == 1){
                	if (isAccountChanged() && callback != null)
                        callback.onLogout(this.lastAccount.channel);
                	if (callback != null)
                		callback.onDialogFinish();
                	activity.setResult(resultCode);
					activity.finish();
                	
                }
            }
        }

	/**
	 * Removes the callback registered under the intent's id from the static map; when the intent
	 * has no id, key -1 is removed.
	 */
	@Override
	public void onDestroy() {
		long id = activity.getIntent().getLongExtra("0", -1L);
		if (MpayApi.sAuthenticationCallbacks != null) {
			MpayApi.sAuthenticationCallbacks.remove(id);
		}
		super.onDestroy();
	}

	/**
	 * Back reports a logout if the account changed and signals that the dialog finished. It then
	 * sets result 1 and lets the base class handle the press.
	 */
	@Override
	public boolean handleBackPressed() {
		if (isAccountChanged() && callback != null) {
            callback.onLogout(this.lastAccount.channel);
        }
		if (callback != null) {
            callback.onDialogFinish();
        }
        activity.setResult(1);
		return super.handleBackPressed();
	}

	/**
	 * One grid entry: a channel type constant plus a string resource id and a drawable resource
	 * id.
	 */
	class ChannelItem {
        public int channelType;
        public int titleRes;
        public int iconRes;

        private ChannelItem() {
        }
    }
	/**
	 * Backs the channel grid with a list of ChannelItem objects; item ids are always 0.
	 */
	class ChannelAdapter  extends BaseAdapter {
		final LoginController controller = LoginController.this;
		private ArrayList channels;
		
		public ChannelAdapter(ArrayList channels) {
			this.channels = channels;
		}
		public ChannelItem getChannel(int position) {
			return (ChannelItem) channels.get(position);
		}
		@Override
		public int getCount() {
			return channels == null ? 0 : channels.size();
		}

		@Override
		public Object getItem(int position) {
			return getChannel(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		/**
		 * All icons share this one listener, which tells the channels apart by the view tag that
		 * getView sets.
		 */
		private View.OnClickListener channelClickListener = new ChannelClickListener(this);
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; the icon, tag, listener and title are set again on each
			// bind, so a reused row shows its new channel.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.netease_mpay__login_login_item, parent, false);
			}

            final ChannelItem channel = getChannel(position);
            ImageView icon = (ImageView)convertView.findViewById(R.id.netease_mpay__login_channel_icon);
            icon.setBackgroundResource(channel.iconRes);
            icon.setTag(channel);
            icon.setOnClickListener(channelClickListener);  
            
            TextView title = (TextView)convertView.findViewById(R.id.netease_mpay__login_channel_tile);
            title.setText(channel.titleRes);
            
			return convertView;
		}
	}
	 /**
	  * Fills one popup row. The login type is also written as text into the type view so that
	  * DeleteAccountListener and PopupItemClickListener can read it back. For a type outside 1 to
	  * 3, the icon and type text stay as the layout or the recycled row left them.
	  */
	 void bindAccountItem(View v, AccountStore.AccountRecord data) {
        final ImageView accountTypeIcon = (ImageView) v.findViewById(R.id.netease_mpay__login_input_type_logo);
        final TextView accountName = (TextView) v.findViewById(R.id.netease_mpay__login_username);
        final TextView logintype= (TextView) v.findViewById(R.id.netease_mpay__login_type);
        final ImageView deleteButton = (ImageView) v.findViewById(R.id.netease_mpay__login_delete_icon);
                     
        if (data.loginType == 1) {
            accountTypeIcon.setImageResource(R.drawable.netease_mpay__login_urs_editable_icon);
            logintype.setText(String.valueOf(1));
        }
        else if (data.loginType == VISITOR_LOGIN_TYPE) {
            accountTypeIcon.setImageResource(R.drawable.netease_mpay__login_guest_editable_icon);
            logintype.setText(String.valueOf(2));
        }
        else if (data.loginType == 3) {
            accountTypeIcon.setImageResource(R.drawable.netease_mpay__login_weibo_editable_icon);
            logintype.setText(String.valueOf(3));
        }
        accountName.setText(data.accountId);
		deleteButton.setOnClickListener(new DeleteAccountListener(this));

	}
	 /**
	  * Removes an account (or only its token) and logs its session out.
	  */
	 public class RemoveAccountTask extends AsyncTask {
	        /**
	         * These fields are copied from the record in the constructor, so the task does not
	         * read the record later.
	         */
	        AccountStore.DevInfo devInfo;
	        String token;
	        String accountId;
	        int loginType;
	        String channel;
	        boolean keepAccount;
	        NeteaseApiClient apiClient;

	        public RemoveAccountTask(AccountStore.AccountRecord account,AccountStore.DevInfo devInfo,boolean keepAccount) {
	            this.devInfo = devInfo;
	            this.token = account.token;
	            this.accountId = account.accountId; 
	            this.loginType = account.loginType;
	            this.channel = account.channel;
	            this.keepAccount = keepAccount;
	            apiClient = new NeteaseApiClient(activity, productId);
	        }

			/**
			 * After the local removal, the server logout is skipped when any account that
			 * getAccountsByName(channel) returns still has a non-empty token. For example, with
			 * two records on one channel and one of them still logged in, the session is kept. An
			 * API failure comes back as an error result rather than being thrown.
			 */
			protected ResultHolder.Result removeAndLogout(Void... voids) {
	            if (keepAccount) {
	                // keepAccount keeps the account and clears only its token; otherwise the
	                // account is removed.
	                loginHelper.clearAccountToken(channel, token);
	            } else {
	                loginHelper.removeAccount(accountId, loginType, token);
	            }
	            ArrayList<AccountStore.AccountRecord> list = loginHelper.getAccountsByName(channel);
	            for (AccountStore.AccountRecord each : list) {
	            	if (each.token != null && !each.token.equals("")) {
	            		return new ResultHolder.Result().withData(null);
	            	}
				}
	            try {
	                if (token != null) {
	                    apiClient.logout(devInfo.devId, devInfo.devKeyBytes, token, channel);
	                }
	                return  new ResultHolder.Result().withData(null);
	            } catch (NeteaseApiClient.ApiException e) {
	                return new ResultHolder.Result().withError(e.getErrorMessage());
	            }
	        }

			/**
			 * Runs removeAndLogout on the task's background thread.
			 */
			@Override
			protected Object doInBackground(Object[] params) {
				return removeAndLogout();
			}
	    }
}
