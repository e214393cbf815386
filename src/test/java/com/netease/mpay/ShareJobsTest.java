/*
 * Robolectric tests that drive the invite share flow from start to finish against the server set
 * up by the base class. shareFromSharingPage logs a user in and opens the user centre's invite
 * entry. It then moves the tab's WebView on to the sharing page, reads that page's HTML to find
 * the share link and passes the link to the WebView client; the tab then asks for the share grid
 * with request code 100, saved in shareRequest. Each test builds the grid from that request, reads
 * and clicks its titles through titlesAndPick, then checks the intent sent out, the grid's result
 * code and how the tab reacts.
 */
package com.netease.mpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.mpay.sharer.ShareContent;
import com.netease.mpay.sharer.ShareDispatcher;
import com.netease.mpay.sharer.UrlShareContent;
import com.netease.mpay.sharer.WeixinHandler;
import com.netease.mpay.widget.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J26/J27: the centre's invite page shares through the grid to an app, to the clipboard or to the web share page. */
public class ShareJobsTest extends StubServerTest {
    /**
     * Set by shareFromSharingPage; tests use it to build the expected invite URL and the copied
     * code.
     */
    String userId;
    /**
     * The request the tab made for the grid; tests build the grid from its intent and pass results
     * back to the tab under it.
     */
    ShadowActivity.IntentForResult shareRequest;

