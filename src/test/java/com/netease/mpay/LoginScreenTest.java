/*
 * Checks the login screen a game gets from startAuthentication: which channels the grid offers for
 * the login options and the server config, the saved-accounts popup and deleting from it, one-tap
 * login with a stored token, the fall back to the URS form when that token is rejected, and the
 * logout the game gets when it switches accounts. Accounts are set up with loginInBackground,
 * which clears the recorded events, so each test's events list starts empty. The chosen helper
 * reads the account name the screen has preselected.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.mpay.widget.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** The login screen (LoginController): its channels, the saved accounts, one-tap login and the logout events. */
public class LoginScreenTest extends LoginTestBase {

    private static String chosen(Activity login) {
        return ((TextView) login.findViewById(R.id.netease_mpay__login_chosen_username)).getText().toString();
    }

    @Test
    public void channelGridOffersOnlyWhatTheServerConfigAllows() throws Exception {
        // With guest login turned off in the server config, options 3 leave two channels, URS
        // first and then Weibo.
        server.setConfig("modules/login.guest/enabled", false);
        createApi(3).startAuthentication(callback);
        GridView grid = (GridView) next(game).findViewById(R.id.netease_mpay__login_channels);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(LoginController.URS_ITEM, ((LoginController.ChannelItem) grid.getAdapter().getItem(0)).channelType);
        assertEquals(LoginController.WEIBO_ITEM, ((LoginController.ChannelItem) grid.getAdapter().getItem(1)).channelType);
    }

    @Test
    public void withNeitherGuestNorWeiboTheScreenGoesStraightToTheUrsForm() throws Exception {
        String uid = server.addUser("bob@163.com", "secret");
        // With options 0 the login screen starts the URS form at once and finishes itself.
        createApi(0).startAuthentication(callback);
        Activity login = next(game);
        // The URS form is started by the login screen, so it is built from that activity and not
        // from the game.
        Activity urs = next(login);
        waitUntilFinishing(login);
        type(urs, R.id.netease_mpay__login_urs, "bob@163.com");
        type(urs, R.id.netease_mpay__login_password, "secret");
        click(urs, R.id.netease_mpay__login_login);
        waitForEvents(1);
        assertEquals(Arrays.asList("login " + uid), events);
        // The form also finishes once the login has been reported.
        assertTrue(urs.isFinishing());
    }

    @Test
    public void savedAccountsShowTheDefaultOneAndDeletingOneEndsItsSession() throws Exception {
        MpayApi api = createApi(3);
        server.addUser("alice@163.com", "a");
        server.addUser("bob@163.com", "b");
        // Both accounts log in through the background API, so both are saved, and the later one
        // becomes the default.
        final String alice = loginInBackground(api, "alice@163.com", "a");
        loginInBackground(api, "bob@163.com", "b");
        final AccountStore store = new AccountStore(game);
        // The first account's token is kept so the server can be asked later whether its session
        // ended.
        final String aliceToken = store.findAccount("alice@163.com", 1).token;

        api.startAuthentication(callback);
        Activity login = next(game);
        // The later login is the preselected account.
        assertEquals("bob@163.com", chosen(login));
        click(login, R.id.netease_mpay__login_popup_list);
        ListView list = (ListView) ((LoginController) page(login)).userListPopup.getContentView()
                .findViewById(R.id.netease_mpay__login_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 holds the account that was saved first.
        View aliceRow = row(list, 0);
        assertEquals("alice@163.com", ((TextView) aliceRow.findViewById(R.id.netease_mpay__login_username)).getText().toString());
        aliceRow.findViewById(R.id.netease_mpay__login_delete_icon).performClick();
        // Deleting logs the session out on the server in the background, so the test polls until
        // the record is gone and the server no longer takes the old token.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return store.findAccount("alice@163.com", 1) == null && !sessionAlive(alice, aliceToken);
            }
        });
        // The preselected account stays the remaining one.
        assertEquals("bob@163.com", chosen(login));

        // Deleting the last one leaves the channel grid.
        click(login, R.id.netease_mpay__login_popup_list);
        // The popup is opened again; row 0 is now the only account left.
        row(list, 0).findViewById(R.id.netease_mpay__login_delete_icon).performClick();
        // With no saved account left, the empty-logins view with the channel grid shows.
        assertEquals(View.VISIBLE, login.findViewById(R.id.netease_mpay__login_empty_logins).getVisibility());
        // Deleting saved accounts sends no event to the game.
        assertTrue(events.isEmpty());
    }

    @Test
    public void oneTapLoginChecksTheStoredTokenAndReportsTheUser() throws Exception {
        MpayApi api = createApi(3);
        server.addUser("alice@163.com", "secret");
        String uid = loginInBackground(api, "alice@163.com", "secret");

        api.startAuthentication(callback);
        Activity login = next(game);
        assertEquals("alice@163.com", chosen(login));
        click(login, R.id.netease_mpay__login_login);
        waitForEvents(1);
        assertEquals(Arrays.asList("login " + uid), events);
        // The reported user carries the device id stored in AccountStore.
        assertEquals(new AccountStore(game).getDevInfo().devId, users.get(0).devId);
        // The welcome notice is a toast that includes the account name.
        assertEquals("alice，欢迎回来", welcome());
        assertTrue(login.isFinishing());
    }

    @Test
    public void expiredTokenLeadsBackToTheUrsForm() throws Exception {
        MpayApi api = createApi(3);
        server.addUser("alice@163.com", "secret");
        String uid = loginInBackground(api, "alice@163.com", "secret");
        final AccountStore store = new AccountStore(game);
        // a token the service no longer takes (1306)
        store.addLoginAccount(uid, "alice@163.com", "0123456789abcdef", 1, null, true, true);

        api.startAuthentication(callback);
        final Activity login = next(game);
        click(login, R.id.netease_mpay__login_login);
        // The token check runs in the background, so the test waits until the login screen starts
        // its next activity.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        Activity urs = next(login);
        // The URS form opens with the account name filled in.
        assertEquals("alice@163.com", ((TextView) urs.findViewById(R.id.netease_mpay__login_urs)).getText().toString());
        assertEquals(game.getString(R.string.netease_mpay__login_login_failed_token_expired), dialogText());
        // The rejected token is cleared, but the saved record stays.
        assertNull(store.findAccount("alice@163.com", 1).token);
        // The login screen stays open under the form, and the game gets no event.
        assertFalse(login.isFinishing());
        assertTrue(events.isEmpty());
    }

    @Test
    public void changingTheAccountSendsLogoutForTheOldOneFirst() throws Exception {
        MpayApi api = createApi(3);
        server.addUser("alice@163.com", "a");
        String alice = loginInBackground(api, "alice@163.com", "a");
        String bob = server.addUser("bob@163.com", "b");

        api.startAuthentication(callback);
        Activity login = next(game);
        // Switching to another login shows the channel grid in place of the saved account.
        click(login, R.id.netease_mpay__login_with_other);
        clickChannel(login, LoginController.URS_ITEM);
        Activity urs = next(login);
        type(urs, R.id.netease_mpay__login_urs, "bob@163.com");
        type(urs, R.id.netease_mpay__login_password, "b");
        click(urs, R.id.netease_mpay__login_login);
        // The form finishes first, and its result must be handed back before the login screen
        // reports anything.
        waitUntilFinishing(urs);
        returnResult(login, urs);
        waitForEvents(2);
        // The old account's logout reaches the game before the new account's login.
        assertEquals(Arrays.asList("logout " + alice, "login " + bob), events);
        assertTrue(login.isFinishing());
    }
}
