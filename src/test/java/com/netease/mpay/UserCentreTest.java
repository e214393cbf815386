/*
 * Robolectric tests for the user centre screen, a MpayLoginActionBarActivity that openUserCenter
 * starts from the game activity. signIn and signInAsGuest put an account in place first.
 * openCentre drives the started intent through the activity lifecycle, and clickTool presses a
 * grid cell once its action has fetched its source, returning the activity that cell started for a
 * result. The shared callback appends one string per reported event to events, and the tests
 * compare that list. uid holds the background login's answer. The tests cover the tools shown for
 * the server's config, refusal to open, ended tokens, and the intents and pages each tool opens.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.widget.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserCentreTest extends StubServerTest {
    /**
     * First URL a web tab loads. Tests call onPageFinished with it so the tab goes on to the link
     * it was given.
     */
    private static final String LOADING = "file:///android_asset/netease_mpay/loading.html";
    /**
     * Appended in the order the callback reports. JUnit makes a new instance per test, so every
     * test starts with an empty list.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Each method appends its kind and argument. A login of user u1 gives "login u1", and a
     * finished dialog gives "finish".
     */
    private final AuthenticationCallback callback = new AuthenticationCallback() {
        public void onDialogFinish() { events.add("finish"); }
        public void onGuestBindSuccess(User user) { events.add("bind " + user.uid); }
        public void onLoginSuccess(User user) { events.add("login " + user.uid); }
        public void onLogout(String uid) { events.add("logout " + uid); }
    };
    /**
     * Null until the background login answers, then either the user's uid or "failed: " plus the
     * message. signIn waits for it to turn non-null.
     */
    private String uid;

    /** Signs the account in through the facade's background login, which stores it as the default account. */
    private MpayApi signIn(String name) throws Exception {
        // Registers the account on the test server with the same password the login below sends.
        server.addUser(name, "secret");
        MpayApi api = createApi(new MpayConfig());
        // The answer comes back later, so the callback only records it in uid and waitUntil polls
        // for it.
        api.authenticateInBackground(name, "secret", new BackgroundAuthenticationCallback() {
            public void onLoginFail(String message) { uid = "failed: " + message; }
            public void onLoginSuccess(User user) { uid = user.uid; }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return uid != null; }
        });
        // The uid text is the assertion message, so a failed login shows the server's message.
        assertFalse(uid, uid.startsWith("failed"));
        return api;
    }

    /** Signs in as a guest from the login screen's guest channel and its confirm dialog. */
    private MpayApi signInAsGuest() throws Exception {
        MpayConfig config = new MpayConfig();
        config.mLoginOptions = 3;
        MpayApi api = createApi(config);
        api.startAuthentication(callback);
        // The intent startAuthentication launched from the game activity becomes the login
        // activity, built through full setup so its channel grid has an adapter.
        Activity login = Robolectric.buildActivity(MpayLoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        GridView channels = (GridView) login.findViewById(R.id.netease_mpay__login_channels);
        // Each cell is built fresh with no recycled view, and its icon's ChannelItem tag gives the
        // channel type. If no cell is the visitor item, nothing is clicked and the dialog step
        // below fails.
        for (int i = 0; i < channels.getAdapter().getCount(); i++) {
            View icon = channels.getAdapter().getView(i, null, channels).findViewById(R.id.netease_mpay__login_channel_icon);
            if (((LoginController.ChannelItem) icon.getTag()).channelType == LoginController.VISITOR_ITEM) {
                icon.performClick();
            }
        }
        clickDialogButton();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return !events.isEmpty(); }
        });
        // Removes the login event, so callers' assertions see only later events. For example, the
        // exit test expects exactly "[logout <guest>]".
        assertTrue(events.toString(), events.remove(0).startsWith("login "));
        return api;
    }

    /**
     * Builds the centre from the intent openUserCenter started. If the centre finished during
     * create, start or postCreate, it is returned unresumed; tests read isFinishing to see it
     * refused to open.
     */
    private MpayLoginActionBarActivity openCentre(MpayApi api) {
        api.openUserCenter(callback);
        ActivityController<MpayLoginActionBarActivity> centre = Robolectric.buildActivity(
                MpayLoginActionBarActivity.class, shadowOf(game).getNextStartedActivity()).create().start().postCreate(null);
        // as Android, resumes no activity that finished while it was created
        return centre.get().isFinishing() ? centre.get() : centre.resume().visible().get();
    }

    /**
     * Opens an activity the centre started, from its intent, with full setup.
     */
    private static MpayLoginActionBarActivity open(Intent intent) {
        return Robolectric.buildActivity(MpayLoginActionBarActivity.class, intent).setup().get();
    }

    private static String title(View cell) {
        return ((TextView) cell.findViewById(R.id.netease_mpay__login_tool_title)).getText().toString();
    }

    /** Clicks the grid cell with this title, once its session link is fetched, and returns what it started. */
    private static IntentForResult clickTool(MpayLoginActionBarActivity centre, int titleRes) throws Exception {
        GridView grid = (GridView) centre.findViewById(R.id.netease_mpay__login_center_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (title(cell).equals(centre.getString(titleRes))) {
                // The cell's listener is an ExpandToggleListener, and its group holds the
                // ToolClickAction that click waits on. If the click started no activity, the
                // result is null.
                click(((ExpandToggleListener) shadowOf(cell).getOnClickListener()).group.clickAction, cell);
                return shadowOf(centre).getNextStartedActivityForResult();
            }
        }
        // A title missing from the grid fails the test with the title text.
        throw new AssertionError("no tool " + centre.getString(titleRes));
    }

    /**
     * Only actions with a type name wait until sourceConsumed is true. Other tools are clicked at
     * once. A listener that is not a ToolClickAction throws ClassCastException.
     */
    private static void click(Object listener, View view) throws Exception {
        final LoginCenterFragment.ToolClickAction action = (LoginCenterFragment.ToolClickAction) listener;
        if (action.getTypeName() != null) {
            waitUntil(new Callable<Boolean>() {
                public Boolean call() { return action.sourceConsumed; }
            });
        }
        view.performClick();
    }

    private static void clickDialogButton() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing, so an earlier, dismissed dialog fails here
        // instead of being clicked.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.netease_mpay__alert_positive).performClick();
    }

    private static String fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body. An empty body throws NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    private static String link(String page, String id) {
        // The id is placed in the regex unquoted, and id must come directly before href. For
        // example, id="failure" href="x" gives x. The page text is the assertion message.
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    @Test
    public void centreShowsTheAccountItsVipIconAndTheConfiguredTools() throws Exception {
        // The check below expects exactly one file in the account history cache directory once the
        // VIP icon has loaded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the mall update enabled at version 2, the mall cell shows the "*" badge in the
        // expected list.
        server.setConfig("updates/mall/enabled", true);
        server.setConfig("updates/mall/version", 2);
        // A disabled share module with status 3 leaves no sharing tool in the expected list. The
        // disabled forum stays listed, showing its reason in parentheses.
        server.setConfig("modules/share/enabled", false);
        server.setConfig("modules/share/status", 3);
        server.setConfig("modules/forum/enabled", false);
        server.setConfig("modules/forum/reason", "维护中");
        MpayApi api = signIn("player@163.com");
        MpayLoginActionBarActivity centre = openCentre(api);

        assertEquals("player@163.com", ((TextView) centre.findViewById(R.id.netease_mpay__login_center_username)).getText().toString());
        final ImageView vip = (ImageView) centre.findViewById(R.id.netease_mpay__login_points_vip_level_icon);
        // The VIP icon's drawable is set asynchronously, so the visibility check waits for it.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return vip.getDrawable() != null; }
        });
        assertEquals(View.VISIBLE, vip.getVisibility());
        assertEquals(1, new File(AccountHistory.getCacheDir()).list().length);

        // recharge, mall with its "new" badge, game centre, the forum (down, with the reason), switch account
        assertEquals("帐号充值,礼包专区*,游戏资讯,游戏论坛(维护中),切换帐号,", tools(centre));
        // the badge is gone once the mall was opened
        clickTool(centre, R.string.netease_mpay__login_center_gift);
        // A fresh centre rebuilds the grid, so the badge state read here reflects the earlier mall
        // click.
        assertEquals("帐号充值,礼包专区,游戏资讯,游戏论坛(维护中),切换帐号,", tools(openCentre(api)));
    }

    /**
     * Encodes each cell as its title, "*" when the new badge is visible, "(text)" when the wait
     * label is visible, then a comma. For example, the forum cell gives "游戏论坛(维护中),". An empty
     * grid gives "".
     */
    private static String tools(MpayLoginActionBarActivity centre) {
        GridView grid = (GridView) centre.findViewById(R.id.netease_mpay__login_center_list);
        StringBuilder tools = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            TextView wait = (TextView) cell.findViewById(R.id.netease_mpay__login_center_wait);
            tools.append(title(cell))
                    .append(cell.findViewById(R.id.netease_mpay__login_tool_new).getVisibility() == View.VISIBLE ? "*" : "")
                    .append(wait.getVisibility() == View.VISIBLE ? "(" + wait.getText() + ")" : "").append(',');
        }
        return tools.toString();
    }

    @Test
    public void centreDoesNotOpenWithoutAVerifiedAutoLoginAccount() throws Exception {
        // With no account signed in, the centre finishes while it is created.
        assertTrue(openCentre(createApi(new MpayConfig())).isFinishing());

        MpayApi api = signIn("player@163.com");
        AccountStore store = new AccountStore(game);
        AccountStore.AccountRecord account = store.getDefaultAccount();
        // Stores the default account again with the same channel, id and token but the flags
        // shown. The centre refuses to open for that account too.
        store.putLoginAccount(account.channel, account.accountId, account.token, 1, null, true, false, true);
        assertTrue(openCentre(api).isFinishing());
    }

    @Test
    public void centreWithAnEndedTokenLogsOutAndOpensTheLoginScreen() throws Exception {
        MpayApi api = signIn("player@163.com");
        // Ending the uid's tokens on the server makes the centre show a dialog once its server
        // request fails. The test waits for that dialog.
        server.endTokens(uid);
        MpayLoginActionBarActivity centre = openCentre(api);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return ShadowDialog.getLatestDialog() != null; }
        });
        clickDialogButton();
        // Runs main-looper work posted after the dialog click, such as the logout callback.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        assertEquals("[logout " + uid + "]", events.toString());
        assertNull(new AccountStore(game).getDefaultAccount());
        // The centre starts the login screen for a result and finishes itself.
        assertTrue(shadowOf(centre).getNextStartedActivityForResult().intent.hasCategory("login"));
        assertTrue(centre.isFinishing());
    }

    @Test
    public void eachToolOpensItsPage() throws Exception {
        MpayLoginActionBarActivity centre = openCentre(signIn("player@163.com"));
        IntentForResult mall = clickTool(centre, R.string.netease_mpay__login_center_gift);
        // The centre stays open after these tools, so each clickTool reads the next intent in
        // start order. The last slot is filled by the points view below.
        IntentForResult[] tabs = {mall, clickTool(centre, R.string.netease_mpay__login_center_invite),
                clickTool(centre, R.string.netease_mpay__login_center_game), null};
        View points = centre.findViewById(R.id.netease_mpay__login_game_points);
        // The points view has its own ToolClickAction listener, so click waits on it like a grid
        // cell.
        click(shadowOf(points).getOnClickListener(), points);
        tabs[3] = shadowOf(centre).getNextStartedActivityForResult();
        String[] names = {"mall", "sharing", "gamecenter", "points"};
        for (int i = 0; i < tabs.length; i++) {
            // Request codes 3, 5, 7, 9, category "1", and extra "0" values "0", "2", "3", "4" pair
            // with mall, sharing, gamecenter and points in order. Extra "4" is each tab's session
            // link.
            assertEquals(new int[] {3, 5, 7, 9}[i], tabs[i].requestCode);
            assertTrue(tabs[i].intent.hasCategory("1"));
            assertEquals(new String[] {"0", "2", "3", "4"}[i], tabs[i].intent.getStringExtra("0"));
            assertTrue(tabs[i].intent.getStringExtra("4").startsWith(server.serviceBaseUrl() + "/outgoings/" + names[i] + "?session="));
        }
        // the mall tab shows its loading page, then the link the service gave, which opens the player's page
        WebView web = (WebView) open(mall.intent).findViewById(R.id.netease_mpay__login_web_page);
        assertEquals(LOADING, shadowOf(web).getLastLoadedUrl());
        // Finishing the loading page makes the tab load the session link from extra "4".
        shadowOf(web).getWebViewClient().onPageFinished(web, LOADING);
        assertEquals(mall.intent.getStringExtra("4"), shadowOf(web).getLastLoadedUrl());
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("player@163.com"));

        // Forum is enabled by default here, and its page loads a fixed service URL rather than a
        // session link.
        IntentForResult forum = clickTool(centre, R.string.netease_mpay__login_tool_forum_title);
        assertTrue(forum.intent.hasCategory("0"));
        MpayLoginActionBarActivity page = open(forum.intent);
        assertEquals("论坛", page.getActionBar().getTitle());
        web = (WebView) page.findViewById(R.id.netease_mpay__login_web_page);
        assertEquals(server.serviceBaseUrl() + "/pages/forum", shadowOf(web).getLastLoadedUrl());
        assertFalse(centre.isFinishing());
    }

    @Test
    public void sessionTabAsksForANewLinkAndAnEndedTokenClosesTheCentre() throws Exception {
        MpayLoginActionBarActivity centre = openCentre(signIn("player@163.com"));
        IntentForResult mall = clickTool(centre, R.string.netease_mpay__login_center_gift);
        Activity tab = open(mall.intent);
        final WebView web = (WebView) tab.findViewById(R.id.netease_mpay__login_web_page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, LOADING);
        final String first = shadowOf(web).getLastLoadedUrl();
        // This first fetch uses the link up, so the next fetch of the same URL returns a page
        // whose failure anchor the tab intercepts.
        fetch(first);

        // the link was used: its page answers mpay://login-failed/mall and the tab fetches a new link
        assertTrue(client.shouldOverrideUrlLoading(web, link(fetch(first), "failure")));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Idles the main looper on each poll so the tab's posted reload can run. The wait
                // ends when the loaded URL changes.
                ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
                return !first.equals(shadowOf(web).getLastLoadedUrl());
            }
        });
        String second = shadowOf(web).getLastLoadedUrl();
        assertTrue(fetch(second).contains("player@163.com"));

        // with the token ended the new fetch is refused: the tab returns 3 and the centre closes
        server.endTokens(uid);
        // With tokens ended, the tab's request for a new link is refused, so it finishes with
        // result 3.
        client.shouldOverrideUrlLoading(web, link(fetch(second), "failure"));
        final Activity finishing = tab;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return finishing.isFinishing(); }
        });
        assertEquals(3, shadowOf(tab).getResultCode());
        // Passing result 3 back to the centre makes it finish as well.
        shadowOf(centre).receiveResult(mall.intent, 3, null);
        assertTrue(centre.isFinishing());
    }

    @Test
    public void switchExitAndBindLeaveTheCentreForTheirScreens() throws Exception {
        MpayApi api = signInAsGuest();
        // The guest's logout event carries the stored default account's channel value.
        String guest = new AccountStore(game).getDefaultAccount().channel;
        MpayLoginActionBarActivity centre = openCentre(api);
        IntentForResult login = clickTool(centre, R.string.netease_mpay__login_tool_exit_title);
        // Runs the posted logout, so its event is recorded before the check.
        ShadowLooper.idleMainLooper();
        assertEquals("[logout " + guest + "]", events.toString());
        assertEquals(MpayLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(login.intent.hasCategory("login"));
        assertTrue(centre.isFinishing());

        centre = openCentre(api);
        // The guest's centre offers binding, and choosing it leaves the centre.
        IntentForResult bind = clickTool(centre, R.string.netease_mpay__login_center_bind);
        assertTrue(bind.intent.hasCategory("bindUrs"));
        assertTrue(centre.isFinishing());

        // A signed-in account's centre offers switching, which opens the login screen and finishes
        // the centre.
        centre = openCentre(signIn("player@163.com"));
        login = clickTool(centre, R.string.netease_mpay__login_tool_switch_title);
        assertTrue(login.intent.hasCategory("login"));
        assertTrue(centre.isFinishing());
    }

    @Test
    public void rechargeToolOpensTheRechargePage() throws Exception {
        MpayLoginActionBarActivity centre = openCentre(signIn("player@163.com"));
        IntentForResult recharge = clickTool(centre, R.string.netease_mpay__login_tool_recharge_title);
        // Recharge is started for request code 11 with the game id, "manage" and the config as
        // extras. The centre stays open.
        assertEquals(11, recharge.requestCode);
        assertEquals(MpayActivity.class.getName(), recharge.intent.getComponent().getClassName());
        assertTrue(recharge.intent.hasCategory("recharge"));
        assertEquals("g1", recharge.intent.getStringExtra("0"));
        assertEquals("manage", recharge.intent.getStringExtra("3"));
        assertTrue(recharge.intent.getSerializableExtra("1") instanceof MpayConfig);
        assertFalse(centre.isFinishing());
    }
}
