/*
 * Robolectric tests of the URS login form as the login screen opens it. openUrsForm starts
 * authentication, moves past the saved-account list when it is shown, picks the URS channel and
 * returns the form. Tests type into the form, click login and check dialog texts, the records in
 * AccountStore and the events collected by LoginTestBase: input checks before any request, a wrong
 * password, a device refused with 1311, and login with a saved account's token.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.mpay.widget.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** The URS form (UrsLoginPage) as the login screen opens it: its checks, the service's answers, 1311. */
public class UrsLoginTest extends LoginTestBase {

    /**
     * The login screen, kept so returnResult can hand the form's result back to it.
     */
    private Activity login;

    private Activity openUrsForm(MpayApi api) {
        api.startAuthentication(callback);
        login = next(game);
        // When the empty-logins view is hidden the screen lists saved accounts first, so "other"
        // has to be clicked to reach the channel list.
        if (login.findViewById(R.id.netease_mpay__login_empty_logins).getVisibility() != android.view.View.VISIBLE) {
            click(login, R.id.netease_mpay__login_with_other);
        }
        clickChannel(login, LoginController.URS_ITEM);
        return next(login);
    }

    /**
     * Polls until a dialog shows exactly this text, for answers that arrive from background
     * requests.
     */
    private static void waitForDialog(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog() != null && text.equals(dialogText());
            }
        });
    }

    @Test
    public void ursLoginChecksInputFirstShowsTheServiceReasonAndStoresTheAccount() throws Exception {
        String uid = server.addUser("bob@163.com", "secret");
        Activity urs = openUrsForm(createApi(3));
        AccountStore store = new AccountStore(game);

        click(urs, R.id.netease_mpay__login_login);
        assertEquals(game.getString(R.string.netease_mpay__login_login_failed_urs_empty), dialogText());
        type(urs, R.id.netease_mpay__login_urs, "13800138000");
        click(urs, R.id.netease_mpay__login_login);
        // A bare mobile number is shown back in the dialog, completed to an @163.com address.
        assertTrue(dialogText().endsWith("\n13800138000@163.com"));
        type(urs, R.id.netease_mpay__login_urs, "bob@163.com");
        click(urs, R.id.netease_mpay__login_login);
        assertEquals(game.getString(R.string.netease_mpay__login_login_failed_password_empty), dialogText());
        // none of these reached the service: the device is not even registered
        assertNull(store.getDevInfo());

        type(urs, R.id.netease_mpay__login_password, "wrong");
        click(urs, R.id.netease_mpay__login_login);
        // The reason text the service returns for the wrong password is shown as it is.
        waitForDialog("用户名或密码错误");
        type(urs, R.id.netease_mpay__login_password, "secret");
        click(urs, R.id.netease_mpay__login_login);
        waitUntilFinishing(urs);
        // The form's result is passed back to the login screen, which then reports the login
        // event.
        returnResult(login, urs);
        waitForEvents(1);
        assertEquals(Arrays.asList("login " + uid), events);
        assertEquals("bob@163.com", store.getDefaultAccount().accountId);
        // The stored token is the one the server issued to the user.
        assertEquals(users.get(0).token, store.getDefaultAccount().token);
    }

    @Test
    public void deviceRefusedWith1311ClearsTheDeviceAndEveryToken() throws Exception {
        MpayApi api = createApi(3);
        server.addUser("alice@163.com", "a");
        String bob = server.addUser("bob@163.com", "b");
        loginInBackground(api, "alice@163.com", "a");
        AccountStore store = new AccountStore(game);
        AccountStore.DevInfo dev = store.getDevInfo();
        // a device the service does not know
        store.saveDevInfo("999999", dev.devKeyBytes, dev.devToken, dev.devSecret);

        Activity urs = openUrsForm(api);
        type(urs, R.id.netease_mpay__login_urs, "bob@163.com");
        type(urs, R.id.netease_mpay__login_password, "b");
        click(urs, R.id.netease_mpay__login_login);
        waitForDialog("设备无效，请重新登录");
        // The refusal clears the stored device and the token of the account that had logged in
        // earlier.
        assertNull(store.getDevInfo());
        assertNull(store.findAccount("alice@163.com", 1).token);

        // the next try registers the device again
        click(urs, R.id.netease_mpay__login_login);
        waitUntilFinishing(urs);
        assertNotNull(store.getDevInfo());
        // The default account's channel equals the id the server gave bob.
        assertEquals(bob, store.getDefaultAccount().channel);
    }

    @Test
    public void savedAccountGetsAPlaceholderPasswordAndLogsInByItsToken() throws Exception {
        MpayApi api = createApi(3);
        server.addUser("alice@163.com", "a");
        String alice = loginInBackground(api, "alice@163.com", "a");
        String token = new AccountStore(game).getDefaultAccount().token;

        Activity urs = openUrsForm(api);
        type(urs, R.id.netease_mpay__login_urs, "alice@163.com");
        // Typing a saved account's address fills the password field with a 10-character
        // placeholder.
        assertEquals(10, ((android.widget.TextView) urs.findViewById(R.id.netease_mpay__login_password)).getText().length());
        click(urs, R.id.netease_mpay__login_login);
        waitUntilFinishing(urs);
        returnResult(login, urs);
        waitForEvents(1);
        assertEquals(Arrays.asList("login " + alice), events);
        // The login used the saved token, so the server's token for the user is unchanged.
        assertEquals(token, users.get(0).token);
    }
}
