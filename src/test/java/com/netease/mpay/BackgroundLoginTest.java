/*
 * Drives MpayApi against the test server through flows that need no login screen, then reads
 * AccountStore to see what was kept. The callbacks append results to events as strings, and
 * waitForEvents blocks until the list reaches a given size. Each step therefore waits for the
 * previous answer before the next one starts. Dialogs and started activities are checked through
 * dialog, dialogText, pressDialog and next.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.netease.mpay.widget.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** What a game does without the login screen: background and third-party login, re-login, the bind reminder. */
public class BackgroundLoginTest extends LoginTestBase {

    @Test
    public void backgroundLoginReportsFailureOrTheUserToTheGame() throws Exception {
        MpayApi api = createApi(3);
        String uid = server.addUser("alice@163.com", "secret");
        // The wrong password goes first so its failure is events[0]; the expected text is the
        // server's message for a bad user name or password.
        api.authenticateInBackground("alice@163.com", "wrong", backgroundCallback);
        waitForEvents(1);
        api.authenticateInBackground("alice@163.com", "secret", backgroundCallback);
        waitForEvents(2);
        assertEquals(Arrays.asList("fail 用户名或密码错误", "login " + uid), events);
        AccountStore store = new AccountStore(game);
        // The device id the server recorded for the user matches the stored one, so the login
        // registered this device.
        assertEquals(store.getDevInfo().devId, users.get(0).devId);
        assertEquals(users.get(0).token, store.getDefaultAccount().token);
    }

    @Test
    public void backgroundLoginAfterAnEndedSessionStoresTheNewSession() throws Exception {
        MpayApi api = createApi(3);
        String uid = server.addUser("alice@163.com", "secret");
        loginInBackground(api, "alice@163.com", "secret");
        // endTokens makes the server reject the stored token, so reLogin shows the expired-token
        // dialog instead of logging in.
        server.endTokens(uid);
        api.reLogin(callback, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog().isShowing() && game.getString(R.string.netease_mpay__login_login_failed_token_expired).equals(dialogText());
            }
        });
        // The failed re-login cleared the stored token but kept the account.
        assertNull(new AccountStore(game).findAccount("alice@163.com", 1).token);
        // A background login with the password then stores a new token and makes the account the
        // default again.
        api.authenticateInBackground("alice@163.com", "secret", backgroundCallback);
        waitForEvents(1);
        AccountStore store = new AccountStore(game);
        assertEquals(users.get(0).token, store.findAccount("alice@163.com", 1).token);
        assertEquals("alice@163.com", store.getDefaultAccount().accountId);
        assertEquals(users.get(0).token, store.getDefaultAccount().token);
    }

    @Test
    public void thirdPartyLoginStoresTheExternalAccount() throws Exception {
        createApi(3).authenticateThirdParty("tp-42", "Player42", "ch7", backgroundCallback);
        waitForEvents(1);
        User user = users.get(0);
        assertEquals(Arrays.asList("login " + user.uid), events);
        // The server records third-party logins with login type 6.
        assertEquals(6, user.loginType);
        AccountStore.AccountRecord account = new AccountStore(game).getDefaultAccount();
        assertEquals(user.uid, account.channel);
        assertEquals(user.token, account.token);
    }

    @Test
    public void reLoginShowsTheWelcomeOrTheRetryDialog() throws Exception {
        MpayApi api = createApi(3);
        server.addUser("alice@163.com", "secret");
        String uid = loginInBackground(api, "alice@163.com", "secret");
        api.reLogin(callback, 0);
        waitForEvents(1);
        assertEquals(Arrays.asList("login " + uid), events);
        // With a valid stored token, reLogin logs in directly and shows the welcome text built
        // from the account name.
        assertEquals("alice，欢迎回来", welcome());

        // a token the service no longer takes (1306): the retry dialog leads to the login screen
        new AccountStore(game).addLoginAccount(uid, "alice@163.com", "0123456789abcdef", 1, null, true, true);
        // The account was just overwritten with a token the server never issued, so this re-login
        // fails.
        api.reLogin(callback, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog().isShowing() && game.getString(R.string.netease_mpay__login_login_failed_token_expired).equals(dialogText());
            }
        });
        pressDialog(R.id.netease_mpay__alert_positive);
        // The positive button starts the activity whose category is "login". events still holds
        // only the first login, so the failed re-login reported nothing to the game.
        assertEquals("login", next(game).getIntent().getCategories().iterator().next());
        assertEquals(1, events.size());
    }

    @Test
    public void guestIsRemindedToBindAsTheServerConfigSays() throws Exception {
        // the first reminder from the second login on, the next one only an hour later
        server.setConfig("modules/login.guest/remind_from", 0);
        server.setConfig("modules/login.guest/remind_interval", 3600);
        MpayApi api = createApi(1);
        guestLogin(api);
        // The first guest login shows no reminder.
        assertFalse(reminderShown());
        oneTapLogin(api);
        // The second login shows it, since remind_from is 0.
        assertTrue(reminderShown());
        pressDialog(R.id.netease_mpay__alert_positive);
        Activity bind = next(game);
        assertEquals("bindUrs", bind.getIntent().getCategories().iterator().next());
        // The bind screen stays open after the dialog hands over to it.
        assertFalse(bind.isFinishing());
        oneTapLogin(api);
        // The third login falls inside the 3600-second interval, so no reminder appears.
        assertFalse(reminderShown());
    }

    @Test
    public void guestWhoPaidIsNotRemindedUnlessTheConfigSays() throws Exception {
        server.setConfig("modules/login.guest/remind_from", 0);
        server.setConfig("modules/login.guest/remind_if_pay", false);
        // Together with remind_if_pay false, this makes the server report the guest as having
        // paid.
        server.setPaidAnswer(true);
        MpayApi api = createApi(1);
        User guest = guestLogin(api);
        String order = server.createOrder(guest.uid, "6.00");
        api.pay(order, guest.uid, guest.token, "epay", null, new PaymentCallback() {
            public void onFinish(int code) {
                events.add("paid " + code);
            }
        });
        // pay starts a host activity, which in turn starts the cashier page.
        Activity host = next(game);
        Activity cashier = next(host);
        WebView web = (WebView) cashier.findViewById(R.id.netease_mpay__content);
        // Loads the payment page, follows its pay link to success, and passes the result from
        // cashier to host and from host to the API, as the game's onActivityResult would.
        String url = loadAfterLoadingPage(web, server.serviceBaseUrl() + "/games/g1/orders/" + order + "/payments?");
        follow(web, link(fetch(url), "pay"), "success");
        returnResult(host, cashier);
        api.onActivityResult(MpayApi.REQUEST_PAY, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        waitForEvents(1);
        // "paid 1" means the payment callback received code 1.
        assertEquals(Arrays.asList("paid 1"), events);
        oneTapLogin(api);
        // After paying, no reminder appears even though remind_from is 0.
        assertFalse(reminderShown());
    }

    private boolean reminderShown() {
        // The reminder is the alert whose message is the bind guide text.
        return dialog().isShowing() && dialog().findViewById(R.id.netease_mpay__alert_message) != null
                && game.getString(R.string.netease_mpay__bind_guide_message).equals(dialogText());
    }

    private void oneTapLogin(MpayApi api) throws Exception {
        api.startAuthentication(callback);
        click(next(game), R.id.netease_mpay__login_login);
        // Waits for exactly one new event from this login, counted from the current size.
        waitForEvents(events.size() + 1);
    }
}
