/*
 * Loads a server config through createApi and reads it back from AccountStore.getGameConfig,
 * checking one field per setting. set stores path and value pairs on the server, and discounts
 * fills the five pay methods of a section. The assertions compare values as ordered lists, so the
 * failing position points to the field that read the wrong setting.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** The config loader stores the stand-in's config and each setting reads back from the store under its role. */
public class ConfigLoaderTest extends StubServerTest {

    /**
     * Arguments alternate path, value. An odd count fails with ArrayIndexOutOfBoundsException, and
     * every even position must be a String.
     */
    private void set(Object... pathsAndValues) {
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            server.setConfig((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
    }

    // Sets discount_multiplier / 100 for each pay method, in order.
    private void discounts(String section, int... multipliers) {
        // The i-th multiplier goes to methods[i], so fewer than five multipliers throws. For
        // example, discounts("payments", 90, ...) sets payments/epay/discount_multiplier to 90
        // with divisor 100.
        String[] methods = {"epay", "ecard", "mobilecard", "unionpay", "alipay"};
        for (int i = 0; i < methods.length; i++) {
            set(section + "/" + methods[i] + "/discount_multiplier", multipliers[i],
                    section + "/" + methods[i] + "/discount_divisor", 100);
        }
    }

    @Test
    public void storesEachServerSettingUnderItsRole() throws Exception {
        // distinct values, and flags that alternate, so that a setting read from another field fails
        set("expire_time", 1234, "game_alias", "alias",
                "modules/forum/enabled", false, "modules/forum/status", 3, "modules/forum/reason", "f-reason",
                "modules/forum/title", "f-title", "modules/forum/url", "f-url",
                "modules/points/enabled", true, "modules/points/reason", "p-reason",
                "modules/points/rule_url", "p-rule", "modules/points/guest_rule_url", "p-guest-rule",
                "modules/share/enabled", false, "modules/share/status", 4, "modules/share/reason", "s-reason",
                "modules/mall/enabled", true, "modules/mall/reason", "m-reason",
                "modules/task/enabled", false, "modules/task/status", 6, "modules/task/reason", "t-reason",
                "modules/gamecenter/enabled", true, "modules/gamecenter/reason", "g-reason",
                "modules/deposit/enabled", false, "modules/deposit/status", 8, "modules/deposit/reason", "d-reason",
                "modules/login.weibo/enabled", false, "modules/exit.popup/enabled", true,
                "modules/login.guest/enabled", true, "modules/login.guest/remind_from", 11,
                "modules/login.guest/remind_interval", 12, "modules/login.guest/remind_if_pay", false,
                "modules/register.mobile/url", "m-reg", "modules/register.urs/url", "u-reg",
                "modules/stats/enabled", true, "modules/stats/wifi_only", false,
                "payments/epay/enabled", true, "payments/epay/hot", false,
                "payments/ecard/enabled", false, "payments/ecard/hot", true, "payments/ecard/only_urs", false,
                "payments/ecard/reason", "e-reason",
                "payments/mobilecard/enabled", true, "payments/mobilecard/hot", false,
                "payments/unionpay/enabled", false, "payments/unionpay/hot", true,
                "payments/alipay/enabled", true, "payments/alipay/hot", false, "payments/alipay/verify_url", "a-verify",
                "payments/alipay/limit_time", 13, "payments/alipay/limit_amount", 14,
                "deposits/epay/enabled", false, "deposits/epay/hot", true,
                "deposits/ecard/enabled", true, "deposits/ecard/hot", false, "deposits/ecard/only_urs", true,
                "deposits/ecard/reason", "de-reason",
                "deposits/mobilecard/enabled", false, "deposits/mobilecard/hot", true,
                "deposits/mobilecard/deposit_balance", true,
                "deposits/unionpay/enabled", true, "deposits/unionpay/hot", false,
                "deposits/alipay/enabled", false, "deposits/alipay/hot", true, "deposits/alipay/verify_url", "da-verify",
                "deposits/alipay/limit_time", 15, "deposits/alipay/limit_amount", 16);
        // Payments and deposits get different values, so a deposit field that reads a payment
        // setting fails.
        discounts("payments", 90, 80, 70, 60, 50);
        discounts("deposits", 40, 30, 20, 10, 5);
        // Creating the API fetches the config from the server and stores it.
        createApi(null);

        // A fresh store reads the config from storage.
        AccountStore.GameConfig c = new AccountStore(game).getGameConfig();
        // expire_time 1234 is seconds from now, so expireTime must be about now plus 1,234,000 ms.
        // The check allows a minute of slack for the time the load took.
        assertTrue(Math.abs(c.expireTime - new Date().getTime() - 1234000L) < 60000);
        // Each string setting was given a value no other setting has.
        assertEquals(Arrays.asList("alias", "f-reason", "f-title", "f-url", "p-reason", "p-rule", "p-guest-rule",
                "s-reason", "m-reason", "t-reason", "g-reason", "d-reason", "m-reg", "u-reg", "e-reason", "a-verify",
                "de-reason", "da-verify"),
                Arrays.asList(c.gameAlias, c.forumReason, c.forumTitle, c.forumUrl, c.pointsReason, c.pointsRuleUrl, c.pointsGuestRuleUrl,
                c.shareReason, c.mallReason, c.taskReason, c.gameCenterReason, c.depositsDisabledReason, c.mobileRegisterUrl, c.registerUrl,
                c.ecardLimitReason, c.alipayVerifyUrl, c.depositsEcardLimitReason, c.depositsAlipayVerifyUrl));
        // an enabled module's status is 1
        assertEquals(Arrays.asList(3, 1, 4, 1, 6, 1, 8, 11, 12, 13, 14, 15, 16),
                Arrays.asList(c.forumStatus, c.pointsStatus, c.shareStatus, c.mallStatus, c.taskStatus, c.gameCenterStatus, c.depositsStatus,
                c.remindFrom, c.remindInterval, c.alipayLimitTimes, c.alipayLimitAmount,
                c.depositsAlipayLimitTimes, c.depositsAlipayLimitAmount));
        // Each discount reads back as multiplier / divisor: 90 / 100 gives 0.9 for epay, and 5 /
        // 100 gives 0.05 for deposits alipay.
        assertEquals(Arrays.asList(0.9, 0.8, 0.7, 0.6, 0.5, 0.4, 0.3, 0.2, 0.1, 0.05),
                Arrays.asList(c.epayDiscount, c.ecardDiscount, c.mcardDiscount, c.uppayDiscount, c.alipayDiscount,
                c.depositsEpayDiscount, c.depositsEcardDiscount, c.depositsMcardDiscount, c.depositsUppayDiscount,
                c.depositsAlipayDiscount));
        // The expected flags follow the field order of the second list. The first seven are the
        // enabled flags of forum, points, share, mall, task, gamecenter and deposit, alternating
        // as they were set. Later on, ecardLimitUrs comes from only_urs false and depositBalance
        // from deposit_balance true.
        assertEquals(Arrays.asList(false, true, false, true, false, true, false,
                false, true, true, false, true, false,
                true, false, false, true, false, true, false, false, true, true, false,
                false, true, true, false, true, false, true, true, true, false, false, true),
                Arrays.asList(c.forumEnabled, c.pointsEnabled, c.shareEnabled, c.mallEnabled, c.taskEnabled, c.gameCenterEnabled,
                c.depositsSupported,
                c.weiboLoginEnabled, c.exitPopupEnabled, c.guestLoginEnabled, c.remindIfPay, c.statsEnabled, c.statsWifiOnly,
                c.epaySupported, c.epayHot, c.ecardSupported, c.ecardHot, c.ecardLimitUrs, c.mcardSupported,
                c.mcardHot, c.uppaySupported, c.uppayHot, c.alipaySupported, c.alipayHot,
                c.depositsEpaySupported, c.depositsEpayHot, c.depositsEcardSupported, c.depositsEcardHot,
                c.depositsEcardLimitUrs, c.depositsMcardSupported, c.depositsMcardHot, c.depositBalance,
                c.depositsUppaySupported, c.depositsUppayHot, c.depositsAlipaySupported, c.depositsAlipayHot));
    }
}
