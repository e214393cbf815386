package com.netease.mpay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.mpay.widget.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the login job tests share: a game callback that records its events, the walk from one host
 * activity to the next as Android starts them, and the dialogs, toasts and web pages the pages show.
 */
public abstract class LoginTestBase extends StubServerTest {
    /** "login uid", "logout uid", "bind uid", "finish", "fail reason", in the order the game got them. */
    protected final List<String> events = new ArrayList<String>();
    /**
     * Filled in the same order as the login and bind events; logout and finish add no user.
     */
    protected final List<User> users = new ArrayList<User>();

    protected final AuthenticationCallback callback = new AuthenticationCallback() {
        public void onDialogFinish() {
            events.add("finish");
        }

        public void onGuestBindSuccess(User user) {
            users.add(user);
            events.add("bind " + user.uid);
        }

        public void onLoginSuccess(User user) {
            users.add(user);
            events.add("login " + user.uid);
        }

        public void onLogout(String uid) {
            events.add("logout " + uid);
        }
    };

    /**
     * A background success goes through the same callback, so events and users keep one order. A
     * failure adds only an event.
     */
    protected final BackgroundAuthenticationCallback backgroundCallback = new BackgroundAuthenticationCallback() {
        public void onLoginSuccess(User user) {
            callback.onLoginSuccess(user);
        }

        public void onLoginFail(String reason) {
            events.add("fail " + reason);
        }
    };

    /**
     * Only the login options are set; the rest of MpayConfig keeps its defaults.
     */
    protected MpayApi createApi(int loginOptions) throws Exception {
        MpayConfig config = new MpayConfig();
        config.mLoginOptions = loginOptions;
        return createApi(config);
    }

    /** Builds the activity that {@code from} started last, in the host class it names. */
    protected static Activity next(Activity from) {
        // getNextStartedActivity consumes the intent, so each started activity can be built only
        // once. If nothing was started, intent is null and the next line throws
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class comes from the intent's component, so it must be loadable here. setup()
            // runs create, start and resume before the page is used.
            return (Activity) Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the finished child's result to the activity that started it, as Android does. */
    protected static void returnResult(Activity parent, Activity child) {
        // receiveResult matches the parent's request by the intent it started, so the child's own
        // getIntent() must be passed.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /** The page a host activity of ours shows. */
    protected static ActivityHandler page(Activity host) {
        return ((MpayActivity) host).handler;
    }

    /** The view a list or grid shows at this position, whether or not it has been laid out yet. */
    protected static View row(AdapterView<?> view, int position) {
        View row = view.getChildAt(position);
        // A child exists only once the view is laid out; otherwise the adapter builds a fresh row
        // that is not attached to the view.
        return row != null ? row : view.getAdapter().getView(position, null, view);
    }

    /** Clicks the login screen's channel icon of this type (LoginController.VISITOR_ITEM, URS_ITEM, WEIBO_ITEM). */
    protected static void clickChannel(Activity login, int type) {
        GridView grid = (GridView) login.findViewById(R.id.netease_mpay__login_channels);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((LoginController.ChannelItem) grid.getAdapter().getItem(i)).channelType == type) {
                row(grid, i).findViewById(R.id.netease_mpay__login_channel_icon).performClick();
                return;
            }
        }
        // A channel the grid does not offer fails the test.
        throw new AssertionError("no channel " + type);
    }

    /** Logs in by name and password in the background, as a game does, and forgets the events; returns the user id. */
    protected String loginInBackground(MpayApi api, String name, String password) throws Exception {
        api.authenticateInBackground(name, password, backgroundCallback);
        // A "fail" event also ends this wait, and users.get(0) then throws
        // IndexOutOfBoundsException.
        waitForEvents(1);
        String uid = users.get(0).uid;
        // Both lists are cleared so that the caller counts events from zero.
        events.clear();
        users.clear();
        return uid;
    }

    /** Logs in as a guest from the login screen's channel grid and forgets the events; returns the user. */
    protected User guestLogin(MpayApi api) throws Exception {
        api.startAuthentication(callback);
        clickChannel(next(game), LoginController.VISITOR_ITEM);
        // Guest login waits for its confirmation dialog; without this press, no event arrives.
        pressDialog(R.id.netease_mpay__alert_positive);
        waitForEvents(1);
        User guest = users.get(0);
        events.clear();
        users.clear();
        return guest;
    }

