/*
 * Runs each payment method through the SDK on the test server. MpayApi.pay starts a page from the
 * game, often a host that starts the method's page (web cashier, mobile card, verify page or
 * plugin), and back() hands each finished page's result to its parent until the game passes it to
 * api.onActivityResult, which calls the PaymentCallback. login() has to run first, since pay needs
 * the api and the logged-in user. Activities are built through controllers kept in a map, so a
 * parent can be paused and resumed around a result. The paid answers of PayTask and PayActivity
 * are set per test and reset after each.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.android.app.pay.PayTask;
import com.netease.mpay.widget.R;
import com.unionpay.uppay.PayActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The payment jobs, from MpayApi.pay (or the user centre) through the hosts and pages to the game's PaymentCallback,
 * on the stand-in service. Results: 1 success, 2 failure, 3 unknown, 6 token error.
 */
public class PaymentJobsTest extends StubServerTest {
    /**
     * Payment WebViews start on this page; reporting it finished makes the page load its real
     * target.
     */
    static final String LOADING = "file:///android_asset/netease_mpay/loading.html";
    private MpayApi api;
    private User user;
    /**
     * pay() resets it to -1, and the callback overwrites it with the result code.
     */
    private int paid;
    /**
     * Holds the controller of each activity next() built, so back() can pause and resume a parent.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @After
    public void unpaid() {
        PayTask.setPaidAnswer(null);
        PayActivity.setPaidAnswer(false);
    }

    private void login() throws Exception {
        api = createApi(new MpayConfig());
        server.addUser("alice", "secret");
        // The one-element array carries the user out of the anonymous callback, and waitUntil
        // polls it until the background login answers.
        final User[] result = new User[1];
        api.authenticateInBackground("alice", "secret", new BackgroundAuthenticationCallback() {
            public void onLoginFail(String message) {}
            public void onLoginSuccess(User u) { result[0] = u; }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return result[0] != null; }
        });
        user = result[0];
    }

    /** The game pays; returns the page the facade starts. */
    private Activity pay(String orderId, String token, String method, String amount) throws Exception {
        // Reset before each payment, so a test that pays twice reads the second result.
        paid = -1;
        api.pay(orderId, user.uid, token, method, amount, new PaymentCallback() {
            public void onFinish(int code) { paid = code; }
        });
        return next(game);
    }

    /** Builds the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    private Activity next(Activity from) throws Exception {
        // Payment pages start their children for a result, so the intent comes from the for-result
        // queue, unlike LoginTestBase.next.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Hands a finished page's result to the one that started it; the game forwards its own to the facade. */
    private void back(Activity child, Activity parent) {
        // A page must already be finishing before its result is passed on.
        assertTrue(child.isFinishing());
        if (parent == game) {
            // The game hands its result to the facade under REQUEST_PAY, and idling the main
            // looper runs whatever the facade posts before paid is read.
            api.onActivityResult(MpayApi.REQUEST_PAY, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            ShadowLooper.idleMainLooper();
        } else {
            // The parent is paused, gets the result and is resumed, following the lifecycle a
            // returning result goes through.
            controllers.get(parent).pause();
            shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            controllers.get(parent).resume();
        }
    }

    /** The href of the link with this id on the page, fetched as the WebView would. */
    private static String link(String url, String id) throws Exception {
        InputStream in = new URL(url).openStream();
        // The "\\A" delimiter makes the Scanner return the whole stream as one token.
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // Unlike LoginTestBase.link, the pattern does not require an a tag and does not turn &amp;
        // back into &.
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(html);
        // If the link is missing, the failure message is the page's html.
        assertTrue(html, m.find());
        return m.group(1);
    }

    private static WebView web(Activity page, int id) {
        return (WebView) page.findViewById(id);
    }

    private static WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    /** The loading page finishes; returns the URL the page then loads. */
    private static String loaded(WebView web) {
        client(web).onPageFinished(web, LOADING);
        // Moving the main looper on by 100 ms runs the page's delayed load before the URL is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Opens the cashier of the order from the pay page and returns its payment URL. */
    private String cashier(Activity cashier) {
        String url = loaded(web(cashier, R.id.netease_mpay__content));
        // The cashier's payment URL sits under the order's path, as in
        // .../games/g1/orders/<order>/payments?...&pay_method=epay in the first test.
        assertTrue(url, url.startsWith(AppConfig.serviceBaseUrl + "/games/g1/orders/"));
        return url;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** Picks the amount in the denomination dialog that the button opens. */
    private static void pickAmount(Activity page, int button, int index) {
        page.findViewById(button).performClick();
        AdapterView<?> grid = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.netease_mpay__selector_options);
        // The option view is built from the adapter and clicked without waiting for layout.
        grid.getAdapter().getView(index, null, grid).performClick();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.netease_mpay__alert_message)).getText().toString();
    }

