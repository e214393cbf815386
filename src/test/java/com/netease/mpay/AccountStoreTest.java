/*
 * Checks AccountStore persistence under Robolectric. Data written by one instance must be read
 * back by a new instance on the same context, and altered stored text must read back as no data.
 * The first test also shows that account lookup ignores letter case. It also shows that clearing
 * the default account's token removes it as the default while other accounts keep their tokens.
 */
package com.netease.mpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.widget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsAccountsDefaultTokensAndDeviceAcrossInstances() {
        AccountStore store = new AccountStore(context);
        store.addLoginAccount("uid1", "first@163.com", "token1", 1, null, true, true);
        store.putLoginAccount("uid2", "second@163.com", "token2", 1, "bound", true, false, false);
        store.saveDevInfo("dev1", new byte[] {1, 2, 3}, "ursDev1", "imei1");

        // A new instance sees only what the first one wrote to storage, so these checks fail if
        // any value was kept only in memory.
        AccountStore reopened = new AccountStore(context);
        assertEquals(2, reopened.getAccountData().accounts.size());
        AccountStore.AccountRecord defaultAccount = reopened.getDefaultAccount();
        assertEquals("first@163.com", defaultAccount.accountId);
        // The first argument given to addLoginAccount, "uid1", reads back as channel.
        assertEquals("uid1", defaultAccount.channel);
        assertEquals("token1", defaultAccount.token);
        // The lookup uses different letter case with login type 1 and still finds the record.
        AccountStore.AccountRecord second = reopened.findAccount("SECOND@163.com", 1);
        assertEquals("token2", second.token);
        assertEquals("bound", second.extra);
        AccountStore.DevInfo devInfo = reopened.getDevInfo();
        assertEquals("dev1", devInfo.devId);
        assertArrayEquals(new byte[] {1, 2, 3}, devInfo.devKeyBytes);
        assertEquals("ursDev1", devInfo.devToken);
        assertEquals("imei1", devInfo.devSecret);

        // A default account whose token is cleared is no longer offered.
        reopened.clearAccountToken("uid1", "token1");
        // A fresh instance confirms that clearing the token was written to storage.
        assertNull(new AccountStore(context).getDefaultAccount());
        // The other account keeps its token.
        assertEquals("token2", new AccountStore(context).findAccount("second@163.com", 1).token);
    }

    @Test
    public void readsTamperedDataAsAbsent() {
        AccountStore store = new AccountStore(context);
        store.addLoginAccount("uid1", "first@163.com", "token1", 1, null, true, true);
        store.saveDevInfo("dev1", new byte[] {1, 2, 3}, "ursDev1", "imei1");

        // Opens the same preferences file the store writes to, with "data" holding the accounts
        // and "dev" holding the device info.
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.netease_mpay__login_shared_preference_file_key), 0);
        // commit writes synchronously, so the store opened next reads the altered values.
        prefs.edit().putString("data", tamper(prefs.getString("data", null)))
                .putString("dev", tamper(prefs.getString("dev", null))).commit();

        AccountStore reopened = new AccountStore(context);
        // Altered account data reads as an empty list rather than raising an exception.
        assertTrue(reopened.getAccountData().accounts.isEmpty());
        assertNull(reopened.getDefaultAccount());
        assertNull(reopened.getDevInfo());
    }

    // Changes one hex digit in the middle of the stored text, inside the encrypted payload.
    private static String tamper(String stored) {
        // Example: for "0a1f" the middle index is 2, and the '1' there becomes '0', giving "0a0f".
        // A '0' becomes '1', so the text always changes. stored must not be null.
        int middle = stored.length() / 2;
        char digit = stored.charAt(middle) == '0' ? '1' : '0';
        return stored.substring(0, middle) + digit + stored.substring(middle + 1);
    }
}