    protected static WebView webView(Activity host) {
        return (WebView) host.findViewById(R.id.netease_mpay__login_web_page);
    }

    /** Tells the page's WebViewClient that its loading page has finished and waits for the URL it loads next. */
    protected static String loadAfterLoadingPage(Activity host, String prefix) throws Exception {
        return loadAfterLoadingPage(webView(host), prefix);
    }

    protected static String loadAfterLoadingPage(final WebView view, final String prefix) throws Exception {
        // The shadow WebView never reports page loads by itself, and the real URL is loaded only
        // after the loading asset finishes.
        shadowOf(view).getWebViewClient().onPageFinished(view, "file:///android_asset/netease_mpay/loading.html");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls until a URL with this prefix is loaded; earlier loads that do not match
                // keep it waiting.
                return shadowOf(view).getLastLoadedUrl().startsWith(prefix);
            }
        });
        return shadowOf(view).getLastLoadedUrl();
    }

    /** Fetches the service page at this URL (its form filled in the query) and follows its link with this id. */
    protected static void follow(Activity host, String url, String id) throws Exception {
        follow(webView(host), url, id);
    }

    protected static void follow(WebView view, String url, String id) throws Exception {
        // Following the link goes through shouldOverrideUrlLoading, the same path a tap on the
        // page takes.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link(fetch(url), id));
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Like waitUntil, but moves the main looper's clock on by 50 ms a round, so that the runnables
     * the pages post with a delay run too.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds each sleep 20 ms, so the wait gives up after at least 10 s of real time, by
        // which point the looper clock has moved on 25 s.
        for (int i = 0; i < 500; i++) {
            // Runs main-looper tasks that are due, including results that background work posts
            // back.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            // Real time passes so that background threads, such as the HTTP calls to the server,
            // can make progress.
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /** Waits until the game's callback has received this many events. */
    protected void waitForEvents(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Uses >= so that an extra event arriving before the check still ends the wait.
                return events.size() >= count;
            }
        });
    }

    protected static void waitUntilFinishing(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest dialog, or null while that is a progress dialog. */
    protected static String dialogText() {
        // A progress dialog has no alert message view, hence the null.
        TextView message = (TextView) dialog().findViewById(R.id.netease_mpay__alert_message);
        return message == null ? null : message.getText().toString();
    }

    /** Clicks a button of the latest dialog: netease_mpay__alert_positive or _negative. */
    protected static void pressDialog(int buttonId) {
        dialog().findViewById(buttonId).performClick();
    }

    /** The text of the welcome-back notice shown last, or null. */
    protected static String welcome() {
        // getLatestToast is null when no toast has been shown.
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        View view = ShadowToast.getLatestToast().getView();
        return ((TextView) view.findViewById(R.id.netease_mpay__login_message)).getText().toString();
    }

    /** Fetches a page or API answer of the stand-in service, as a browser would; error bodies too. */
    protected static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // For status 400 and above, getInputStream throws IOException, so error bodies are read
        // from getErrorStream. This lets sessionAlive see the 1306 in an error answer.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which stops the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The body is decoded as UTF-8 whatever charset the response names.
        return out.toString("UTF-8");
    }

    /** The href of the page's link with this id (success, failure, ...). */
    protected static String link(String page, String id) {
        // The id goes into the pattern unescaped, so it must be a plain word. The page must write
        // id before href, in exactly this form.
        Matcher m = Pattern.compile("<a id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
        if (!m.find()) {
            throw new AssertionError("no link " + id + " in " + page);
        }
        // Only &amp; is unescaped, because the page's hrefs are HTML-escaped; other entities are
        // left as they are.
        return m.group(1).replace("&amp;", "&");
    }

    /** Whether the service still takes this token for the user, asked the way the SDK checks a token. */
    protected boolean sessionAlive(String uid, String token) throws Exception {
        // The device id comes from the store, so this works only after a login has registered the
        // device.
        String devId = new AccountStore(game).getDevInfo().devId;
        // Any answer without 1306 in it counts as alive.
        return !fetch(server.mpayServiceBaseUrl() + "/games/g1/devices/" + devId + "/users/" + uid + "?token=" + token)
                .contains("1306");
    }
}
