/*
 * Drives the guest flow on the test server: a guest logs in from the channel grid, then that guest
 * is bound to an account either by typing a password on the bind page or by registering through
 * the web page the bind page opens. Each test starts the SDK with createApi(1), builds each page
 * from the activity that started it with next(), and reads the outcome from the events and users
 * the shared callback records and from the saved accounts in AccountStore. Setup helpers such as
 * guestLogin clear the recorded events, so each assertion on events counts only what the test
 * itself caused.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.netease.mpay.widget.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Guest login (GuestLoginHelper) and binding the guest to an account (UrsBindLoginPage, WebLoginPage). */
public class GuestLoginTest extends LoginTestBase {

    @Test
    public void guestLoginKeepsItsUdidSoTheSameGuestComesBack() throws Exception {
        MpayApi api = createApi(1);
        api.startAuthentication(callback);
        Activity login = next(game);
        clickChannel(login, LoginController.VISITOR_ITEM);
        // Choosing the guest channel first shows a confirmation dialog, and no login event fires
        // until its positive button is pressed.
        assertEquals(game.getString(R.string.netease_mpay__login_guest_login_no_sdcard_confirm), dialogText());
        pressDialog(R.id.netease_mpay__alert_positive);
        waitForEvents(1);
        User guest = users.get(0);
        // Type 2 is the login type a guest gets, and the same number selects guest records in
        // getAccountsByType in the bind tests.
        assertEquals(2, guest.loginType);
        assertTrue(login.isFinishing());
        AccountStore store = new AccountStore(game);
        // The guest's token is saved as the default account, so the next startAuthentication
        // offers this guest on the login screen.
        assertEquals(guest.token, store.getDefaultAccount().token);

        // The guest is deleted from the saved accounts, which ends its session; logging in as a guest
        // again brings the same guest back with a new session.
        api.startAuthentication(callback);
        login = next(game);
        // The saved-accounts list lives in the controller's userListPopup, not in the activity's
        // layout, so it is reached through page(login).
        click(login, R.id.netease_mpay__login_popup_list);
        ListView list = (ListView) ((LoginController) page(login)).userListPopup.getContentView()
                .findViewById(R.id.netease_mpay__login_list);
        // Row 0 is the guest, the only saved account at this point, and its delete icon removes
        // that record.
        row(list, 0).findViewById(R.id.netease_mpay__login_delete_icon).performClick();
        clickChannel(login, LoginController.VISITOR_ITEM);
        pressDialog(R.id.netease_mpay__alert_positive);
        // Three events: the first login, a logout for the old session and the new guest login.
        waitForEvents(3);
        // The uid is the same before and after, so the device still leads the server to the same
        // guest although its saved record was deleted.
        assertEquals(Arrays.asList("login " + guest.uid, "logout " + guest.uid, "login " + guest.uid), events);
    }

    @Test
    public void guestBindsToAnAccountByPassword() throws Exception {
        MpayApi api = createApi(1);
        User guest = guestLogin(api);
        // addUser returns the new user's id, which the bind event must carry.
        String bob = server.addUser("bob@163.com", "b");

        api.bindGuestUser();
        Activity bind = next(game);
        type(bind, R.id.netease_mpay__login_urs, "bob@163.com");
        type(bind, R.id.netease_mpay__login_password, "b");
        click(bind, R.id.netease_mpay__login_bind);
        waitForEvents(1);
        // A bind reports through onGuestBindSuccess with the account's uid; no login event is
        // sent.
        assertEquals(Arrays.asList("bind " + bob), events);
        // The bound user carries the guest's uid in bindUserId.
        assertEquals(guest.uid, users.get(0).bindUserId);
        AccountStore store = new AccountStore(game);
        // The account's channel field holds its uid, and once the bind is done no guest records of
        // type 2 remain.
        assertEquals(bob, store.getDefaultAccount().channel);
        assertTrue(store.getAccountsByType(2).isEmpty());
        assertNull(store.getAppInfo().appId);
    }

    @Test
    public void guestBindsByRegisteringANewAccount() throws Exception {
        MpayApi api = createApi(1);
        User guest = guestLogin(api);

        api.bindGuestUser();
        Activity bind = next(game);
        click(bind, R.id.netease_mpay__login_urs_regist_urs);
        Activity register = next(bind);
        String url = loadAfterLoadingPage(register, server.serviceBaseUrl() + "/register?");
        // The register URL carries the guest's device id, uid and token so the server can bind the
        // new account to that guest; the whole query is compared, so any change in parameter order
        // breaks this check.
        assertEquals(server.serviceBaseUrl() + "/register?game_id=g1&device_id=" + guest.devId + "&bind_user_id="
                + guest.uid + "&bind_token=" + guest.token + "&cv=a1.13.3", url);
        // The page's form is filled through the query, and its success link is handed to the
        // WebViewClient as if the WebView followed it.
        follow(register, url + "&username=carol%40163.com&password=pw", "success");
        // The bind page reports the bind only after it receives the register page's result.
        returnResult(bind, register);
        waitForEvents(1);
        AccountStore store = new AccountStore(game);
        // The bind event names the new default account's channel, which is that account's uid.
        assertEquals(Arrays.asList("bind " + store.getDefaultAccount().channel), events);
        assertEquals("carol@163.com", store.getDefaultAccount().accountId);
        assertTrue(store.getAccountsByType(2).isEmpty());
    }

    @Test
    public void expiredGuestGetsTheReloginPromptOnBothWaysOfBinding() throws Exception {
        MpayApi api = createApi(1);
        User guest = guestLogin(api);
        server.addUser("bob@163.com", "b");
        final AccountStore store = new AccountStore(game);
        AccountStore.AccountRecord record = store.getDefaultAccount();
        // a guest token the service no longer takes (1306)
        store.addLoginAccount(record.channel, record.accountId, "0123456789abcdef", 2, null, true, true);
        final String prompt = game.getString(R.string.netease_mpay__login_login_failed_token_expired);

        api.bindGuestUser();
        Activity bind = next(game);
        type(bind, R.id.netease_mpay__login_urs, "bob@163.com");
        type(bind, R.id.netease_mpay__login_password, "b");
        click(bind, R.id.netease_mpay__login_bind);
        // The bind request fails on the token; the prompt may follow a progress dialog, for which
        // dialogText is null, so the test polls for the text.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog() != null && prompt.equals(dialogText());
            }
        });

        // The register page says 1306 too: its own notice, then the same prompt on the bind page.
        click(bind, R.id.netease_mpay__login_urs_regist_urs);
        Activity register = next(bind);
        // The register page loads and its failure link is followed, which reports the expired
        // token.
        follow(register, loadAfterLoadingPage(register, server.serviceBaseUrl() + "/register?"), "failure");
        // The register page first shows its own expired-login notice.
        assertEquals(game.getString(R.string.netease_mpay__login_bind_login_failed_login_expired), dialogText());
        pressDialog(R.id.netease_mpay__alert_positive);
        // Accepting that notice already removes the guest's saved record.
        assertTrue(store.getAccountsByType(2).isEmpty());
        returnResult(bind, register);
        assertEquals(prompt, dialogText());
        pressDialog(R.id.netease_mpay__alert_positive);
        waitForEvents(1);
        // The game gets only a logout for the guest and no bind event.
        assertEquals(Arrays.asList("logout " + guest.uid), events);
        // the login screen opens again
        assertEquals("login", shadowOf(bind).getNextStartedActivity().getCategories().iterator().next());
        waitUntilFinishing(bind);
    }
}
