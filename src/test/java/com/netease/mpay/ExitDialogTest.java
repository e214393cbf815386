/*
 * Opens the exit dialog through MpayApi.showExitDialog, drives the MpayLoginActivity it starts,
 * and counts listener calls in exits. One test logs a player in and recreates the API, so exit ads
 * are fetched and cached before the dialog opens. The other opens the dialog without a login,
 * checks that the ads stay hidden, and checks that the game centre opens as a web page.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.netease.mpay.widget.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class ExitDialogTest extends StubServerTest {
    /**
     * An array so the anonymous listener can increment it; JUnit builds a new test instance per
     * test, so each count starts at 0.
     */
    private final int[] exits = {0};

    private Activity showExitDialog(MpayApi api) {
        api.showExitDialog(new ExitDialog.ExitListener() {
            public void onExit() {
                exits[0]++;
            }
        });
        // The dialog is an activity: the intent showExitDialog started from game is built into an
        // MpayLoginActivity and run through setup.
        return Robolectric.buildActivity(MpayLoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    @Test
    public void showsTheCachedAdsAndExitFiresTheListenerOnce() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.addUser("player@163.com", "secret");
        createApi(null).authenticateInBackground("player@163.com", "secret", new BackgroundAuthenticationCallback() {
            public void onLoginFail(String message) {}
            public void onLoginSuccess(User user) {}
        });
        // Polls until the login has stored a default account, before the API is created again.
        waitUntil(() -> new AccountStore(game).getDefaultAccount() != null);
        // the game's next start fetches the logged-in player's exit ads and caches their pictures
        MpayApi api = new MpayApi(game, "g1", null);
        // Waits until the new API instance has cached an exit ad.
        waitUntil(() -> new AccountStore(game).hasCachedExitAd());

        Activity dialog = showExitDialog(api);
        LinearLayout ads = (LinearLayout) dialog.findViewById(R.id.netease_mpay__login_exit_ads);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(3, ads.getChildCount()); // the header and the stand-in's two ads
        for (int i = 1; i < 3; i++) {
            // the stand-in's pictures are 120 x 60
            assertEquals(120, ((BitmapDrawable) ((ImageView) ads.getChildAt(i)).getDrawable()).getBitmap().getWidth());
        }
        // with a usable login the game centre opens the centre's game tab
        dialog.findViewById(R.id.netease_mpay__login_center_game).performClick();
        Intent centre = shadowOf(dialog).getNextStartedActivity();
        // The centre intent carries category "1" and extra "0" set to "3".
        assertTrue(centre.hasCategory("1"));
        assertEquals("3", centre.getStringExtra("0"));
        // Opening the centre leaves the dialog open.
        assertFalse(dialog.isFinishing());

        dialog.findViewById(R.id.netease_mpay__login_exit).performClick();
        assertTrue(dialog.isFinishing());
        // A second click after the activity is finishing does not call the listener again, so
        // exits stays 1.
        dialog.findViewById(R.id.netease_mpay__login_exit).performClick();
        assertEquals(1, exits[0]);
    }

    @Test
    public void backReturnsWithoutExitingAndTheGameCentreWithoutLoginIsTheWebPage() throws Exception {
        Activity dialog = showExitDialog(createApi(null));
        // Without a login the ad row is GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.netease_mpay__login_exit_ads).getVisibility());

        dialog.findViewById(R.id.netease_mpay__login_center_game).performClick();
        // Without a login the centre click starts MpayLoginActionBarActivity, whose web view loads
        // the centre page.
        Activity page = Robolectric.buildActivity(MpayLoginActionBarActivity.class,
                shadowOf(dialog).getNextStartedActivity()).setup().get();
        WebView web = (WebView) page.findViewById(R.id.netease_mpay__login_web_page);
        assertEquals("http://games.example/sdk/v2/center.html", shadowOf(web).getLastLoadedUrl());

        // Back finishes the dialog without calling the exit listener.
        dialog.findViewById(R.id.netease_mpay__login_back).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(0, exits[0]);
    }
}
