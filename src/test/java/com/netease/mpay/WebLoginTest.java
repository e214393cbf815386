/*
 * Tests logins that run through the service's web pages, using LoginTestBase helpers. Each test
 * starts authentication, clicks a channel on the login screen, opens each activity it starts, and
 * waits past the loading page for the service URL. It then follows a service answer URL and passes
 * results back from the innermost screen outward. The tests check the URLs, built from game id,
 * device id and client version "a1.13.3", and the stored and reported account.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.netease.mpay.widget.R;

import org.junit.Test;

import java.util.Arrays;

/** Logins through the service's web pages: Weibo, URS registration, phone registration, forgotten password. */
public class WebLoginTest extends LoginTestBase {

    @Test
    public void weiboLoginFollowsTheServicePageAndReportsTheUser() throws Exception {
        createApi(3).startAuthentication(callback);
        Activity login = next(game);
        clickChannel(login, LoginController.WEIBO_ITEM);
        Activity weibo = next(login);
        String url = loadAfterLoadingPage(weibo, server.serviceBaseUrl() + "/games/g1/devices/");
        String devId = new AccountStore(game).getDevInfo().devId;
        assertTrue(url, url.startsWith(server.serviceBaseUrl() + "/games/g1/devices/" + devId + "/users/by_oauth?params="));
        assertTrue(url, url.endsWith("&cv=a1.13.3"));

        // The appended weibo_name becomes the stored account id, found below under login type 3.
        follow(weibo, url + "&weibo_name=wbfan", "success");
        assertTrue(weibo.isFinishing());
        returnResult(login, weibo);
        waitForEvents(1);
        User user = users.get(0);
        assertEquals(Arrays.asList("login " + user.uid), events);
        assertEquals(3, user.loginType);
        assertEquals(devId, user.devId);
        assertEquals(user.token, new AccountStore(game).findAccount("wbfan", 3).token);
    }

    @Test
    public void ursRegistrationPageLogsInTheNewAccount() throws Exception {
        createApi(3).startAuthentication(callback);
        Activity login = next(game);
        clickChannel(login, LoginController.URS_ITEM);
        Activity urs = next(login);
        click(urs, R.id.netease_mpay__login_urs_regist_urs);
        Activity register = next(urs);
        String url = loadAfterLoadingPage(register, server.serviceBaseUrl() + "/register?");
        String devId = new AccountStore(game).getDevInfo().devId;
        assertEquals(server.serviceBaseUrl() + "/register?game_id=g1&device_id=" + devId + "&cv=a1.13.3", url);

        follow(register, url + "&username=carol%40163.com&password=pw", "success");
        // Results go back from the inner screen first: register to urs, then urs to login.
        returnResult(urs, register);
        returnResult(login, urs);
        waitForEvents(1);
        assertEquals("carol@163.com", new AccountStore(game).getDefaultAccount().accountId);
        assertEquals(Arrays.asList("login " + new AccountStore(game).getDefaultAccount().channel), events);
    }

    @Test
    public void phoneRegistrationAndForgottenPasswordOpenTheirPages() throws Exception {
        String phonePage = "https://reg.example/reg/mobile/mobileRegister.do?id=&product=mpayandroid";
        // The phone page URL comes from server config. The forgotten-password page loads a fixed
        // URL.
        server.setConfig("modules/register.mobile/url", phonePage);
        createApi(3).startAuthentication(callback);
        Activity login = next(game);
        clickChannel(login, LoginController.URS_ITEM);
        Activity urs = next(login);

        click(urs, R.id.netease_mpay__login_urs_regist_phone);
        assertEquals(phonePage, shadowOf(webView(next(urs))).getLastLoadedUrl());
        click(urs, R.id.netease_mpay__login_forget_password);
        assertEquals("https://reg.163.com/reg/reg_mob2_retake_pw.jsp", shadowOf(webView(next(urs))).getLastLoadedUrl());
    }
}