    private void waitFinishing(final Activity page) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return page.isFinishing(); }
        });
    }

    @Test
    public void webCashierPaysAndTheGameGetsSuccess() throws Exception {
        login();
        // With the paid answer on, the order ends with status 4 after the success link.
        server.setPaidAnswer(true);
        String order = server.createOrder(user.uid, "6.00");
        Activity host = pay(order, user.token, "epay", null);
        Activity cashier = next(host);
        WebView web = web(cashier, R.id.netease_mpay__content);
        String url = cashier(cashier);
        assertTrue(url, url.contains(order + "/payments?") && url.contains("pay_method=epay"));
        String payLink = link(url, "pay");
        // The pay link and then that page's success link go to the WebViewClient as navigations
        // the WebView would make.
        client(web).shouldOverrideUrlLoading(web, payLink);
        client(web).shouldOverrideUrlLoading(web, link(payLink, "success"));
        // Results go back from the cashier to the host and then from the host to the game, which
        // gives code 1.
        back(cashier, host);
        back(host, game);
        assertEquals(1, paid);
        assertEquals(4, server.orderStatus(order));
    }

    @Test
    public void cashierFailureLinkAndLeavingTheCashier() throws Exception {
        login();
        // the service refuses the payment: the failure link gives 2
        String order = server.createOrder(user.uid, "6.00");
        Activity host = pay(order, user.token, "epay", null);
        Activity cashier = next(host);
        WebView web = web(cashier, R.id.netease_mpay__content);
        // Without a paid answer, the pay page's failure link ends the cashier with 2.
        client(web).shouldOverrideUrlLoading(web, link(link(cashier(cashier), "pay"), "failure"));
        back(cashier, host);
        back(host, game);
        assertEquals(2, paid);

        // paid elsewhere while the cashier shows: leaving it asks the service, which answers paid
        server.setPaidAnswer(true);
        order = server.createOrder(user.uid, "6.00");
        host = pay(order, user.token, "epay", null);
        cashier = next(host);
        web = web(cashier, R.id.netease_mpay__content);
        String url = cashier(cashier);
        // The cashier is told its payment page started, so leaving now makes it ask the service
        // for the order's state.
        client(web).onPageStarted(web, url, null);
        // The success page is fetched only for its effect on the server; its link is dropped and
        // the cashier never follows it.
        link(link(url, "pay"), "success");
        cashier.onBackPressed();
        // The cashier logic is the handler behind the activity; its resultCode stays -100 until
        // the order query that follows the back press answers.
        final EcardPayActivity page = (EcardPayActivity) ((MpayActivity) cashier).handler;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return page.resultCode != -100; }
        });
        // The dialog's negative button ends the cashier, which then reports success because the
        // service answered paid.
        click(ShadowDialog.getLatestDialog(), R.id.netease_mpay__alert_negative);
        back(cashier, host);
        back(host, game);
        assertEquals(1, paid);
    }

    @Test
    public void endedTokenEndsWithTokenError() throws Exception {
        login();
        String order = server.createOrder(user.uid, "6.00");
        // Pays with the token "ended", which is not a token the server issued.
        Activity host = pay(order, "ended", "epay", null);
        Activity cashier = next(host);
        WebView web = web(cashier, R.id.netease_mpay__content);
        // the service sends an unknown token to its error page, whose link the cashier follows
        client(web).shouldOverrideUrlLoading(web, link(cashier(cashier), "failure"));
        back(cashier, host);
        back(host, game);
        assertEquals(6, paid);
    }

    @Test
    public void mobileCardPays() throws Exception {
        login();
        server.setPaidAnswer(true);
        String order = server.createOrder(user.uid, "10.00");
        Activity host = pay(order, user.token, "mcard", null);
        Activity card = next(host);
        pickAmount(card, R.id.netease_mpay__mcard_denomination, 0);
        ((EditText) card.findViewById(R.id.netease_mpay__mcard_card_num)).setText("1234567890");
        ((EditText) card.findViewById(R.id.netease_mpay__mcard_card_password)).setText("9876");
        card.findViewById(R.id.netease_mpay__mcard_pay).performClick();
        // Paying asks for confirmation first, and the positive button sends the card.
        click(ShadowDialog.getLatestDialog(), R.id.netease_mpay__alert_positive);
        waitFinishing(card);
        back(card, host);
        back(host, game);
        assertEquals(1, paid);
        assertEquals(4, server.orderStatus(order));
    }

    @Test
    public void mobileCardChecksItsFieldsAndShowsTheRefusal() throws Exception {
        login();
        String order = server.createOrder(user.uid, "10.00");
        Activity host = pay(order, user.token, "mcard", null);
        final Activity card = next(host);
        EditText number = (EditText) card.findViewById(R.id.netease_mpay__mcard_card_num);
        EditText password = (EditText) card.findViewById(R.id.netease_mpay__mcard_card_password);
        // The fields are checked in turn: denomination, number, then password. Each missing one
        // shows its own message and nothing is sent, so the order keeps status 1.
        card.findViewById(R.id.netease_mpay__mcard_pay).performClick();
        assertEquals(card.getString(R.string.netease_mpay__mcard_err_empty_denomination), message(ShadowDialog.getLatestDialog()));
        pickAmount(card, R.id.netease_mpay__mcard_denomination, 0);
        card.findViewById(R.id.netease_mpay__mcard_pay).performClick();
        assertEquals(card.getString(R.string.netease_mpay__mcard_err_empty_number), message(ShadowDialog.getLatestDialog()));
        number.setText("1234567890");
        // the keyboard's done key submits too
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(card.getString(R.string.netease_mpay__mcard_err_empty_password), message(ShadowDialog.getLatestDialog()));
        assertEquals(1, server.orderStatus(order));

        // the service refuses the card: its reason shows, and giving up leaves the result unknown
        password.setText("9876");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Without the paid answer the server refuses the card; the test waits for the refusal's
        // text and then gives up with the negative button, which leaves 3 and order status 7.
        click(ShadowDialog.getLatestDialog(), R.id.netease_mpay__alert_positive);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return message(ShadowDialog.getLatestDialog()).equals("充值卡支付失败"); }
        });
        click(ShadowDialog.getLatestDialog(), R.id.netease_mpay__alert_negative);
        back(card, host);
        back(host, game);
        assertEquals(3, paid);
        assertEquals(7, server.orderStatus(order));
    }

    @Test
    public void alipayAnswersUnpaid() throws Exception {
        login();
        Activity alipay = pay(server.createOrder(user.uid, "6.00"), user.token, "alipay", "6.00");
        // With no PayTask answer set, the page finishes unpaid on its own and gives 2.
        waitFinishing(alipay);
        back(alipay, game);
        assertEquals(2, paid);
    }

    @Test
    public void alipayBadSignatureIsUnknownAndLimitsBringTheVerifyPage() throws Exception {
        // Sets the config limits limit_time to 3 and limit_amount to 100; the amount limit decides
        // when the verify page opens.
        server.setConfig("payments/alipay/limit_time", 3);
        server.setConfig("payments/alipay/limit_amount", 100);
        login();
        // no private key exists for the key the page trusts, so a paid answer can only carry a signature that fails
        PayTask.setPaidAnswer("out_trade_no=\"1\"&total_fee=\"6.00\"&sign_type=\"RSA\"&sign=\"AAAA\"");
        Activity alipay = pay(server.createOrder(user.uid, "6.00"), user.token, "alipay", "6.00");
        waitFinishing(alipay);
        back(alipay, game);
        assertEquals(3, paid);
        // A failed signature also leaves the stored user level at 0.
        assertEquals(0, new AccountStore(game).getAlipayInfo().userLevel);

        // an amount that reaches the config's limit opens the verify page first; passing it pays
        PayTask.setPaidAnswer(null);
        // An amount of 200.00 reaches the limit of 100, so the page loads the verify URL for this
        // order before paying.
        String order = server.createOrder(user.uid, "200.00");
        alipay = pay(order, user.token, "alipay", "200.00");
        WebView web = web(alipay, R.id.netease_mpay__login_web_page);
        String verify = loaded(web);
        assertTrue(verify, verify.startsWith(AppConfig.serviceBaseUrl + "/reverify?") && verify.contains("oid=" + order));
        // Starting the success link's page counts as passing the check; with no paid answer the
        // payment then ends in 2.
        client(web).onPageStarted(web, link(verify, "success"), null);
        waitFinishing(alipay);
        back(alipay, game);
        assertEquals(2, paid);
    }

    @Test
    public void verifyPageGivesUpOrTurnsToTheWebCashier() throws Exception {
        server.setConfig("payments/alipay/limit_amount", 100);
        login();
        server.setPaidAnswer(true);
        String order = server.createOrder(user.uid, "200.00");
        // leaving the verify page gives the payment up
        Activity alipay = pay(order, user.token, "alipay", "200.00");
        WebView web = web(alipay, R.id.netease_mpay__login_web_page);
        // The verify URL is reported finished so the page shows it, and back then gives the
        // payment up with 3.
        client(web).onPageFinished(web, loaded(web));
        alipay.onBackPressed();
        back(alipay, game);
        assertEquals(3, paid);

        // its web pay link opens the cashier for the same order, where it is paid
        alipay = pay(order, user.token, "alipay", "200.00");
        web = web(alipay, R.id.netease_mpay__login_web_page);
        // The verify page's epay link ends this page, and the game then starts a host for the same
        // order with the method epay.
        client(web).shouldOverrideUrlLoading(web, link(loaded(web), "epay"));
        back(alipay, game);
        // The new host starts the cashier in turn, and the host's extra "4" holds the method.
        Activity host = next(game);
        Activity cashier = next(host);
        assertEquals("epay", host.getIntent().getStringExtra("4"));
        web = web(cashier, R.id.netease_mpay__content);
        client(web).shouldOverrideUrlLoading(web, link(link(cashier(cashier), "pay"), "success"));
        back(cashier, host);
        back(host, game);
        assertEquals(1, paid);
        assertEquals(4, server.orderStatus(order));
    }

    @Test
    public void unionPayMapsThePluginResult() throws Exception {
        login();
        for (boolean answer : new boolean[] {false, true}) {
            PayActivity.setPaidAnswer(answer);
            Activity uppay = pay(server.createOrder(user.uid, "6.00"), user.token, "unionpay", null);
            // Finishing the loading page makes the page fetch a trade number and start the plugin,
            // which the test waits for.
            loaded(web(uppay, R.id.netease_mpay__login_web_page));
            final Activity page = uppay;
            waitUntil(new Callable<Boolean>() {
                public Boolean call() { return shadowOf(page).peekNextStartedActivityForResult() != null; }
            });
            Activity plugin = next(uppay);
            // The plugin gets an 18-character tn extra.
            assertEquals(18, plugin.getIntent().getStringExtra("tn").length());
            back(plugin, uppay);
            back(uppay, game);
            // The plugin's answer maps to 1 when paid and 2 when not.
            assertEquals(answer ? 1 : 2, paid);
        }
    }

    /** The player opens the user centre and taps its recharge tool; returns the recharge page. */
    private Activity openRecharge() throws Exception {
        login();
        server.setPaidAnswer(true);
        api.openUserCenter(null);
        // The user centre is started with a plain startActivity, so it is built from the game's
        // last started intent rather than the for-result queue.
        Activity centre = Robolectric.buildActivity(MpayLoginActionBarActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        AdapterView<?> tools = (AdapterView<?>) centre.findViewById(R.id.netease_mpay__login_center_list);
        // The first item of the centre's list is the recharge tool.
        tools.getAdapter().getView(0, null, tools).performClick();
        return next(centre);
    }

    /** The pay page shows the order's result page, whose link ends it with the order's result. */
    private void showsResult(Activity host, String order) throws Exception {
        WebView result = web(host, R.id.netease_mpay__pay_result);
        String url = loaded(result);
        // The result page is the order's .html page on the service.
        assertTrue(url, url.startsWith(AppConfig.serviceBaseUrl + "/games/g1/orders/" + order + ".html?"));
        client(result).shouldOverrideUrlLoading(result, link(url, "success"));
        // Following its success link sets the host's result to 1.
        assertEquals(1, shadowOf(host).getResultCode());
    }

    @Test
    public void rechargeFromTheUserCentre() throws Exception {
        Activity recharge = openRecharge();
        recharge.findViewById(R.id.netease_mpay__recharge_by_epay).performClick();
        Activity host = next(recharge);
        final Activity amount = next(host);
        // Picking the second currency option makes the amount page create an order and start the
        // cashier.
        pickAmount(amount, R.id.netease_mpay__recharge_currency, 1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(amount).peekNextStartedActivityForResult() != null; }
        });
        Activity cashier = next(amount);
        assertTrue(cashier.getIntent().getBooleanExtra("17", false));
        WebView web = web(cashier, R.id.netease_mpay__content);
        client(web).shouldOverrideUrlLoading(web, link(link(cashier(cashier), "pay"), "success"));
        // The cashier's extra "0" holds the id of the order created for the deposit.
        String order = cashier.getIntent().getStringExtra("0");
        // The order is already paid on the server before the results are passed back.
        assertEquals(4, server.orderStatus(order));
        back(cashier, amount);
        back(amount, host);
        showsResult(host, order);
    }

    @Test
    public void rechargeByMobileCardCreatesTheDepositOrder() throws Exception {
        Activity recharge = openRecharge();
        recharge.findViewById(R.id.netease_mpay__recharge_by_mcard).performClick();
        Activity host = next(recharge);
        Activity card = next(host);
        pickAmount(card, R.id.netease_mpay__mcard_denomination, 2);
        ((EditText) card.findViewById(R.id.netease_mpay__mcard_card_num)).setText("1234567890");
        ((EditText) card.findViewById(R.id.netease_mpay__mcard_card_password)).setText("9876");
        card.findViewById(R.id.netease_mpay__mcard_pay).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.netease_mpay__alert_positive);
        waitFinishing(card);
        // The card page returns the deposit order's id in extra "0" of its result.
        String order = shadowOf(card).getResultIntent().getStringExtra("0");
        assertEquals(4, server.orderStatus(order));
        back(card, host);
        showsResult(host, order);
    }

    @Test
    public void denominationsAboveTheLimitAreDisabled() {
        // With a limit of "50", the fifth option is the first to be disabled.
        new DenominationDialog(game, "limit", "50", null).show();
        AdapterView<?> grid = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.netease_mpay__selector_options);
        assertTrue(grid.getAdapter().getView(3, null, grid).isEnabled());
        assertFalse(grid.getAdapter().getView(4, null, grid).isEnabled());
    }

    /** With real-name stats on and no stored account, the prepay result page's commands still end the page. */
    @Test
    public void prepayResultCommandsWithoutAStoredAccount() {
        // A bare FragmentActivity serves as the page, and no account is ever saved in its store.
        FragmentActivity page = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AccountStore store = new AccountStore(page);
        AccountStore.GameConfig config = store.getGameConfig();
        // Stats are turned on in the saved game config, so each command also goes through the
        // stats path with no account present.
        config.statsEnabled = true;
        store.saveGameConfig(config);
        JsCommandHandler handler = new JsCommandHandler(page);
        JsCommandHandler.StatsInfo prepay = new JsCommandHandler.StatsInfo("prepay_result", null);
        // dispatchCommand returns true for each handled command; pay/success sets result 1 and
        // redirect/recharge sets 100.
        assertTrue(handler.dispatchCommand("mpayjs://silentpay/success", prepay));
        assertTrue(handler.dispatchCommand("mpayjs://pay/success", prepay));
        assertEquals(1, shadowOf(page).getResultCode());
        assertTrue(handler.dispatchCommand("mpayjs://redirect/recharge", prepay));
        assertEquals(100, shadowOf(page).getResultCode());
    }
}