    /**
     * Registers a package with Robolectric's shadow PackageManager. Tests call it before the grid
     * is built, and the grid's target list is asserted to change with what is installed.
     */
    static void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    /** Logs in, opens the centre's invite tab (TabWebPage) and follows its share link; returns the tab. */
    private Activity shareFromSharingPage() throws Exception {
        // The id the server returns shows up later as the from= parameter of the invite URL and in
        // the copied code.
        userId = server.addUser("ann", "pw1");
        MpayApi api = createApi(new MpayConfig());
        // Both callbacks are empty: the login is detected by polling the account store below.
        api.authenticateInBackground("ann", "pw1", new BackgroundAuthenticationCallback() {
            public void onLoginFail(String message) {}
            public void onLoginSuccess(User user) {}
        });
        // Waits for the background login to save a default account that has a token, before the
        // user centre is opened.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                AccountStore.AccountRecord a = new AccountStore(game).getDefaultAccount();
                return a != null && a.token != null;
            }
        });
        // openUserCenter only records a started activity on the game; its intent is taken and
        // built into a real centre, then cleared so later lookups do not return it again.
        api.openUserCenter(null);
        Activity centre = Robolectric.buildActivity(MpayLoginActionBarActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        shadowOf(game).clearNextStartedActivities();
        AdapterView tools = (AdapterView) centre.findViewById(R.id.netease_mpay__login_center_list);
        // Clicking the invite row makes the centre start the tab for a result; that intent is read
        // from the centre's shadow.
        pick(tools, centre.getString(R.string.netease_mpay__login_center_invite), R.id.netease_mpay__login_tool_title).performClick();
        Intent tabIntent = shadowOf(centre).getNextStartedActivityForResult().intent;
        shadowOf(game).clearNextStartedActivities();
        final Activity tab = Robolectric.buildActivity(MpayLoginActionBarActivity.class, tabIntent).setup().get();
        final WebView webView = (WebView) tab.findViewById(R.id.netease_mpay__login_web_page);
        // the loading placeholder has finished: the page goes on to the session url of the tab
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // idleMainLooper with a duration moves the looper clock forward, so delayed posts from the
        // tab run; the loop stops once the last loaded URL is the sharing page.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                return shadowOf(webView).getLastLoadedUrl().contains("/outgoings/sharing");
            }
        });
        // The page is read straight from the server because the shadow WebView fetches nothing;
        // the \A delimiter makes next() return the whole stream.
        String html = new Scanner(new URL(shadowOf(webView).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        // Captures the href of the element whose id is share; for example id="share" href="X"
        // yields X.
        Matcher share = Pattern.compile("id=\"share\" href=\"([^\"]+)\"").matcher(html);
        assertTrue(share.find());
        // True means the tab handled the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, share.group(1)));
        // the image and thumb download on their own thread, then the grid is asked for
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Peek, not get, so the request stays queued until it is taken just below.
                return shadowOf(tab).peekNextStartedActivityForResult() != null;
            }
        });
        shareRequest = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(100, shareRequest.requestCode);
        return tab;
    }

    /**
     * Scans the list's children and returns the first whose view at titleId shows exactly the
     * title; only children already laid out are searched. An AssertionError that names the title
     * fails the test when there is no match.
     */
    private static View pick(AdapterView list, String title, int titleId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.contentEquals(((TextView) list.getChildAt(i).findViewById(titleId)).getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no " + title);
    }

    /** The grid's titles, and a click on the one with the given title. */
    private static String[] titlesAndPick(GridView grid, int titleRes) {
        // Titles are collected in child order, so the assertArrayEquals calls also check the
        // grid's order.
        String[] titles = new String[grid.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString();
        }
        View item = pick(grid, grid.getContext().getString(titleRes), R.id.title);
        // Clicks the chosen item, using its child index as the position and 0 as the id.
        grid.performItemClick(item, grid.indexOfChild(item), 0);
        return titles;
    }

    /**
     * Turns string resource ids into their texts, in the order given, for comparison with the
     * grid's titles.
     */
    private static String[] titles(Context c, int... res) {
        String[] s = new String[res.length];
        for (int i = 0; i < res.length; i++) {
            s[i] = c.getString(res[i]);
        }
        return s;
    }

    @Test
    public void pageSharesItsUrlToWeixin() throws Exception {
        // The app id is set and the package installed, which is when the WeChat friend and
        // timeline targets are expected in the grid.
        WeixinHandler.setAppId("wx1");
        install("com.tencent.mm");
        Activity tab = shareFromSharingPage();
        ActivityController<MpayLoginActivity> grid = Robolectric.buildActivity(MpayLoginActivity.class, shareRequest.intent).setup();
        String[] shown = titlesAndPick((GridView) grid.get().findViewById(R.id.netease_mpay__share_grid),
                R.string.netease_mpay__share_with__weixin_friend);
        // installed WeChat, the targets a URL can go to without their app, and the code from the page
        assertArrayEquals(titles(tab, R.string.netease_mpay__share_with__yixin_timeline,
                R.string.netease_mpay__share_with__weixin_friend, R.string.netease_mpay__share_with__weixin_timeline,
                R.string.netease_mpay__share_with__weibo, R.string.netease_mpay__share_with__qq_qzone,
                R.string.netease_mpay__share_with__copy_code), shown);
        Intent sent = shadowOf(grid.get()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        // The text sent is the invite page URL carrying the user's id; the friend target sends
        // scene 0.
        assertEquals(server.serviceBaseUrl() + "/pages/invite?from=" + userId, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, sent.getIntExtra("scene", -1));
        // Thumbnail bytes come from the download the tab made before asking for the grid.
        assertNotNull(sent.getByteArrayExtra("thumbData"));
        // back from WeChat: the grid reports the share to the page, which stays open without a tip
        grid.pause().resume();
        assertTrue(grid.get().isFinishing());
        assertEquals(200, shadowOf(grid.get()).getResultCode());
        // When the tab gets result 200 it stays open and shows no dialog.
        shadowOf(tab).receiveResult(shareRequest.intent, 200, null);
        assertFalse(tab.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void copyCodePutsItOnTheClipboardAndThePageTellsSo() throws Exception {
        // Nothing is installed here, so only targets that need no app are shown.
        Activity tab = shareFromSharingPage();
        Activity grid = Robolectric.buildActivity(MpayLoginActivity.class, shareRequest.intent).setup().get();
        titlesAndPick((GridView) grid.findViewById(R.id.netease_mpay__share_grid), R.string.netease_mpay__share_with__copy_code);
        // The copied code is INV followed by the user's id, as the sharing page supplied it.
        assertEquals("INV" + userId, ((ClipboardManager) grid.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertTrue(grid.isFinishing());
        assertEquals(100, shadowOf(grid).getResultCode());
        // When the tab gets result 100 it shows the code-copied message in its alert dialog.
        shadowOf(tab).receiveResult(shareRequest.intent, 100, null);
        assertEquals(tab.getString(R.string.netease_mpay__share_with__code_copied), ((TextView) ShadowDialog
                .getLatestDialog().findViewById(R.id.netease_mpay__alert_message)).getText().toString());
    }

    @Test
    public void webShareOpensTheLinkAndRefusesOtherSchemes() throws Exception {
        Activity tab = shareFromSharingPage();
        ActivityController<MpayLoginActivity> grid = Robolectric.buildActivity(MpayLoginActivity.class, shareRequest.intent).setup();
        // Weibo is not installed in this test, so picking it opens the web share page instead of
        // an app.
        String[] shown = titlesAndPick((GridView) grid.get().findViewById(R.id.netease_mpay__share_grid),
                R.string.netease_mpay__share_with__weibo);
        assertArrayEquals(titles(tab, R.string.netease_mpay__share_with__yixin_timeline,
                R.string.netease_mpay__share_with__weibo, R.string.netease_mpay__share_with__qq_qzone,
                R.string.netease_mpay__share_with__copy_code), shown);
        Intent web = shadowOf(grid.get()).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(MpayLoginActionBarActivity.class, web).setup().get();
        // The page's WebView is the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(server.serviceBaseUrl() + "/pages/invite?from=" + userId, shadowOf(webView).getLastLoadedUrl());
        assertFalse(page.isFinishing());
        // Coming back to the grid after the web share also finishes it with 200.
        grid.pause().resume();
        assertEquals(200, shadowOf(grid.get()).getResultCode());

        // The same intent with a javascript: URL makes the page finish at once instead of loading
        // it.
        web.putExtra("url", "javascript:alert(1)");
        assertTrue(Robolectric.buildActivity(MpayLoginActionBarActivity.class, web).setup().get().isFinishing());
    }

    /** Targets follow the installed apps and the content: QQ friend never takes text, the web-only targets need a URL share. */
    @Test
    public void gridTargetsFollowAppsAndContent() throws Exception {
        install("com.sina.weibo");
        install("com.tencent.mobileqq");
        Bundle extras = new Bundle();
        // putContent returns an int id for the content; the grid finds the content through the
        // content extra.
        extras.putInt("content", ShareDispatcher.putContent(new ShareContent().setTitle("t").setText("hello")));
        ActivityController<MpayLoginActivity> grid = Robolectric.buildActivity(MpayLoginActivity.class,
                MpayLoginActivity.getLaunchIntent(game, "share", extras)).setup();
        // With plain text only Weibo is offered, even though QQ is installed.
        assertArrayEquals(titles(game, R.string.netease_mpay__share_with__weibo),
                titlesAndPick((GridView) grid.get().findViewById(R.id.netease_mpay__share_grid), R.string.netease_mpay__share_with__weibo));
        Intent sent = shadowOf(grid.get()).getNextStartedActivity();
        assertEquals("com.sina.weibo", sent.getPackage());
        assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));

        // a picture share: QQ friend now, no Qzone; Yixin timeline without Yixin has no link to open, so the grid stays
        UrlShareContent picture = new UrlShareContent();
        // An image share with no URL set.
        picture.setType(ShareContent.ContentType.IMAGE);
        extras.putInt("content", ShareDispatcher.putContent(picture));
        grid = Robolectric.buildActivity(MpayLoginActivity.class, MpayLoginActivity.getLaunchIntent(game, "share", extras)).setup();
        assertArrayEquals(titles(game, R.string.netease_mpay__share_with__yixin_timeline, R.string.netease_mpay__share_with__weibo,
                R.string.netease_mpay__share_with__qq_friend), titlesAndPick((GridView) grid.get().findViewById(
                R.id.netease_mpay__share_grid), R.string.netease_mpay__share_with__yixin_timeline));
        // Yixin is not installed and there is no link to open, so after the resume the grid stays
        // open.
        grid.pause().resume();
        assertFalse(grid.get().isFinishing());
        // the content was taken by the first grid: the same id opens nothing
        assertTrue(Robolectric.buildActivity(MpayLoginActivity.class, MpayLoginActivity.getLaunchIntent(game, "share", extras))
                .setup().get().isFinishing());
    }
}
