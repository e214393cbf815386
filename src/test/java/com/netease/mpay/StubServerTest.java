package com.netease.mpay;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import mpaystub.MpayStubServer;

/**
 * Base of the job tests: the service stand-in on a free port with AppConfig pointed at it, and a
 * plain Activity standing for the game.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {
    protected MpayStubServer server;
    protected Activity game;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so the URLs below must be read back from the
        // running server rather than built from a fixed number.
        server = new MpayStubServer().start(0);
        // AppConfig fields are static and shared by every test, so they are reset here before any
        // facade exists; createApi depends on this order.
        AppConfig.mpayServiceBaseUrl = server.mpayServiceBaseUrl();
        AppConfig.serviceBaseUrl = server.serviceBaseUrl();
        AppConfig.errorIdTokenUrl = server.errorIdTokenUrl();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where background tasks post their results, until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 20 ms sleep bound the wait to about ten seconds plus looper time
        // before the test fails.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /** Creates the facade as a game does and waits until the config loader has stored the server's config. */
    protected MpayApi createApi(MpayConfig config) throws Exception {
        MpayApi api = new MpayApi(game, "g1", config);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // expireTime stays 0 until a config has been stored, so any nonzero value means
                // the loader is done.
                return new AccountStore(game).getGameConfig().expireTime != 0;
            }
        });
        return api;
    }
}
