/*
 * Checks that startAuthentication starts the login activity and that, with login options 3 and no
 * saved account, it shows the empty-logins view with a grid of three channels. The callback
 * ignores every event, because only the screen is checked.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.netease.mpay.widget.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MpayApiStartTest extends StubServerTest {

    @Test
    public void gameStartsTheLoginScreenWithItsChannelGrid() throws Exception {
        MpayConfig config = new MpayConfig();
        config.mLoginOptions = 3;
        createApi(config).startAuthentication(new AuthenticationCallback() {
            public void onDialogFinish() {}
            public void onGuestBindSuccess(User user) {}
            public void onLoginSuccess(User user) {}
            public void onLogout(String uid) {}
        });
        // The started intent is built straight into MpayLoginActivity instead of being resolved
        // from the component name it carries.
        Activity login = Robolectric.buildActivity(MpayLoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) login.findViewById(R.id.netease_mpay__login_channels);
        assertEquals(View.VISIBLE, login.findViewById(R.id.netease_mpay__login_empty_logins).getVisibility());
        // guest, URS and Weibo, as the options and the server's config allow
        assertEquals(3, grid.getAdapter().getCount());
        // The screen stays open, waiting for a choice.
        assertFalse(login.isFinishing());
    }
}
