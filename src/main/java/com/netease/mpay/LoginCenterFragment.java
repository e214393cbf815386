/*
 * Drives the signed-in user's center screen. onPostCreate checks the launch intent and the stored
 * default account, sets a guest or regular layout and calls bindViews. bindViews fills in the user
 * name, a four-column grid of tool items and, for non-guests, a points area. LevelInfoTask loads
 * the points data, and its success starts VipIconLoadTask, which fetches the level icon through a
 * file cache indexed by AccountHistory. Each tool is a ToolClickAction that either opens another
 * screen for a result, which onActivityResult may turn into closing this one, or starts a login,
 * bind or logout flow and closes at once. Reminder flags in AccountStore drive the new badges and
 * are cleared on click and on exit.
 */
package com.netease.mpay;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.widget.ApiConfig.ActionButtonListener;
import com.netease.mpay.widget.CodecUtil;
import com.netease.mpay.widget.ConfirmDialog;
import com.netease.mpay.widget.ListHelper;
import com.netease.mpay.widget.PayTracker;
import com.netease.mpay.widget.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class LoginCenterFragment extends ActivityHandler {
    /**
     * Column count used by buildToolItems and ToolItemBinder to decide which cells end a row and
     * which cells sit in the last row.
     */
    static final int ITEM_COLUMN = 4;
    private static final int DEFAULT_TIMEOUT = 30 * 1000;

    /**
     * Fetches the user's points level off the UI thread. tokenExpired is written in doInBackground
     * and read afterwards in onPostExecute on the UI thread.
     */
    private class LevelInfoTask extends AsyncTask<Integer, Integer, ResultHolder.Result> {

        boolean tokenExpired = false;

        @Override
        protected ResultHolder.Result doInBackground(Integer... params) {

            NeteaseApiClient.VipInfo vipInfo;
            try {
                // The request carries the device id and the stored account's channel, token, id
                // and login type; any ApiException becomes an error result instead of propagating.
                AccountStore.DevInfo dev = sessionManager.getDevInfo();
                NeteaseApiClient client = new NeteaseApiClient(activity, accountId);
                vipInfo = client.fetchUserInfo(accountInfo.channel, dev.devId, accountInfo.token, accountInfo.accountId,
                        accountInfo.loginType);
            } catch (NeteaseApiClient.ApiException e) {

                // isCode4 marks the failure as an expired token, which onPostExecute answers with
                // a re-login dialog instead of the plain error dialog.
                if (e.isCode4()) {
                    tokenExpired = true;
                }
                return new ResultHolder.Result().withError(e.getErrorMessage());
            }
            return new ResultHolder.Result().withData(vipInfo);

        }

        @Override
        protected void onPostExecute(ResultHolder.Result resultHolder) {

            super.onPostExecute(resultHolder);
            // The activity may have closed while the request ran, so no views are touched and no
            // dialogs are shown in that case.
            if (activity.isFinishing()) {

                return;
            }

            if (!resultHolder.hasData && tokenExpired) {

                showTokenExpired();
            } else if (!resultHolder.hasData) {

                // Other failures show the server's message and leave the points area in state 2
                // with the no-level text.
                ConfirmDialog d = new ConfirmDialog(activity);
                d.show(resultHolder
                        .error);

                showPointsState(2, resources
                        .getString(R.string.netease_mpay__login_points_no_level));
            } else {

                // Stored on the fragment so bindViews can redraw state 1 after a
                // configuration change without fetching again.
                pointsLevelText = ((NeteaseApiClient.VipInfo) resultHolder.data).credit;
                vipIconUrl = ((NeteaseApiClient.VipInfo) resultHolder.data).icon;
                // State 1 shows the icon view and starts VipIconLoadTask for vipIconUrl.
                showPointsState(1, null);
            }
        }
    }

    /**
     * Loads the VIP level icon into one ImageView. When external storage is available it checks
     * the cache first: an AccountHistory entry keyed by urlKey(url) records the expected file key.
     * A missing, stale or undecodable file leads to a fresh download, which is written back and
     * indexed again.
     */
    private class VipIconLoadTask extends AsyncTask<Integer, Integer, Bitmap> {

        private ImageView target;
        private String url;

        public VipIconLoadTask(String url, ImageView target) {

            this.url = url;
            this.target = target;
        }

        /**
         * Returns null when the file is absent, when its name-plus-length key differs from the
         * entry's, or when it fails to decode; the last two cases also delete the file so the next
         * download replaces it.
         */
        private Bitmap readCachedBitmap(String url, AccountHistory.CacheEntry accountHistory) {

            Bitmap bitmap = null;
            String filePath = cachePath(url);
            File cache = new File(filePath);
            if (cache.exists() && cache.isFile()) {

                if (!isCacheValid(cache, accountHistory)) {

                    cache.delete();
                } else {

                    bitmap = BitmapFactory.decodeFile(filePath);
                    if (bitmap == null) {

                        cache.delete();
                    }
                }
            }
            return bitmap;
        }

        /**
         * The key is the file name plus its byte count; it matches keyWithLength(urlKey(url), bytes)
         * because the cache file is named by urlKey.
         */
        private String fileKey(File file) {

            String fileLength = String.valueOf(file.length());
            return file.getName() + fileLength;
        }

        /**
         * Digest of the URL's bytes, encoded by CodecUtil; it serves as both the cache file name
         * and the history entry key, so one URL maps to one file.
         */
        private String urlKey(String url) {

            return CodecUtil.encode(CodecUtil.digest(url.getBytes()));
        }

        /**
         * Example: key K with 2048 downloaded bytes gives K2048, which fileKey later reproduces
         * only while the file on disk still holds 2048 bytes.
         */
        private String keyWithLength(String key, byte[] bytes) {

            return key + String.valueOf(bytes.length);
        }

        /**
         * A truncated or replaced file changes its length and so fails this check.
         */
        private boolean isCacheValid(File file, com.netease.mpay.AccountHistory.CacheEntry accountHistory) {

            return accountHistory.fileKey.equals(fileKey(file));
        }

        /**
         * Reads to end of stream in 1 KB chunks, then closes the input stream; download
         * disconnects the connection separately.
         */
        private byte[] readStream(InputStream inStream) throws IOException {

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inStream.read(buffer)) != -1) {

                outStream.write(buffer, 0, len);
            }
            inStream.close();
            return outStream.toByteArray();
        }

        /**
         * The key is appended directly to getCacheDir() with no separator added here.
         */
        private String cachePath(String url) {

            return new StringBuilder(AccountHistory.getCacheDir()).append(urlKey(url)).toString();
        }

        /**
         * Any existing file at path is removed first; returns false if writing fails.
         */
        private boolean writeFile(String path, byte[] bytes) {

            File cacheFile = new File(path);
            if (cacheFile.exists() && cacheFile.isFile()) {

                cacheFile.delete();
            }

            FileOutputStream outStream;
            try {
                outStream = new FileOutputStream(cacheFile);
                try {
                    outStream.write(bytes);
                } finally {
                    outStream.close();
                }
                // Reached only after close succeeds, since an IOException from close also lands in
                // the catch below and yields false.
                return true;
            } catch (IOException e) {

                ErrorLogger.logException(e);
            }
            return false;
        }

        /**
         * Returns null on any I/O failure. Connecting and each read are bounded by DEFAULT_TIMEOUT.
         */
        private byte[] download(String url) {

            byte[] bytes = null;
            HttpURLConnection conn = null;
            try {
                URL remoteUrl = new URL(url);
                conn = (HttpURLConnection) remoteUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(DEFAULT_TIMEOUT);
                conn.setReadTimeout(DEFAULT_TIMEOUT);
                InputStream inStream = conn.getInputStream();
                bytes = readStream(inStream);
            } catch (IOException e) {

                ErrorLogger.logException(e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return bytes;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {

            Bitmap bitmap = null;
            byte[] bytes;

            // Without external storage nothing is cached: the icon is downloaded and decoded on
            // every load, and null comes back if the download fails.
            if (!AccountHistory.isSdcardAvailable()) {

                bytes = download(url);
                if (null != bytes) {

                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
                return bitmap;
            }

            String historyKey = urlKey(url);
            String cachePath = cachePath(url);

            AccountHistory accountHistory = new AccountHistory(activity);
            AccountHistory.CacheEntry cacheEntry = accountHistory.findEntry(historyKey);
            // A stale or unreadable cached file makes its entry useless, so the entry is removed
            // before downloading again.
            if (cacheEntry != null) {
                Bitmap cacheBitmap = readCachedBitmap(url, cacheEntry);
                if (cacheBitmap != null) {

                    return cacheBitmap;
                }

                accountHistory.removeEntry(cacheEntry);
            }

            bytes = download(url);
            // A failed download returns null, which leaves the target image unchanged.
            if (bytes == null) {

                return bitmap;
            }

            // The entry is saved only after the file was written, so this call never indexes a
            // file it failed to write; decoding below uses the downloaded bytes either way.
            if (writeFile(cachePath, bytes)) {

                AccountHistory.CacheEntry accountHistoryCache = new AccountHistory.CacheEntry();
                accountHistoryCache.urlKey = historyKey;
                accountHistoryCache.fileKey = keyWithLength(historyKey, bytes);
                accountHistory.saveEntry(accountHistoryCache);
            }

            // decodeByteArray returns null for bytes that are not an image; onPostExecute then
            // ignores the result.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            super.onPostExecute(result);
            // The image is set only while the activity is alive and a bitmap was produced.
            if (!activity.isFinishing() && target != null && result != null) {

                target.setImageBitmap(result);
            }
        }
    }

    AuthenticationCallback authCallback;
    MpayConfig config;
    String accountId;
    AccountStore sessionManager;
    AccountStore.AccountRecord accountInfo;
    AdapterView listView;
    /**
     * Index of the first item in the last grid row, set by buildToolItems and read by
     * ToolItemBinder to hide bottom dividers on that row.
     */
    int fullRowCount;

    /**
     * Read from intent extra 1. Guests get the guest layout, no points area and no invite tool.
     */
    private boolean isGuest;
    private Resources resources;
    private AccountStore.GameConfig settings;
    /**
     * Kept from a successful LevelInfoTask; when both this and vipIconUrl are set, bindViews shows
     * state 1 without fetching.
     */
    private String pointsLevelText;
    private String vipIconUrl;

    public LoginCenterFragment(FragmentActivity activity) {

        super(activity);
    }

    /**
     * pointsState 1 shows only the VIP icon and starts loading it, 2 shows only subText, and any
     * other value (3 is used) hides both views.
     */
    private void showPointsState(int pointsState, String subText) {

        TextView normalText = (TextView) activity.findViewById(R.id.netease_mpay__login_center_no_point_text);
        normalText.setVisibility(pointsState == 2 ? View.VISIBLE : View.GONE);
        normalText.setText(pointsState == 2 ? subText : null);

        ImageView vipIcon = (ImageView) activity.findViewById(R.id.netease_mpay__login_points_vip_level_icon);
        vipIcon.setVisibility(pointsState == 1 ? View.VISIBLE : View.GONE);
        if (pointsState == 1 && vipIconUrl != null) {

            new VipIconLoadTask(vipIconUrl, vipIcon).execute();
        }
    }

    /**
     * For action types 8, 3, 5, 6 and 7, clears the same reminder flag that buildToolItems read
     * for that tool's badge. Other types, and clicks on tools that showed no badge, change nothing
     * and skip the save.
     */
    private void clearToolBadge(int actionType, boolean hasBadge) {

        if (hasBadge) {

            boolean updated = true;
            AccountStore.ReminderState reminders = sessionManager.getDarenInfo();
            switch (actionType) {
                case 8:
                    reminders.dailyReminded = false;
                    break;
                case 3:
                    reminders.orderReminded = false;
                    break;
                case 5:
                    reminders.payReminded = false;
                    break;
                case 6:
                    reminders.loginReminded = false;
                    break;
                case 7:
                    reminders.autoReminded = false;
                    break;
                default:
                    updated = false;
            }

            if (updated) {

                sessionManager.saveDarenInfo(reminders);
            }
        }
    }

    public static void disableOverScroll(View view) {

        // Looked up by reflection because these methods are missing on some platforms.
        if (view instanceof AbsListView) {

            // getMethod and getField throw rather than return null when the member is absent; the
            // empty catches let the view keep its default behaviour then.
            try {
                AbsListView absListView = (AbsListView) view;
                Method setEnableExcessScroll = AbsListView.class.getMethod(
                        "setEnableExcessScroll", boolean.class);
                if (setEnableExcessScroll != null) {

                    setEnableExcessScroll.invoke(absListView, Boolean.FALSE);
                }
            } catch (Exception e) {
            }
        }

        try {
            // The constant is read reflectively too, so this block needs no compile-time reference
            // to it.
            int overScrollNever = View.class.getField("OVER_SCROLL_NEVER").getInt(null);
            Method setOverScrollMode = View.class.getMethod("setOverScrollMode", int.class);
            if (setOverScrollMode != null) {

                setOverScrollMode.invoke(view, overScrollNever);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The adapter is not kept here; onActivityResult reaches it later through
     * listView.getAdapter().
     */
    private void bindToolList(AdapterView listView, ArrayList items) {

        ListHelper.ItemAdapter.ItemBinder binder = new ToolItemBinder(this);
        new ListHelper.ItemAdapter(activity, listView, items,
                R.layout.netease_mpay__login_center_tool_item, binder);
    }

    /**
     * Reminders are marked seen on every exit through here. A null result finishes without setting
     * a result code, which is how closeActivity uses it.
     */
    private void finishWithResult(Integer result) {

        markToolsSeen();
        if (result != null) {

            activity.setResult(result);
        }
        activity.finish();
    }

    /**
     * Runs from onPostCreate and again after each configuration change, once the matching layout
     * is set, and rebuilds the tool list each time.
     */
    private void bindViews() {

        TextView userName = (TextView) activity.findViewById(R.id.netease_mpay__login_center_username);
        userName.setText(accountInfo.accountId);

        listView = (AdapterView) activity
                .findViewById(R.id.netease_mpay__login_center_list);
        disableOverScroll(listView);

        // buildToolItems runs before binding, so fullRowCount is current when the cells are drawn.
        bindToolList(listView, buildToolItems());

        if (!isGuest) {

            if (settings.pointsEnabled) {

                View pointsArea = activity.findViewById(R.id.netease_mpay__login_game_points);
                pointsArea.setOnClickListener(new ToolClickAction(2));
                // When stored level data exists it is shown again, which restarts the icon load.
                // Otherwise a placeholder is shown and LevelInfoTask fills it in.
                if (pointsLevelText != null && vipIconUrl != null) {

                    showPointsState(1, null);
                } else {

                    showPointsState(2, resources
                            .getString(R.string.netease_mpay__login_points_get_level));
                    new LevelInfoTask().execute();
                }
            } else {

                // With points disabled, a type-three status hides the area entirely (state 3).
                // Other statuses show the server's reason, or the maintenance text when no reason
                // is given.
                int pointsState = 2;
                if (AccountStore.DepositTypes.isTypeThree(settings.pointsStatus)) {

                    pointsState = 3;
                }

                String stateText = settings.pointsReason != null ? settings.pointsReason : resources
                        .getString(R.string.netease_mpay__login_points_maintain);
                showPointsState(pointsState, stateText);
            }
        }
    }

    /**
     * Builds the grid in a fixed order: recharge (login type 1 only), gift, invite (non-guests),
     * game center, forum, then either bind and exit for login type 2 or switch account otherwise.
     * A feature tool appears when it is enabled. It also appears when it is disabled but its
     * status is not type three, and then carries its reason text.
     */
    private ArrayList buildToolItems() {

        boolean actionEnabled;
        AccountStore.ReminderState reminders = sessionManager.getDarenInfo();
        ArrayList items = new ArrayList();

        if (accountInfo.loginType == 1) {

            if (settings.depositsSupported ||
                    !AccountStore.DepositTypes.isTypeThree(settings.depositsStatus)) {

                ToolItem item = new ToolItem();
                item.titleRes = R.string.netease_mpay__login_tool_recharge_title;
                // Recharge and forum swap to a disabled icon variant; gift, invite and game center
                // keep the same icon either way.
                actionEnabled = settings.depositsSupported;
                item.iconRes = actionEnabled ?
                        R.drawable.netease_mpay__login_tool_icon_prepay : R.drawable.netease_mpay__login_tool_icon_prepay_disable;
                item.enabled = actionEnabled;
                item.showNewBadge = reminders.dailyReminded;
                item.waitText = settings.depositsDisabledReason;
                item.clickAction = new ToolClickAction(8, item.showNewBadge);
                items.add(item);
            }
        }

        if (settings.mallEnabled ||
                !AccountStore.DepositTypes.isTypeThree(settings.mallStatus)) {

            ToolItem item = new ToolItem();
            item.titleRes = R.string.netease_mpay__login_center_gift;
            item.iconRes = R.drawable.netease_mpay__login_center_gift;
            item.enabled = settings.mallEnabled;
            item.showNewBadge = reminders.orderReminded;
            item.waitText = settings.mallReason;
            item.clickAction = new ToolClickAction(3, item.showNewBadge);
            items.add(item);
        }

        if (!isGuest) {

            if (settings.shareEnabled ||
                    !AccountStore.DepositTypes.isTypeThree(settings.shareStatus)) {

                ToolItem item = new ToolItem();
                item.titleRes = R.string.netease_mpay__login_center_invite;
                item.iconRes = R.drawable.netease_mpay__login_center_invite;
                item.enabled = settings.shareEnabled;
                item.showNewBadge = reminders.payReminded;
                item.waitText = settings.shareReason;
                item.clickAction = new ToolClickAction(5, item.showNewBadge);
                items.add(item);
            }
        }

        if (settings.gameCenterEnabled ||
                !AccountStore.DepositTypes.isTypeThree(settings.gameCenterStatus)) {

            ToolItem item = new ToolItem();
            item.titleRes = R.string.netease_mpay__login_center_game;
            item.iconRes = R.drawable.netease_mpay__login_center_game;
            item.enabled = settings.gameCenterEnabled;
            item.showNewBadge = reminders.loginReminded;
            item.waitText = settings.gameCenterReason;
            item.clickAction = new ToolClickAction(6, item.showNewBadge);
            items.add(item);
        }

        if (settings.forumEnabled ||
                !AccountStore.DepositTypes.isTypeThree(settings.forumStatus)) {

            ToolItem item = new ToolItem();
            actionEnabled = settings.forumEnabled;
            item.titleRes = R.string.netease_mpay__login_tool_forum_title;
            item.iconRes = actionEnabled ?
                    R.drawable.netease_mpay__login_tool_icon_forum : R.drawable.netease_mpay__login_tool_icon_forum_disable;
            item.enabled = actionEnabled;
            item.showNewBadge = reminders.autoReminded;
            item.waitText = settings.forumReason;
            item.clickAction = new ToolClickAction(7, item.showNewBadge);
            items.add(item);
        }

        // Bind and switch use a dedicated button when the current layout has one; otherwise they
        // become grid items.
        if (accountInfo.loginType == 2) {

            Button bindBtn = (Button) activity
                    .findViewById(R.id.netease_mpay__login_center_bind);
            if (bindBtn == null) {

                ToolItem item = new ToolItem();
                item.titleRes = R.string.netease_mpay__login_center_bind;
                item.iconRes = R.drawable.netease_mpay__login_center_bind;
                item.clickAction = new ToolClickAction(11);
                items.add(item);
            } else {

                bindBtn.setOnClickListener(new ToolClickAction(11));
            }

            // Login type 2 always gets the exit item, whichever layout is shown.
            ToolItem item = new ToolItem();
            item.titleRes = R.string.netease_mpay__login_tool_exit_title;
            item.iconRes = R.drawable.netease_mpay__login_tool_icon_exit;
            item.clickAction = new ToolClickAction(9);
            items.add(item);
        } else {

            Button switchBtn = (Button) activity
                    .findViewById(R.id.netease_mpay__login_center_switch);
            if (switchBtn == null) {

                ToolItem item = new ToolItem();
                item.titleRes = R.string.netease_mpay__login_tool_switch_title;
                item.iconRes = R.drawable.netease_mpay__login_tool_icon_exit;
                item.clickAction = new ToolClickAction(10);
                items.add(item);
            } else {

                switchBtn.setOnClickListener(new ToolClickAction(10));
            }
        }

        // Items before the last row get a bottom divider.
        int remain = items.size() % ITEM_COLUMN;
        // Example with 4 columns: 6 items leave remain 2, so fullRowCount is 4 and items 4 and 5
        // lose the divider. 8 items give remain 0, so the last full row counts as the last row and
        // fullRowCount is again 4.
        fullRowCount = items.size() - (remain == 0 ? ITEM_COLUMN : remain);
        return items;
    }

    /**
     * Turns off remindEnabled and saves only when it was on; finishWithResult and
     * handleBackPressed both call this.
     */
    private void markToolsSeen() {

        AccountStore.ReminderState reminders = sessionManager.getDarenInfo();
        if (reminders.remindEnabled) {

            reminders.remindEnabled = false;
            sessionManager.saveDarenInfo(reminders);
        }
    }

    final void closeActivity() {

        finishWithResult(null);
    }

    private void showTokenExpired() {

        ConfirmDialog d = new ConfirmDialog(activity);
        d.show(resources
                .getString(R.string.netease_mpay__login_login_failed_token_expired), "\u91cd\u65b0\u767b\u5f55",
                new LogoutDialogClickListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Requests 0 and 1 finish this screen and pass their result code on. Requests 3, 5 and 7,
        // started by the gift, invite and game center tools, redraw the grid. Those three and 9,
        // from the points area, close this screen with result 3 when the child returned 3.
        switch (requestCode) {
            case 0:

            case 1:
                finishWithResult(resultCode);
                break;
            case 3:

            case 5:

            case 7:
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                // falls through: a result of 3 also closes this screen
            case 9:

                if (resultCode == 3) {

                    finishWithResult(3);
                }
                break;
        }
        // The base class still receives every result after this handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Setting the layout again discards the old views, so bindViews wires every listener again
        // on the new ones.
        activity.setContentView(isGuest ?
                R.layout.netease_mpay__login_game_points_guest : R.layout.netease_mpay__login_game_points);
        bindViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Applied in onCreate, before onPostCreate sets any content.
        activity.setTheme(R.style.NeteaseMpay_AppTheme);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        activity.getMenuInflater().inflate(R.menu.netease_mpay__menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // The action bar's home button closes the screen through closeActivity, which also marks
        // reminders seen.
        if (item.getItemId() == android.R.id.home) {

            closeActivity();
            handled = true;
        } else {

            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // resources must be set before bindViews and showPointsState read strings through it.
        resources = activity.getResources();
        super.setActionBarTitle(resources
                .getString(R.string.netease_mpay__login_center_title));

        sessionManager = new AccountStore(activity);

        Intent intent = activity.getIntent();
        // The callback is found by an id in extra 9; -1 means the extra is absent and leaves no
        // callback.
        long authCallbackId = intent.getLongExtra("9", -1);
        if (authCallbackId == -1) {

            authCallback = null;
        } else {

            authCallback = MpayApi.sAuthenticationCallbacks.get(authCallbackId);
        }

        accountId = intent.getStringExtra("0");
        // Without a callback or an account id the screen finishes at once with result 0, before
        // any layout is set.
        if (null == authCallback || accountId == null) {

            finishWithResult(0);
            return;
        }

        // Extra 8 may be absent, in which case the orientation is left unchanged.
        config = (MpayConfig) intent.getSerializableExtra("8");
        if (config != null) {

            OrientationUtil.setOrientation(activity, config.mScreenOrientation);
        }

        sessionManager = new AccountStore(activity);
        accountInfo = sessionManager.getDefaultAccount();

        // Only a verified default account with autoLogin set may use this screen; otherwise it
        // finishes with result 0.
        if (accountInfo == null || !accountInfo.verified || !accountInfo.autoLogin) {

            finishWithResult(0);
            return;
        }

        // settings and isGuest must be set before bindViews and buildToolItems read them.
        settings = sessionManager.getGameConfig();
        isGuest = intent.getBooleanExtra("1", false);
        activity.setContentView(isGuest ?
                R.layout.netease_mpay__login_game_points_guest : R.layout.netease_mpay__login_game_points);

        bindViews();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Page tracking happens only when statsEnabled is set; every trackEvent call in this
        // class is gated the same way.
        if (settings.statsEnabled) {

            PayTracker payTracker = PayTracker.getInstance(activity, AppConfig.appSecret);
            payTracker.trackPage(activity, settings.gameAlias, accountInfo.channel,
                    accountInfo.accountId, accountInfo.loginType, "user_index");
        }
    }

    @Override
    public boolean handleBackPressed() {

        // Back also marks reminders seen before the base class handles it.
        markToolsSeen();
        return super.handleBackPressed();
    }

    /**
     * Data for one grid cell, filled field by field in buildToolItems; by default a cell is
     * enabled and shows no badge.
     */
    class ToolItem {
        int titleRes;
        int iconRes;
        String waitText;
        ActionButtonListener clickAction;
        boolean enabled = true;
        boolean showNewBadge = false;

        private ToolItem() {
        }
    }

    /**
     * Click handler for one tool, chosen by actionType. For types that have a type name, the
     * constructor starts a SessionFetchThread with this listener. consumeSource hands out
     * pendingSource only when sourceConsumed is set, and then starts another fetch.
     */
    class ToolClickAction extends ActionButtonListener {
        final LoginCenterFragment fragment = LoginCenterFragment.this;

        boolean sourceConsumed = false;
        String pendingSource;

        public ToolClickAction(int actionType) {

            this(actionType, false);
        }

        /**
         * actionType and badgeFlag are set before getTypeName runs, because it switches on
         * actionType.
         */
        public ToolClickAction(int actionType, boolean hasBadge) {

            this.actionType = actionType;
            this.badgeFlag = hasBadge;
            if (getTypeName() != null) {

                startSourceFetch();
            }
        }

        /**
         * Arguments for the pages opened by the points, invite, game center and gift tools.
         * Reading the source here resets it and starts a new fetch.
         */
        private Bundle buildArgs(String action, String title) {

            Bundle args = new Bundle();
            args.putString("0", action);
            args.putString("1", title);
            args.putString("2", accountId);
            args.putString("4", consumeSource());
            args.putSerializable("3", config);
            return args;
        }

        /**
         * Forum variant: slot 2 carries the page URL instead of the account id, and no source is
         * included.
         */
        private Bundle buildWebPageArgs(String action, String title,
                String url) {

            Bundle args = new Bundle();
            args.putString("0", action);
            args.putString("1", title);
            args.putString("2", url);
            args.putSerializable("3", config);
            return args;
        }

        private void startSourceFetch() {

            new SessionFetchThread(this).start();
        }

        /**
         * Copies pendingSource only when sourceConsumed is set and otherwise returns null. Both
         * fields are reset before the next fetch starts, so each value is handed out at most once.
         */
        private String consumeSource() {

            String source = sourceConsumed ? new String(pendingSource) : null;
            pendingSource = null;
            sourceConsumed = false;
            startSourceFetch();
            return source;
        }

        /**
         * Only types 2, 3, 5 and 6 have names, so only those fetch a source when constructed.
         */
        final String getTypeName() {

            switch (actionType) {
                case 2:
                    return "points";
                case 3:
                    return "mall";
                case 5:
                    return "sharing";
                case 6:
                    return "gamecenter";
            }
            return null;
        }

        @Override
        public void onClick(View v) {

            // Types 11, 10 and 9 start a bind, switch or re-login flow and close this screen
            // straight away.
            if (actionType == 11) {

                if (settings.statsEnabled) {

                    PayTracker payTracker = PayTracker.getInstance(activity, AppConfig.appSecret);
                    payTracker.trackEvent(activity, settings.gameAlias,
                            accountInfo.channel, accountInfo.accountId, accountInfo.loginType,
                            "user_index", "bd", true);
                }
                MpayApi.startBindGuestActivty(activity, accountId,
                        config, authCallback, 1);
                clearToolBadge(actionType, badgeFlag);
                closeActivity();
                return;
            }

            if (actionType == 10) {

                MpayApi.startAuthenticationActivty(activity, accountId, config,
                        authCallback, 0);
                clearToolBadge(actionType, badgeFlag);
                closeActivity();
                return;
            }

            if (actionType == 9) {

                // On logout the host is told through onLogout with the account's channel before
                // the login screen is started again.
                sessionManager.findAccount(accountInfo.accountId, accountInfo.loginType);
                authCallback.onLogout(accountInfo.channel);
                MpayApi.startAuthenticationActivty(activity, accountId, config,
                        authCallback, 0);
                clearToolBadge(actionType, badgeFlag);
                closeActivity();
                return;
            }

            boolean closeAfterClick = true;

            Intent newIntent = null;

            String category = "1";
            String action = null;
            String title = null;
            // Each remaining tool opens its page with startActivityForResult; the request code
            // chosen here decides how onActivityResult treats the returned result.
            switch (actionType) {
                case 2:
                    title = resources.getString(R.string.netease_mpay__login_points_title);
                    if (settings.statsEnabled) {

                        PayTracker payTracker = PayTracker.getInstance(activity, AppConfig.appSecret);
                        payTracker.trackEvent(activity, settings.gameAlias,
                                accountInfo.channel, accountInfo.accountId, accountInfo.loginType,
                                "user_index", "drjf", true);
                    }

                    closeAfterClick = false;
                    action = "4";

                    newIntent = MpayLoginActionBarActivity.getLaunchIntent(activity, category, null);
                    newIntent.putExtras(buildArgs(action, title));
                    activity.startActivityForResult(newIntent, 9);
                    break;
                case 5:
                    title = resources
                            .getString(R.string.netease_mpay__login_invites_title);
                    if (settings.statsEnabled) {

                        PayTracker payTracker = PayTracker.getInstance(activity, AppConfig.appSecret);
                        payTracker.trackEvent(activity, settings.gameAlias,
                                accountInfo.channel, accountInfo.accountId, accountInfo.loginType,
                                "user_index", "yqhy", true);
                    }

                    closeAfterClick = false;
                    action = "2";
                    newIntent = MpayLoginActionBarActivity.getLaunchIntent(activity, category, null);
                    newIntent.putExtras(buildArgs(action, title));
                    activity.startActivityForResult(newIntent, 5);
                    break;
                case 7:
                    if (settings.statsEnabled) {

                        PayTracker payTracker = PayTracker.getInstance(activity, AppConfig.appSecret);
                        payTracker.trackEvent(activity, settings.gameAlias,
                                accountInfo.channel, accountInfo.accountId, accountInfo.loginType,
                                "user_index", "yxlt", true);
                    }

                    closeAfterClick = false;
                    action = "2";
                    // The forum opens with category 0 and the configured forum title and URL
                    // rather than a string resource.
                    category = "0";
                    newIntent = MpayLoginActionBarActivity.getLaunchIntent(activity, category, null);
                    newIntent.putExtras(buildWebPageArgs(action,
                            settings.forumTitle,
                            settings.forumUrl));
                    activity.startActivityForResult(newIntent, 10);
                    break;
                case 6:
                    title = resources
                            .getString(R.string.netease_mpay__login_center_game);
                    if (settings.statsEnabled) {

                        PayTracker payTracker = PayTracker.getInstance(activity, AppConfig.appSecret);
                        payTracker.trackEvent(activity, settings.gameAlias,
                                accountInfo.channel, accountInfo.accountId, accountInfo.loginType,
                                "user_index", "yxzx", true);
                    }

                    closeAfterClick = false;

                    action = "3";
                    newIntent = MpayLoginActionBarActivity.getLaunchIntent(activity, category, null);
                    newIntent.putExtras(buildArgs(action, title));
                    activity.startActivityForResult(newIntent, 7);
                    break;
                case 3:
                    title = resources
                            .getString(R.string.netease_mpay__login_center_gift);
                    if (settings.statsEnabled) {

                        PayTracker payTracker = PayTracker.getInstance(activity, AppConfig.appSecret);
                        payTracker.trackEvent(activity, settings.gameAlias,
                                accountInfo.channel, accountInfo.accountId, accountInfo.loginType,
                                "user_index", "lbzq", true);
                    }

                    closeAfterClick = false;

                    action = "0";
                    newIntent = MpayLoginActionBarActivity.getLaunchIntent(activity, category, null);
                    newIntent.putExtras(buildArgs(action, title));
                    activity.startActivityForResult(newIntent, 3);
                    break;
                case 8:
                    if (settings.statsEnabled) {
                        PayTracker payTracker = PayTracker.getInstance(activity, AppConfig.appSecret);
                        payTracker.trackEvent(activity, settings.gameAlias,
                                accountInfo.channel, accountInfo.accountId, accountInfo.loginType,
                                "user_index", "zhcz", true);
                    }

                    closeAfterClick = false;
                    // Recharge goes to MpayActivity with its own argument keys, not the layout
                    // that buildArgs produces.
                    Bundle refillArgs = new Bundle();
                    refillArgs.putString("0",
                            LoginCenterFragment.this.accountId);

                    refillArgs.putString("3", "manage");
                    refillArgs.putSerializable("1", config);
                    newIntent = MpayActivity.getLaunchIntent(activity,
                            "recharge", refillArgs);
                    activity.startActivityForResult(newIntent, 11);
                    break;
                default:
                    closeAfterClick = false;
                    break;
            }

            // The badge flag is cleared after the page is launched, for every type that reaches
            // this point.
            clearToolBadge(actionType, badgeFlag);
            if (closeAfterClick) {

                closeActivity();
            }

        }

        /**
         * Set by the constructor. actionType picks the branch in onClick, and badgeFlag records
         * whether the tool's badge was on when the item was built.
         */
        int actionType;
        boolean badgeFlag;
    }
}
