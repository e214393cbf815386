/*
 * Calls NeteaseApiClient directly against the test server. Before each test a user is added and a
 * device is registered; the device's id and key are then passed to account login, the bind check,
 * logout and the ad fetch. Failures arrive as ApiException, whose message and code checks the
 * tests assert.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/** The client against the service stand-in, called as the login, centre and ad code call it. */
public class NeteaseApiClientTest extends StubServerTest {
    private NeteaseApiClient client;
    private NeteaseApiClient.DeviceInfo device;
    private String userId;

    @Before
    public void registerDevice() throws Exception {
        // The user must exist on the server before any login, and its id is what loginByAccount
        // has to return.
        userId = server.addUser("player@163.com", "secret");
        client = new NeteaseApiClient(game, "g1");
        // Every later call needs the device id and key that this returns.
        device = client.registerDevice(1, "a1:b2:c3:d4:e5:f6", "phone", 35, "480x800", "");
    }

    @Test
    public void registersADeviceThenLogsInByAccount() throws Exception {
        NeteaseApiClient.LoginUser user = client.loginByAccount(device.id, device.key, "player@163.com", "secret", "", -1);
        assertEquals(userId, user.id);
        assertEquals(1, user.loginType);
        // A fresh account login is neither bound already nor needs binding.
        NeteaseApiClient.BindStatus status = client.checkUserBinding(user.id, device.id, user.token, "player@163.com", 1);
        assertFalse(status.alreadyBound);
        assertEquals(0, status.needBind);
        try {
            client.loginByAccount(device.id, device.key, "player@163.com", "wrong", "", -1);
            fail();
        } catch (NeteaseApiClient.ApiException e) {
            assertEquals("用户名或密码错误", e.getErrorMessage());
        }
    }

    @Test
    public void anEndedTokenGivesCode4AndAnUnknownDeviceCode2() throws Exception {
        NeteaseApiClient.LoginUser user = client.loginByAccount(device.id, device.key, "player@163.com", "secret", "", -1);
        // With a live token the server gives two exit popup ads.
        assertEquals(2, client.fetchExitPopupAds(user.id, device.id, user.token).size());
        client.logout(device.id, device.key, user.token, user.id);
        try {
            // After logout the same token fails on the ad fetch with code 4.
            client.fetchExitPopupAds(user.id, device.id, user.token);
            fail();
        } catch (NeteaseApiClient.ApiException e) {
            assertTrue(e.isCode4());
        }
        // The bind check still answers for the ended token, and now reports the user as bound.
        assertTrue(client.checkUserBinding(user.id, device.id, user.token, "player@163.com", 1).alreadyBound);
        try {
            // A device id the server never registered gives code 2.
            client.loginByAccount("unknown", device.key, "player@163.com", "secret", "", -1);
            fail();
        } catch (NeteaseApiClient.ApiException e) {
            assertTrue(e.isCode2());
        }
    }
}
