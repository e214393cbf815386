/*
 * Persists account records, device credentials and several settings objects in two
 * SharedPreferences files whose names depend on AppConfig.debugMode. Every stored object is first
 * turned into a String-to-String HashMap and Java-serialized. encryptBlob then wraps it in a
 * random prefix and a trailing digest, and it is encrypted with the device key, encoded to a
 * string and written together with a version entry of 1. Reads run the chain backwards, and a
 * failure at any step yields a fresh default object, or null for device info. Account operations
 * reload the whole list, change it and write all of it back, so nothing is cached between calls.
 */
package com.netease.mpay;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.widget.DeviceUtil;
import com.netease.mpay.widget.CodecUtil;
import com.netease.mpay.widget.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds only the Context and the two preference file names. Every public method looks the
 * preferences up again, so separate instances built from the same Context read each other's
 * committed writes.
 */
public class AccountStore {
    private Context context;
    private String loginPrefName;
    private String extraPrefName;

    /**
     * The debug flag is read once here, so changing it later does not move an existing instance to
     * the other pair of files.
     */
    public AccountStore(Context context) {
        this.context = context;
        if (AppConfig.debugMode) {
            this.loginPrefName = this.context.getString(R.string.netease_mpay__login_shared_preference_file_key_sandbox);
            this.extraPrefName = this.context.getString(R.string.netease_mpay__extra_shared_preference_file_key_sandbox);
        } else {
            this.loginPrefName = this.context.getString(R.string.netease_mpay__login_shared_preference_file_key);
            this.extraPrefName = this.context.getString(R.string.netease_mpay__extra_shared_preference_file_key);
        }
    }

    /**
     * Returns a new list with the same elements after checking each non-null one against
     * elementClass. Nulls pass through, and a null list gives null. The first element of another
     * type throws ClassCastException, which both callers catch to treat the stored list as
     * unreadable.
     */
    public static ArrayList castList(ArrayList list, Class elementClass) {
        ArrayList result;
        if (list == null) {
            result = null;
        } else {
            result = new ArrayList();
            for (Object element : list) {
                // isAssignableFrom also accepts subclasses. Example: with byte[].class, a list
                // holding a byte array, a null and a String passes the first two elements and
                // throws on the String, naming it in the message.
                if (element != null && !elementClass.isAssignableFrom(element.getClass())) {
                    throw new ClassCastException("Cannot cast to ArrayList<" + elementClass.getSimpleName() + ">, elm " + element
                            + " is not a " + elementClass.getSimpleName());
                }
                result.add(elementClass.cast(element));
            }
        }
        return result;
    }

    /**
     * Copies the map into a new HashMap after checking every non-null key against keyClass and
     * every non-null value against valueClass; null keys and values are kept. A null map gives
     * null. Each fromBytes below relies on this to turn stored data whose entries are not all
     * Strings into a ClassCastException it catches.
     */
    public static HashMap castMap(HashMap map, Class keyClass, Class valueClass) {
        HashMap result;
        if (map == null) {
            result = null;
        } else {
            result = new HashMap();
            // Keys are read through a snapshot array, and the source map is only read, never
            // changed here.
            for (Object key : map.keySet().toArray()) {
                if (key != null && !keyClass.isAssignableFrom(key.getClass())) {
                    throw new ClassCastException("Cannot cast to HashMap<" + keyClass.getSimpleName() + ", "
                            + valueClass.getSimpleName() + ">, key " + key + " is not a " + keyClass.getSimpleName());
                }
                Object value = map.get(key);
                if (value != null && !valueClass.isAssignableFrom(value.getClass())) {
                    throw new ClassCastException("Cannot cast to HashMap<" + keyClass.getSimpleName() + ", "
                            + valueClass.getSimpleName() + ">, value " + value + " is not a " + valueClass.getSimpleName());
                }
                result.put(keyClass.cast(key), valueClass.cast(value));
            }
        }
        return result;
    }

    /**
     * Stores the whole card list as one encrypted entry under mcards in the extra file. commit
     * writes synchronously, and the version entry is shared with every other entry of that file.
     */
    private void saveMcards(McardList mcardList) {
        byte[] encrypted = this.encryptBlob(mcardList.toBytes());
        SharedPreferences.Editor editor = this.extraPrefs().edit();
        editor.putInt("version", 1);
        editor.putString("mcards", CodecUtil.encode(encrypted));
        editor.commit();
    }

    /**
     * Copies source[start, end) into dest beginning at destOffset and returns dest, or returns
     * null without copying when the range is empty; every caller ignores the return value.
     * Example: start 16, end 20, destOffset 0 copies source[16..19] into dest[0..3]. Indexes are
     * not checked, so a range past either array throws ArrayIndexOutOfBoundsException.
     */
    private byte[] copyBytes(byte[] source, int start, int end, byte[] dest, int destOffset) {
        if (end - start <= 0) {
            dest = null;
        } else {
            for (int index = start; index < end; index++) {
                dest[index - start + destOffset] = source[index];
            }
        }
        return dest;
    }

    /**
     * Undoes saveAccountData by decoding the string, decrypting and checking it with decryptBlob,
     * then rebuilding the object. Each failure falls back to a new AccountData, whose initialized
     * flag stays true, while data rebuilt from storage has initialized false.
     */
    private AccountData decodeAccountData(String encoded) {
        byte[] encrypted = CodecUtil.decode(encoded);
        AccountData accountData;
        if (encrypted == null) {
            accountData = new AccountData();
        } else {
            byte[] plain = this.decryptBlob(encrypted);
            if (plain == null) {
                accountData = new AccountData();
            } else {
                accountData = AccountData.fromBytes(plain);
                if (accountData == null) {
                    accountData = new AccountData();
                }
            }
        }
        return accountData;
    }

    /**
     * Besides migrateDeprecatedData this is the only writer of the data entry. It replaces the
     * whole stored account list, so callers must pass the complete AccountData they loaded and
     * changed, not a narrowed copy.
     */
    private void saveAccountData(AccountData accountData) {
        byte[] encrypted = this.encryptBlob(accountData.toBytes());
        SharedPreferences.Editor editor = this.loginPrefs().edit();
        editor.putInt("version", 1);
        editor.putString("data", CodecUtil.encode(encrypted));
        editor.commit();
    }

    /**
     * Java-serializes the object and returns its bytes, or returns null after logging when the
     * stream throws.
     */
    private static byte[] serializeObject(Serializable serializable) {
        byte[] bytes = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectOutputStream objectStream = null;
        try {
            objectStream = new ObjectOutputStream(byteStream);
            objectStream.writeObject(serializable);
            // Closing the object stream here pushes its internal buffer into byteStream; calling
            // toByteArray before this could miss the last bytes written.
            objectStream.close();
            byteStream.flush();
            bytes = byteStream.toByteArray();
        } catch (IOException e) {
            ErrorLogger.logException(e);
        } finally {
            try {
                if (objectStream != null) {
                    objectStream.close();
                }
                byteStream.close();
            } catch (IOException e) {
                ErrorLogger.logException(e);
            }
        }
        return bytes;
    }

    // Layout before encryption: 16 random bytes, payload, 16-byte digest of the payload.
    private byte[] encryptBlob(byte[] payload) {
        // Only the first 16 bytes of the digest are kept, which lets decryptBlob find the payload
        // by trimming 16 bytes from each end. Example: a 100-byte payload gives a 132-byte buffer,
        // with random bytes at 0..15, the payload at 16..115 and the digest at 116..131.
        byte[] digest = CodecUtil.digest(payload);
        byte[] buffer = new byte[payload.length + 16 + 16];
        // The random prefix changes on every call, so saving the same object twice hands
        // AesUtil.encrypt different input. An empty payload leaves a 32-byte buffer, which
        // decryptBlob rejects when it is read.
        this.copyBytes(CodecUtil.randomBytes(16), 0, 16, buffer, 0);
        this.copyBytes(payload, 0, payload.length, buffer, 16);
        this.copyBytes(digest, 0, 16, buffer, payload.length + 16);
        // The key is fetched from DeviceUtil.getKey on every call. Every later read through
        // decryptBlob depends on that call returning the same key as when the entry was written.
        return AesUtil.encrypt(buffer, DeviceUtil.getKey(this.context));
    }

    /**
     * Same fallback chain as decodeAccountData, ending in an empty AppInfo whose appId is null.
     */
    private AppInfo decodeAppInfo(String encoded) {
        byte[] encrypted = CodecUtil.decode(encoded);
        AppInfo appInfo;
        if (encrypted == null) {
            appInfo = new AppInfo();
        } else {
            byte[] plain = this.decryptBlob(encrypted);
            if (plain == null) {
                appInfo = new AppInfo();
            } else {
                appInfo = AppInfo.fromBytes(plain);
                if (appInfo == null) {
                    appInfo = new AppInfo();
                }
            }
        }
        return appInfo;
    }

    // Returns the payload only when the stored digest matches it.
    private byte[] decryptBlob(byte[] encrypted) {
        // Reverses encryptBlob. Anything 32 bytes or shorter cannot hold a payload and yields
        // null. Example: 132 decrypted bytes give a 100-byte payload copied from 16 to 116 and a
        // stored digest from 116 to 132.
        byte[] decrypted = AesUtil.decrypt(encrypted, DeviceUtil.getKey(this.context));
        byte[] payload;
        if (decrypted == null) {
            payload = null;
        } else if (decrypted.length - 16 - 16 <= 0) {
            payload = null;
        } else {
            payload = new byte[decrypted.length - 16 - 16];
            this.copyBytes(decrypted, 16, decrypted.length - 16, payload, 0);
            byte[] digest = new byte[16];
            this.copyBytes(decrypted, decrypted.length - 16, decrypted.length, digest, 0);
            // Arrays.equals also compares lengths, so a match needs CodecUtil.digest to return
            // exactly the 16 bytes that were stored. If the digest output changed, every existing
            // entry would read back as null and the getters would return defaults.
            if (!Arrays.equals(digest, CodecUtil.digest(payload))) {
                payload = null;
            }
        }
        return payload;
    }

    /**
     * Unlike the other decoders it has no default object. Any failure, including DevInfo.fromBytes
     * returning null, gives null, which getDevInfo passes on.
     */
    private DevInfo decodeDevInfo(String encoded) {
        DevInfo devInfo = null;
        byte[] encrypted = CodecUtil.decode(encoded);
        if (encrypted != null) {
            byte[] plain = this.decryptBlob(encrypted);
            if (plain != null) {
                devInfo = DevInfo.fromBytes(plain);
            }
        }
        return devInfo;
    }

    /**
     * Reads one object. It returns null after logging when the bytes are corrupt or cut short,
     * name a class that cannot be found, or hold a result that is not Serializable. castMap and
     * castList then pass that null on to the fromBytes callers.
     */
    private static Serializable deserializeObject(byte[] bytes) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
        try {
            return (Serializable) new ObjectInputStream(byteStream).readObject();
        } catch (ClassCastException e) {
            ErrorLogger.logException(e);
        } catch (StreamCorruptedException e) {
            ErrorLogger.logException(e);
        } catch (IOException e) {
            ErrorLogger.logException(e);
        } catch (ClassNotFoundException e) {
            ErrorLogger.logException(e);
        }
        return null;
    }

    /**
     * Falls back to a new GameConfig, whose initializers and constructor supply the defaults,
     * including isDefault true.
     */
    private GameConfig decodeGameConfig(String encoded) {
        byte[] encrypted = CodecUtil.decode(encoded);
        GameConfig gameConfig;
        if (encrypted == null) {
            gameConfig = new GameConfig();
        } else {
            byte[] plain = this.decryptBlob(encrypted);
            if (plain == null) {
                gameConfig = new GameConfig();
            } else {
                gameConfig = GameConfig.fromBytes(plain);
                if (gameConfig == null) {
                    gameConfig = new GameConfig();
                }
            }
        }
        return gameConfig;
    }

    /**
     * Falls back to an empty McardList. A stored list that no longer decrypts is therefore
     * replaced by whatever the next saveMcards writes, for example a single card from addMcard.
     */
    private McardList decodeMcards(String encoded) {
        byte[] encrypted = CodecUtil.decode(encoded);
        McardList mcardList;
        if (encrypted == null) {
            mcardList = new McardList();
        } else {
            byte[] plain = this.decryptBlob(encrypted);
            if (plain == null) {
                mcardList = new McardList();
            } else {
                mcardList = McardList.fromBytes(plain);
                if (mcardList == null) {
                    mcardList = new McardList();
                }
            }
        }
        return mcardList;
    }

    /**
     * Same three-step fallback, ending in an AlipayInfo with both numbers at zero.
     */
    private AlipayInfo decodeAlipayInfo(String encoded) {
        byte[] encrypted = CodecUtil.decode(encoded);
        AlipayInfo alipayInfo;
        if (encrypted == null) {
            alipayInfo = new AlipayInfo();
        } else {
            byte[] plain = this.decryptBlob(encrypted);
            if (plain == null) {
                alipayInfo = new AlipayInfo();
            } else {
                alipayInfo = AlipayInfo.fromBytes(plain);
                if (alipayInfo == null) {
                    alipayInfo = new AlipayInfo();
                }
            }
        }
        return alipayInfo;
    }

    /**
     * Reads the daren entry into a ReminderState. On failure every flag is false and every time
     * field is -1, except remindLastShown, which is 0.
     */
    private ReminderState decodeDarenInfo(String encoded) {
        byte[] encrypted = CodecUtil.decode(encoded);
        ReminderState reminderState;
        if (encrypted == null) {
            reminderState = new ReminderState();
        } else {
            byte[] plain = this.decryptBlob(encrypted);
            if (plain == null) {
                reminderState = new ReminderState();
            } else {
                reminderState = ReminderState.fromBytes(plain);
                if (reminderState == null) {
                    reminderState = new ReminderState();
                }
            }
        }
        return reminderState;
    }

    /**
     * A failure gives an ExitAds with an empty, non-null ads list.
     */
    private ExitAds decodeExitAds(String encoded) {
        byte[] encrypted = CodecUtil.decode(encoded);
        ExitAds exitAds;
        if (encrypted == null) {
            exitAds = new ExitAds();
        } else {
            byte[] plain = this.decryptBlob(encrypted);
            if (plain == null) {
                exitAds = new ExitAds();
            } else {
                exitAds = ExitAds.fromBytes(plain);
                if (exitAds == null) {
                    exitAds = new ExitAds();
                }
            }
        }
        return exitAds;
    }

    /**
     * A failure gives a GuideState with both flags false and lastGuideTime 0.
     */
    private GuideState decodeGuideState(String encoded) {
        byte[] encrypted = CodecUtil.decode(encoded);
        GuideState guideState;
        if (encrypted == null) {
            guideState = new GuideState();
        } else {
            byte[] plain = this.decryptBlob(encrypted);
            if (plain == null) {
                guideState = new GuideState();
            } else {
                guideState = GuideState.fromBytes(plain);
                if (guideState == null) {
                    guideState = new GuideState();
                }
            }
        }
        return guideState;
    }

    /**
     * Both accessors look the file up by name on each call, and MODE_PRIVATE keeps it readable
     * only by the calling app's user ID.
     */
    private SharedPreferences loginPrefs() {
        return this.context.getSharedPreferences(this.loginPrefName, Context.MODE_PRIVATE);
    }

    private SharedPreferences extraPrefs() {
        return this.context.getSharedPreferences(this.extraPrefName, Context.MODE_PRIVATE);
    }

    /**
     * The old file name comes from its own string resource and does not depend on
     * AppConfig.debugMode.
     */
    private SharedPreferences deprecatedPrefs() {
        return this.context.getSharedPreferences(this.context.getString(R.string.netease_mpay__login_shared_preference_file_key_deprecated), Context.MODE_PRIVATE);
    }

    /**
     * Counts the old file as present only when its dev entry is a non-empty string. A value of
     * another type makes getString throw ClassCastException, which also counts as absent.
     */
    private Boolean hasDeprecatedDev() {
        SharedPreferences preferences = this.deprecatedPrefs();
        try {
            String dev = preferences.getString("dev", "");
            if (dev == null || dev.equals("")) {
                return false;
            }
        } catch (ClassCastException e) {
            return false;
        }
        return true;
    }

    /**
     * Copies the old file's data entry into the login file, with every token and verified flag
     * cleared, so migrated accounts must sign in again. Whatever decodes, even the empty default
     * left by a failed decode, replaces the login file's current data entry. When the old entry is
     * empty, nothing is written and null is returned.
     */
    private AccountData migrateDeprecatedData() {
        String stored = this.deprecatedPrefs().getString("data", "");
        AccountData accountData;
        if (stored != null && !stored.equals("")) {
            accountData = this.decodeAccountData(stored);
            // Only the decoded objects are changed here; the old file itself is emptied afterwards
            // by clearDeprecatedStore.
            for (AccountRecord accountRecord : accountData.accounts) {
                accountRecord.token = null;
                accountRecord.verified = false;
            }
            // The same write saveAccountData performs, done inline on the login file.
            SharedPreferences.Editor editor = this.loginPrefs().edit();
            byte[] encrypted = this.encryptBlob(accountData.toBytes());
            editor.putInt("version", 1);
            editor.putString("data", CodecUtil.encode(encrypted));
            editor.commit();
        } else {
            accountData = null;
        }
        return accountData;
    }

    /**
     * A missing or empty mcards entry gives an empty list without any decryption.
     */
    private McardList loadMcards() {
        String stored = this.extraPrefs().getString("mcards", "");
        return stored != null && !stored.equals("") ? this.decodeMcards(stored) : new McardList();
    }

    /**
     * Matches the id case-insensitively and the login type exactly, returning the first hit from a
     * fresh load. The returned record belongs to an AccountData that is then discarded, so
     * changing it stores nothing.
     */
    public AccountRecord findAccount(String accountId, int loginType) {
        Iterator iterator = this.getAccountData().accounts.iterator();
        while (iterator.hasNext()) {
            AccountRecord accountRecord = (AccountRecord) iterator.next();
            if (accountRecord.accountId.equalsIgnoreCase(accountId) && accountRecord.loginType == loginType) {
                return accountRecord;
            }
        }
        return null;
    }

    /**
     * Loads, removes and saves in one step; the loaded list is passed as null so removeAccountFrom
     * does the write.
     */
    public AccountRecord removeAccount(String accountId, int loginType, String token) {
        return this.removeAccountFrom(accountId, loginType, token, null);
    }

    /**
     * With source null it loads, removes and saves. With a source it only edits that object and
     * leaves saving to the caller; addAccountMaybeDefault and putLoginAccount use this to replace
     * a record within a single write. A null token removes unconditionally, while any other token
     * must equal the stored one.
     */
    public AccountRecord removeAccountFrom(String accountId, int loginType, String token, AccountData source) {
        AccountData accountData;
        if (source == null) {
            accountData = this.getAccountData();
        } else {
            accountData = source;
        }
        Iterator iterator = accountData.accounts.iterator();
        AccountRecord removed = null;
        while (iterator.hasNext()) {
            AccountRecord accountRecord = (AccountRecord) iterator.next();
            if (!accountRecord.accountId.equalsIgnoreCase(accountId) || accountRecord.loginType != loginType) {
                continue;
            }
            // Only the first account with this id and type is considered.
            if (token == null || accountRecord.token != null && token.equals(accountRecord.token)) {
                // The list is changed behind the live iterator, so the break that follows is
                // required; advancing the iterator again would throw
                // ConcurrentModificationException.
                accountData.accounts.remove(accountRecord);
                removed = accountRecord;
            }
            break;
        }
        // Saves only when this method loaded the data itself and something was actually removed.
        if (source == null && removed != null) {
            this.saveAccountData(accountData);
        }
        return removed;
    }

    /**
     * Walks every record whose channel matches case-insensitively. It clears the tokens that equal
     * token, or every token of that channel when token is null. It returns the token the last
     * matching record held before the call, whether or not it was cleared. Example: tokens a then
     * b on one channel with token a clears the first and returns b.
     */
    public String clearAccountToken(String channel, String token) {
        AccountData accountData = this.getAccountData();
        String lastChannelToken = null;
        for (AccountRecord accountRecord : accountData.accounts) {
            if (accountRecord.channel.equalsIgnoreCase(channel)) {
                if (accountRecord.token != null) {
                    // Recorded before the clear below, so a token that is cleared is still
                    // returned.
                    lastChannelToken = new String(accountRecord.token);
                }
                // With a given token, a record whose own token is null or different keeps its
                // token.
                if (token != null && (accountRecord.token == null || !token.equals(accountRecord.token))) {
                    continue;
                }
                accountRecord.token = null;
            }
        }
        // The write depends on having seen any token on the channel. It can happen when nothing
        // was cleared, and it is skipped when the channel held no tokens at all.
        if (lastChannelToken != null) {
            this.saveAccountData(accountData);
        }
        return lastChannelToken;
    }

    /**
     * Returns records from a fresh load in stored order; the list is new and changes to it are not
     * stored.
     */
    public ArrayList getAccountsByType(int loginType) {
        AccountData accountData = this.getAccountData();
        ArrayList result = new ArrayList();
        for (AccountRecord accountRecord : accountData.accounts) {
            if (accountRecord.loginType == loginType) {
                result.add(accountRecord);
            }
        }
        return result;
    }

    /**
     * Filters on the channel field, compared case-insensitively, not on the account id.
     */
    public ArrayList getAccountsByName(String channel) {
        ArrayList result = new ArrayList();
        for (AccountRecord accountRecord : this.getAccountData().accounts) {
            if (accountRecord.channel.equalsIgnoreCase(channel)) {
                result.add(accountRecord);
            }
        }
        return result;
    }

    /**
     * Runs only while the old file still has a dev entry, so after one run later calls do nothing.
     * Only the data entry is migrated, and the old dev entry is dropped with the rest. The editor
     * clear empties the contents, and the delete removes the XML file from the app's shared_prefs
     * directory, where SharedPreferences keeps its files.
     */
    public void clearDeprecatedStore() {
        if (this.hasDeprecatedDev()) {
            this.migrateDeprecatedData();
            SharedPreferences.Editor editor = this.deprecatedPrefs().edit();
            editor.clear();
            editor.commit();
            String prefName = this.context.getString(R.string.netease_mpay__login_shared_preference_file_key_deprecated);
            // The parent of getFilesDir is the app's data directory, which also holds
            // shared_prefs.
            File file = new File(this.context.getFilesDir().getParent() + "/shared_prefs/" + prefName + ".xml");
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Each save method writes its own entry in the extra file plus the shared version entry in one
     * commit, and the matching getter decodes that entry.
     */
    public void saveAlipayInfo(AlipayInfo alipayInfo) {
        byte[] encrypted = this.encryptBlob(alipayInfo.toBytes());
        SharedPreferences.Editor editor = this.extraPrefs().edit();
        editor.putInt("version", 1);
        editor.putString("alipay", CodecUtil.encode(encrypted));
        editor.commit();
    }

    /**
     * Replaces the app entry; after clearAppInfo removes it, getAppInfo returns an AppInfo with
     * appId null.
     */
    public void saveAppInfo(AppInfo appInfo) {
        byte[] encrypted = this.encryptBlob(appInfo.toBytes());
        SharedPreferences.Editor editor = this.extraPrefs().edit();
        editor.putInt("version", 1);
        editor.putString("app", CodecUtil.encode(encrypted));
        editor.commit();
    }

    /**
     * Written under daren and read back by getDarenInfo through decodeDarenInfo.
     */
    public void saveDarenInfo(ReminderState reminderState) {
        byte[] encrypted = this.encryptBlob(reminderState.toBytes());
        SharedPreferences.Editor editor = this.extraPrefs().edit();
        editor.putInt("version", 1);
        editor.putString("daren", CodecUtil.encode(encrypted));
        editor.commit();
    }

    /**
     * Stores every ad under index-based keys built by ExitAds.toBytes.
     */
    public void saveExitAds(ExitAds exitAds) {
        byte[] encrypted = this.encryptBlob(exitAds.toBytes());
        SharedPreferences.Editor editor = this.extraPrefs().edit();
        editor.putInt("version", 1);
        editor.putString("exit", CodecUtil.encode(encrypted));
        editor.commit();
    }

    /**
     * After clearGuideState removes this entry, getGuideState returns the default GuideState.
     */
    public void saveGuideState(GuideState guideState) {
        byte[] encrypted = this.encryptBlob(guideState.toBytes());
        SharedPreferences.Editor editor = this.extraPrefs().edit();
        editor.putInt("version", 1);
        editor.putString("guide", CodecUtil.encode(encrypted));
        editor.commit();
    }

    /**
     * Adds or replaces the record and makes it the default when it has a token.
     */
    public void addAccount(AccountRecord accountRecord) {
        this.addAccountMaybeDefault(accountRecord, true);
    }

    /**
     * The first stored record with the same id and type is removed whatever its token, so the new
     * record always ends up last in the list. The default pointer only moves when the record has a
     * token and makeDefault is set.
     */
    public void addAccountMaybeDefault(AccountRecord accountRecord, boolean makeDefault) {
        AccountData accountData = this.getAccountData();
        this.removeAccountFrom(accountRecord.accountId, accountRecord.loginType, null, accountData);
        accountData.accounts.add(accountRecord);
        if (accountRecord.token != null && makeDefault) {
            accountData.defaultName = accountRecord.accountId;
            accountData.defaultType = accountRecord.loginType;
        }
        this.saveAccountData(accountData);
    }

    /**
     * Drops every record whose loginType is 6; iterator.remove keeps the iteration valid while it
     * deletes. With a source it only edits that object. Otherwise it saves, and only when
     * something was removed.
     */
    public void removeExternalAccounts(AccountData source) {
        AccountData accountData;
        if (source == null) {
            accountData = this.getAccountData();
        } else {
            accountData = source;
        }
        Iterator iterator = accountData.accounts.iterator();
        boolean changed = false;
        while (iterator.hasNext()) {
            if (AccountTypes.isTypeSix(((AccountRecord) iterator.next()).loginType)) {
                changed = true;
                iterator.remove();
            }
        }
        if (source == null && changed) {
            this.saveAccountData(accountData);
        }
    }

    /**
     * Appends without looking for a card with the same uid, so duplicates can be stored; findMcard
     * and removeMcard act on the first.
     */
    public void addMcard(McardRecord mcardRecord) {
        McardList mcardList = this.loadMcards();
        mcardList.mcards.add(mcardRecord);
        this.saveMcards(mcardList);
    }

    /**
     * Written under config; getGameConfig returns a fresh default object while this entry is
     * absent.
     */
    public void saveGameConfig(GameConfig gameConfig) {
        byte[] encrypted = this.encryptBlob(gameConfig.toBytes());
        SharedPreferences.Editor editor = this.extraPrefs().edit();
        editor.putInt("version", 1);
        editor.putString("config", CodecUtil.encode(encrypted));
        editor.commit();
    }

    /**
     * Same as putLoginAccount with makeDefault true.
     */
    public void addLoginAccount(String channel, String accountId, String token, int loginType, String extra, boolean autoLogin, boolean verified) {
        this.putLoginAccount(channel, accountId, token, loginType, extra, autoLogin, verified, true);
    }

    /**
     * Builds a new record instead of updating the old one, so the replaced record's extraParams
     * and needBind are not carried over and needBind starts at -1. Removal, appending and the
     * default pointer work as in addAccountMaybeDefault.
     */
    public void putLoginAccount(String channel, String accountId, String token, int loginType, String extra, boolean autoLogin, boolean verified, boolean makeDefault) {
        AccountData accountData = this.getAccountData();
        this.removeAccountFrom(accountId, loginType, null, accountData);
        AccountRecord accountRecord = new AccountRecord();
        accountRecord.token = token;
        accountRecord.accountId = accountId;
        accountRecord.channel = channel;
        accountRecord.loginType = loginType;
        accountRecord.extra = extra;
        accountRecord.autoLogin = autoLogin;
        accountRecord.verified = verified;
        accountData.accounts.add(accountRecord);
        if (token != null && makeDefault) {
            accountData.defaultName = accountId;
            accountData.defaultType = loginType;
        }
        this.saveAccountData(accountData);
    }

    /**
     * Removes every record with loginType 6 before adding this one, so the saved list holds
     * exactly one such record afterwards. The external uid, platform id and display name go into
     * extraParams, which AccountRecord.toBytes stores alongside the fixed keys.
     */
    public void addExternalAccount(String channel, String accountId, String token, String externalUid, String platformId, String displayName, boolean autoLogin, boolean verified, boolean makeDefault) {
        AccountData accountData = this.getAccountData();
        this.removeExternalAccounts(accountData);
        ExternalAccount externalAccount = new ExternalAccount();
        externalAccount.token = token;
        externalAccount.accountId = accountId;
        externalAccount.channel = channel;
        // 6 is the value AccountTypes.isTypeSix tests, which removeExternalAccounts relies on to
        // find this record later.
        externalAccount.loginType = 6;
        externalAccount.extra = null;
        externalAccount.autoLogin = autoLogin;
        externalAccount.verified = verified;
        externalAccount.setExternalInfo(externalUid, platformId, displayName);
        accountData.accounts.add(externalAccount);
        if (token != null && makeDefault) {
            accountData.defaultName = accountId;
            accountData.defaultType = externalAccount.loginType;
        }
        this.saveAccountData(accountData);
    }

    /**
     * Stored in the login file, not the extra file, under dev. devExtras stays empty, so only the
     * four fixed keys are written. After clearDevInfo, getDevInfo returns null again.
     */
    public void saveDevInfo(String devId, byte[] devKeyBytes, String devToken, String devSecret) {
        DevInfo devInfo = new DevInfo();
        devInfo.devId = devId;
        devInfo.devKeyBytes = devKeyBytes;
        devInfo.devToken = devToken;
        devInfo.devSecret = devSecret;
        byte[] encrypted = this.encryptBlob(devInfo.toBytes());
        SharedPreferences.Editor editor = this.loginPrefs().edit();
        editor.putInt("version", 1);
        editor.putString("dev", CodecUtil.encode(encrypted));
        editor.commit();
    }

    /**
     * Every account method starts here, so each call decrypts the whole list again. An absent
     * entry gives a new AccountData with initialized true.
     */
    public AccountData getAccountData() {
        String stored = this.loginPrefs().getString("data", "");
        return stored != null && !stored.equals("") ? this.decodeAccountData(stored) : new AccountData();
    }

    /**
     * Deletes the legacy mcard entry on every lookup, then returns the first card whose uid equals
     * cardUid or, when given, altCardUid. A miss returns a new McardRecord with all fields null
     * rather than null, so callers must test its fields.
     */
    public McardRecord findMcard(String cardUid, String altCardUid) {
        this.clearLegacyMcardEntry();
        Iterator iterator = this.loadMcards().mcards.iterator();
        while (iterator.hasNext()) {
            McardRecord mcardRecord = (McardRecord) iterator.next();
            if (mcardRecord.cardUid.equals(cardUid) || altCardUid != null && mcardRecord.cardUid.equals(altCardUid)) {
                return mcardRecord;
            }
        }
        return new McardRecord();
    }

    /**
     * Writes the found record back through addLoginAccount with verified forced to false. This
     * moves it to the end of the list, makes it the default when it has a token, and drops its
     * extraParams and needBind. Returns whether a record was found.
     */
    public boolean reAddAccount(String accountId, int loginType) {
        boolean found = false;
        AccountRecord accountRecord = this.findAccount(accountId, loginType);
        if (accountRecord != null) {
            this.addLoginAccount(accountRecord.channel, accountRecord.accountId, accountRecord.token, accountRecord.loginType, accountRecord.extra, accountRecord.autoLogin, false);
            found = true;
        }
        return found;
    }

    /**
     * Returns the loaded AccountData with its list narrowed to records that have a token and
     * autoLogin set; defaultName, defaultType and extraData are kept. The result is not saved, and
     * writing it back would replace the stored list with the narrowed one.
     */
    public AccountData getAutoLoginAccounts() {
        AccountData accountData = this.getAccountData();
        ArrayList autoLoginAccounts = new ArrayList();
        for (AccountRecord accountRecord : accountData.accounts) {
            if (accountRecord.token != null && accountRecord.autoLogin) {
                autoLoginAccounts.add(accountRecord);
            }
        }
        accountData.accounts = autoLoginAccounts;
        return accountData;
    }

    /**
     * Removes the first card that matches either uid and returns it, or returns a new empty
     * McardRecord on a miss. The list is saved in both cases, so the entry is rewritten with a
     * fresh random prefix even when nothing changed.
     */
    public McardRecord removeMcard(String cardUid, String altCardUid) {
        McardRecord emptyRecord = new McardRecord();
        McardList mcardList = this.loadMcards();
        Iterator iterator = mcardList.mcards.iterator();
        McardRecord result;
        while (true) {
            if (!iterator.hasNext()) {
                result = emptyRecord;
                break;
            }
            result = (McardRecord) iterator.next();
            if (result.cardUid.equals(cardUid) || altCardUid != null && result.cardUid.equals(altCardUid)) {
                // The break right after removal keeps the iterator from advancing over the changed
                // list.
                mcardList.mcards.remove(result);
                break;
            }
        }
        this.saveMcards(mcardList);
        return result;
    }

    /**
     * Clears every token and always saves. Afterwards getDefaultAccount returns null and
     * getAutoLoginAccounts an empty list until a token is stored again.
     */
    public void clearAccountTokens() {
        AccountData accountData = this.getAccountData();
        Iterator iterator = accountData.accounts.iterator();
        while (iterator.hasNext()) {
            ((AccountRecord) iterator.next()).token = null;
        }
        this.saveAccountData(accountData);
    }

    /**
     * Looks up the stored default id and type. Returns null when no default is set, when it is no
     * longer in the list, or when it has no token.
     */
    public AccountRecord getDefaultAccount() {
        AccountRecord defaultAccount = null;
        AccountData accountData = this.getAccountData();
        if (accountData.defaultName != null) {
            AccountRecord accountRecord = this.findAccount(accountData.defaultName, accountData.defaultType);
            if (accountRecord != null && accountRecord.token != null) {
                defaultAccount = accountRecord;
            }
        }
        return defaultAccount;
    }

    /**
     * A missing entry gives an AppInfo with appId null.
     */
    public AppInfo getAppInfo() {
        String stored = this.extraPrefs().getString("app", "");
        return stored != null && !stored.equals("") ? this.decodeAppInfo(stored) : new AppInfo();
    }

    public void clearAppInfo() {
        SharedPreferences.Editor editor = this.extraPrefs().edit();
        editor.remove("app");
        editor.commit();
    }

    /**
     * Returns null, not an empty object, when nothing is stored or decoding fails.
     */
    public DevInfo getDevInfo() {
        String stored = this.loginPrefs().getString("dev", "");
        return stored != null && !stored.equals("") ? this.decodeDevInfo(stored) : null;
    }

    public void clearDevInfo() {
        SharedPreferences.Editor editor = this.loginPrefs().edit();
        editor.remove("dev");
        editor.commit();
    }

    public GameConfig getGameConfig() {
        String stored = this.extraPrefs().getString("config", "");
        return stored != null && !stored.equals("") ? this.decodeGameConfig(stored) : new GameConfig();
    }

    /**
     * Removes mcard, an entry separate from the mcards entry that holds the card list.
     */
    public void clearLegacyMcardEntry() {
        SharedPreferences.Editor editor = this.extraPrefs().edit();
        editor.remove("mcard");
        editor.commit();
    }

    public AlipayInfo getAlipayInfo() {
        String stored = this.extraPrefs().getString("alipay", "");
        return stored != null && !stored.equals("") ? this.decodeAlipayInfo(stored) : new AlipayInfo();
    }

    public ReminderState getDarenInfo() {
        String stored = this.extraPrefs().getString("daren", "");
        return stored != null && !stored.equals("") ? this.decodeDarenInfo(stored) : new ReminderState();
    }

    /**
     * True only when external storage is available, at least one ad is stored, and every ad is
     * unexpired and has a cached file whose name and size match its cache record. The first ad
     * that fails any check ends the scan with false.
     */
    public boolean hasCachedExitAd() {
        if (!AccountHistory.isSdcardAvailable()) {
            return false;
        }
        ExitAds exitAds = this.getExitAds();
        if (exitAds != null && exitAds.ads != null && exitAds.ads.size() > 0) {
            Iterator iterator = exitAds.ads.iterator();
            while (iterator.hasNext()) {
                ExitAds.ExitAd exitAd = (ExitAds.ExitAd) iterator.next();
                // expireTime is multiplied by 1000 and compared with the current time in
                // milliseconds, so it is kept in seconds. Example: expireTime 1000 counts as
                // expired once the clock passes 1000000 ms.
                if (exitAd.expireTime * 1000L < new Date().getTime()) {
                    return false;
                }
                // The cache key is the encoded digest of the URL's bytes, so the same URL always
                // maps to the same cache record and file name.
                String cacheKey = CodecUtil.encode(CodecUtil.digest(exitAd.fileUrl.getBytes()));
                AccountHistory.CacheEntry cacheEntry = new AccountHistory(this.context).findEntry(cacheKey);
                if (cacheEntry == null) {
                    return false;
                }
                // The key is appended to getCacheDir directly, with no separator added here.
                File file = new File(AccountHistory.getCacheDir() + cacheKey);
                if (!file.exists() || !file.isFile()) {
                    return false;
                }
                // Example: a 2048-byte file named K needs a cache record whose fileKey is K2048.
                String fileTag = file.getName() + String.valueOf(file.length());
                if (!cacheEntry.fileKey.equals(fileTag)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A missing entry gives an ExitAds with an empty list, never null.
     */
    public ExitAds getExitAds() {
        String stored = this.extraPrefs().getString("exit", "");
        return stored != null && !stored.equals("") ? this.decodeExitAds(stored) : new ExitAds();
    }

    public void clearGuideState() {
        SharedPreferences.Editor editor = this.extraPrefs().edit();
        editor.remove("guide");
        editor.commit();
    }

    /**
     * A missing entry gives both flags false and lastGuideTime 0.
     */
    public GuideState getGuideState() {
        String stored = this.extraPrefs().getString("guide", "");
        return stored != null && !stored.equals("") ? this.decodeGuideState(stored) : new GuideState();
    }

    /**
     * Guide flags and a time, stored under named keys; fromBytes ignores any other keys in the
     * stored map.
     */
    public static class GuideState {
        public long lastGuideTime;
        public boolean firstGuideShown = false;
        public boolean successPaid = false;

        /**
         * Returns null when the bytes do not deserialize to a String map. Flags are true only for
         * the value 1, and a missing time reads as 0.
         */
        public static GuideState fromBytes(byte[] bytes) {
            GuideState guideState = null;
            HashMap map;
            try {
                map = AccountStore.castMap((HashMap) AccountStore.deserializeObject(bytes), String.class, String.class);
            } catch (ClassCastException e) {
                return guideState;
            }
            guideState = new GuideState();
            String value = (String) map.remove("first_guide_showed");
            guideState.firstGuideShown = value != null && value.equals("1");
            value = (String) map.remove("last_guide_time");
            guideState.lastGuideTime = Long.valueOf(value == null ? "0" : value);
            value = (String) map.remove("success_paid");
            guideState.successPaid = value != null && value.equals("1");
            return guideState;
        }

        /**
         * Flags are written as 1 or 0 and the time as decimal text, the forms fromBytes parses.
         */
        public byte[] toBytes() {
            HashMap map = new HashMap();
            map.put("first_guide_showed", this.firstGuideShown ? "1" : "0");
            map.put("last_guide_time", String.valueOf(this.lastGuideTime));
            map.put("success_paid", this.successPaid ? "1" : "0");
            return AccountStore.serializeObject(map);
        }
    }

    /**
     * Flattens the ad list into one map, using a single-digit field prefix followed by the ad
     * index.
     */
    public static class ExitAds {
        public ArrayList ads = new ArrayList();

        public static ExitAds fromBytes(byte[] bytes) {
            ExitAds exitAds = null;
            HashMap map;
            try {
                map = AccountStore.castMap((HashMap) AccountStore.deserializeObject(bytes), String.class, String.class);
            } catch (ClassCastException e) {
                return exitAds;
            }
            exitAds = new ExitAds();
            // Each ad is stored under four keys.
            int count = map.size() / 4;
            for (int index = 0; index < count; index++) {
                ExitAd exitAd = new ExitAd();
                exitAd.adId = (String) map.remove("0" + index);
                exitAd.fileUrl = (String) map.remove("1" + index);
                // Parses the stored decimal text back into the expiry in seconds.
                exitAd.expireTime = Long.valueOf((String) map.remove("2" + index));
                exitAd.signature = (String) map.remove("3" + index);
                exitAds.ads.add(exitAd);
            }
            return exitAds;
        }

        /**
         * Returns null when ads is null. Otherwise it writes four entries per ad in list order,
         * and null fields become null values, which castMap accepts on reading.
         */
        public byte[] toBytes() {
            byte[] bytes;
            if (this.ads == null) {
                bytes = null;
            } else {
                HashMap map = new HashMap();
                int size = this.ads.size();
                for (int index = 0; index < size; index++) {
                    ExitAd exitAd = (ExitAd) this.ads.get(index);
                    map.put("0" + index, exitAd.adId);
                    map.put("1" + index, exitAd.fileUrl);
                    map.put("2" + index, String.valueOf(exitAd.expireTime));
                    map.put("3" + index, exitAd.signature);
                }
                bytes = AccountStore.serializeObject(map);
            }
            return bytes;
        }

        /**
         * One ad in memory; ExitAds.fromBytes fills each field from its index-keyed entry.
         */
        public static class ExitAd {
            public String adId;
            public String fileUrl;
            public String signature;
            public long expireTime;
        }
    }

    /**
     * Server-sent switches for features and payment methods, stored under short numeric keys or
     * named keys. The initializers and constructor give the defaults for a config that was never
     * stored. fromBytes applies its own defaults for missing keys, and for several fields these
     * differ.
     */
    public static class GameConfig {
        public boolean depositsEpaySupported;
        public long expireTime = 0L;
        public boolean isDefault = true;
        public String gameAlias = "";
        public boolean forumEnabled = false;
        public boolean pointsEnabled = false;
        public boolean shareEnabled = false;
        public boolean mallEnabled = false;
        public boolean taskEnabled = false;
        public boolean gameCenterEnabled = false;
        public boolean depositsSupported = false;
        public String mobileRegisterUrl = "https://reg.example/reg/mobile/mobileRegister.do?id=&product=mpayandroid";
        public String registerUrl = AppConfig.serviceBaseUrl + "/register";
        public String pointsRuleUrl = "http://pages.example/sdk/tqgz.html";
        public String pointsGuestRuleUrl = "http://pages.example/sdk/tqgz.html";
        public boolean guestLoginEnabled = false;
        public int remindFrom = 604800;
        public int remindInterval = 604800;
        public boolean remindIfPay = true;
        public boolean weiboLoginEnabled = false;
        public boolean exitPopupEnabled = false;
        public int pointsStatus = 2;
        public int shareStatus = 2;
        public int mallStatus = 2;
        public int taskStatus = 2;
        public int gameCenterStatus = 2;
        public int forumStatus = 2;
        public int depositsStatus = 2;
        public String pointsReason = null;
        public String shareReason = null;
        public String mallReason = null;
        public String taskReason = null;
        public String gameCenterReason = null;
        public String forumReason = null;
        public String depositsDisabledReason = null;
        public String forumTitle = null;
        public String forumUrl = null;
        public boolean epaySupported = true;
        public boolean epayHot = true;
        public double epayDiscount = 1.0;
        public boolean mcardSupported = true;
        public boolean mcardHot = false;
        public double mcardDiscount = 1.0;
        public boolean uppaySupported = true;
        public boolean uppayHot = false;
        public double uppayDiscount = 1.0;
        public boolean alipaySupported = true;
        public boolean alipayHot = false;
        public String alipayVerifyUrl = AppConfig.serviceBaseUrl + "/reverify";
        public int alipayLimitTimes = 3;
        public int alipayLimitAmount = 300;
        public double alipayDiscount = 1.0;
        public boolean ecardSupported = true;
        public boolean ecardHot = true;
        public boolean ecardLimitUrs = true;
        public String ecardLimitReason = null;
        public double ecardDiscount = 1.0;
        public boolean depositsEcardSupported = true;
        public boolean depositsEpayHot = true;
        public double depositsEpayDiscount = 1.0;
        public boolean depositsMcardSupported = true;
        public boolean depositsMcardHot = false;
        public boolean depositBalance = false;
        public double depositsMcardDiscount = 1.0;
        public boolean depositsUppaySupported = true;
        public boolean depositsUppayHot = false;
        public double depositsUppayDiscount = 1.0;
        public boolean depositsAlipaySupported = true;
        public boolean depositsAlipayHot = false;
        public String depositsAlipayVerifyUrl = AppConfig.serviceBaseUrl + "/reverify";
        public int depositsAlipayLimitTimes = 3;
        public int depositsAlipayLimitAmount = 300;
        public double depositsAlipayDiscount = 1.0;
        public boolean depositsEcardHot;
        public boolean depositsEcardLimitUrs;
        public String depositsEcardLimitReason;
        public double depositsEcardDiscount;
        public boolean statsEnabled;
        public boolean statsWifiOnly;

        /**
         * Sets the fields that have no initializer. These match the defaults fromBytes uses for
         * missing keys, except depositsEcardHot, which is true here but false when its key is
         * absent.
         */
        public GameConfig() {
            depositsEcardSupported = true;
            depositsEcardHot = true;
            depositsEcardLimitUrs = true;
            depositsEcardLimitReason = null;
            depositsEcardDiscount = 1.0;
            statsEnabled = false;
            statsWifiOnly = true;
        }

        /**
         * Returns null when the bytes are not a String map. For missing keys, supported flags
         * default to true, while hot and enabled flags and remindIfPay default to false. Discounts
         * default to 1.0, limits to 0, and URLs and reasons to null, so a decoded config can
         * differ from a new one.
         */
        public static GameConfig fromBytes(byte[] bytes) {
            GameConfig config = null;
            HashMap map;
            try {
                map = AccountStore.castMap((HashMap) AccountStore.deserializeObject(bytes), String.class, String.class);
            } catch (ClassCastException e) {
                return config;
            }
            config = new GameConfig();
            // The enabled flags are read first because the status fields below depend on them.
            String value = (String) map.remove("0");
            config.forumEnabled = value != null && value.equals("1");
            value = (String) map.remove("1");
            config.pointsEnabled = value != null && value.equals("1");
            value = (String) map.remove("2");
            config.shareEnabled = value != null && value.equals("1");
            value = (String) map.remove("21");
            config.mallEnabled = value != null && value.equals("1");
            value = (String) map.remove("31");
            config.taskEnabled = value != null && value.equals("1");
            value = (String) map.remove("33");
            config.gameCenterEnabled = value != null && value.equals("1");
            value = (String) map.remove("support_deposits");
            config.depositsSupported = value != null && value.equals("1");
            config.mobileRegisterUrl = (String) map.remove("3");
            config.registerUrl = (String) map.remove("4");
            config.pointsRuleUrl = (String) map.remove("5");
            config.pointsGuestRuleUrl = (String) map.remove("6");
            value = (String) map.remove("7");
            config.guestLoginEnabled = value != null && value.equals("1");
            value = (String) map.remove("remind_from");
            // A missing reminder value falls back to 604800, the same number the field
            // initializers use.
            config.remindFrom = value != null ? Integer.valueOf(value).intValue() : 604800;
            value = (String) map.remove("remind_interval");
            config.remindInterval = value != null ? Integer.valueOf(value).intValue() : 604800;
            value = (String) map.remove("remind_if_pay");
            config.remindIfPay = value != null && value.equals("1");
            value = (String) map.remove("8");
            config.weiboLoginEnabled = value != null && value.equals("1");
            value = (String) map.remove("36");
            config.exitPopupEnabled = value != null && value.equals("1");
            // A supported flag forces the matching status to 1.
            value = (String) map.remove("41");
            // Example: key 1 set to 1 with key 41 set to 3 gives pointsStatus 1; key 1 set to 0
            // with key 41 set to 3 gives 3; with neither key present it is 2.
            config.pointsStatus = config.pointsEnabled ? 1 : value != null ? Integer.valueOf(value).intValue() : 2;
            value = (String) map.remove("42");
            config.shareStatus = config.shareEnabled ? 1 : value != null ? Integer.valueOf(value).intValue() : 2;
            value = (String) map.remove("43");
            config.mallStatus = config.mallEnabled ? 1 : value != null ? Integer.valueOf(value).intValue() : 2;
            value = (String) map.remove("44");
            config.taskStatus = config.taskEnabled ? 1 : value != null ? Integer.valueOf(value).intValue() : 2;
            value = (String) map.remove("45");
            config.gameCenterStatus = config.gameCenterEnabled ? 1 : value != null ? Integer.valueOf(value).intValue() : 2;
            value = (String) map.remove("46");
            config.forumStatus = config.forumEnabled ? 1 : value != null ? Integer.valueOf(value).intValue() : 2;
            value = (String) map.remove("deposits_status");
            // Deposits follow the same rule with named keys: supported forces 1, otherwise the
            // stored value is used, otherwise 2.
            int depositsStatus = 2;
            if (config.depositsSupported) {
                depositsStatus = 1;
            } else if (value != null) {
                depositsStatus = Integer.valueOf(value);
            }
            config.depositsStatus = depositsStatus;
            config.pointsReason = (String) map.remove("9");
            config.shareReason = (String) map.remove("10");
            config.mallReason = (String) map.remove("22");
            config.taskReason = (String) map.remove("32");
            config.gameCenterReason = (String) map.remove("34");
            config.depositsDisabledReason = (String) map.remove("deposits_disabled_reason");
            config.forumReason = (String) map.remove("11");
            config.forumTitle = (String) map.remove("12");
            config.forumUrl = (String) map.remove("13");
            value = (String) map.remove("14");
            // Supported flags test value == null || 1, so an absent key means supported, while hot
            // flags need an explicit 1.
            config.epaySupported = value == null || value.equals("1");
            value = (String) map.remove("23");
            config.epayHot = value != null && value.equals("1");
            value = (String) map.remove("epay_discount");
            config.epayDiscount = value != null ? Double.valueOf(value).doubleValue() : 1.0;
            value = (String) map.remove("15");
            config.mcardSupported = value == null || value.equals("1");
            value = (String) map.remove("24");
            config.mcardHot = value != null && value.equals("1");
            value = (String) map.remove("mcard_discount");
            config.mcardDiscount = value != null ? Double.valueOf(value).doubleValue() : 1.0;
            value = (String) map.remove("16");
            config.uppaySupported = value == null || value.equals("1");
            value = (String) map.remove("25");
            config.uppayHot = value != null && value.equals("1");
            value = (String) map.remove("uppay_discount");
            config.uppayDiscount = value != null ? Double.valueOf(value).doubleValue() : 1.0;
            value = (String) map.remove("17");
            config.alipaySupported = value == null || value.equals("1");
            value = (String) map.remove("26");
            config.alipayHot = value != null && value.equals("1");
            // URL fields take the stored value even when it is absent, which replaces the
            // initializer's URL with null.
            config.alipayVerifyUrl = (String) map.remove("28");
            value = (String) map.remove("29");
            // A missing limit reads as 0, not the initializer's 3 or 300.
            config.alipayLimitTimes = Integer.valueOf(value == null ? "0" : value);
            value = (String) map.remove("30");
            config.alipayLimitAmount = Integer.valueOf(value == null ? "0" : value);
            value = (String) map.remove("alipay_discount");
            config.alipayDiscount = value != null ? Double.valueOf(value).doubleValue() : 1.0;
            value = (String) map.remove("18");
            config.ecardSupported = value == null || value.equals("1");
            value = (String) map.remove("27");
            config.ecardHot = value != null && value.equals("1");
            value = (String) map.remove("19");
            config.ecardLimitUrs = value == null || value.equals("1");
            config.ecardLimitReason = (String) map.remove("20");
            value = (String) map.remove("ecard_discount");
            config.ecardDiscount = value != null ? Double.valueOf(value).doubleValue() : 1.0;
            value = (String) map.remove("support_deposits_epay");
            config.depositsEpaySupported = value == null || value.equals("1");
            value = (String) map.remove("hot_deposits_epay");
            config.depositsEpayHot = value != null && value.equals("1");
            value = (String) map.remove("deposits_epay_discount");
            config.depositsEpayDiscount = value != null ? Double.valueOf(value).doubleValue() : 1.0;
            value = (String) map.remove("support_deposits_mcard");
            config.depositsMcardSupported = value == null || value.equals("1");
            value = (String) map.remove("hot_deposits_mcard");
            config.depositsMcardHot = value != null && value.equals("1");
            value = (String) map.remove("deposit_balance");
            config.depositBalance = value != null && value.equals("1");
            value = (String) map.remove("deposits_mcard_discount");
            config.depositsMcardDiscount = value != null ? Double.valueOf(value).doubleValue() : 1.0;
            value = (String) map.remove("support_deposits_uppay");
            config.depositsUppaySupported = value == null || value.equals("1");
            value = (String) map.remove("hot_deposits_uppay");
            config.depositsUppayHot = value != null && value.equals("1");
            value = (String) map.remove("deposits_uppay_discount");
            config.depositsUppayDiscount = value != null ? Double.valueOf(value).doubleValue() : 1.0;
            value = (String) map.remove("support_deposits_alipay");
            config.depositsAlipaySupported = value == null || value.equals("1");
            value = (String) map.remove("hot_deposits_alipay");
            config.depositsAlipayHot = value != null && value.equals("1");
            config.depositsAlipayVerifyUrl = (String) map.remove("deposits_alipay_verify_url");
            value = (String) map.remove("deposits_alipay_limit_times");
            config.depositsAlipayLimitTimes = Integer.valueOf(value == null ? "0" : value);
            value = (String) map.remove("deposits_alipay_limit_amount");
            config.depositsAlipayLimitAmount = Integer.valueOf(value == null ? "0" : value);
            value = (String) map.remove("deposits_alipay_discount");
            config.depositsAlipayDiscount = value != null ? Double.valueOf(value).doubleValue() : 1.0;
            value = (String) map.remove("support_deposits_ecard");
            config.depositsEcardSupported = value == null || value.equals("1");
            value = (String) map.remove("hot_deposits_ecard");
            config.depositsEcardHot = value != null && value.equals("1");
            value = (String) map.remove("support_deposits_ecard_limit_urs");
            config.depositsEcardLimitUrs = value == null || value.equals("1");
            config.depositsEcardLimitReason = (String) map.remove("support_deposits_ecard_limit_reason");
            value = (String) map.remove("deposits_ecard_discount");
            config.depositsEcardDiscount = value != null ? Double.valueOf(value).doubleValue() : 1.0;
            value = (String) map.remove("et");
            // et is parsed as a long and defaults to 0 when missing.
            config.expireTime = Long.valueOf(value == null ? "0" : value);
            value = (String) map.remove("37");
            // statsEnabled is true for any stored value except 0, unlike the other flags, which
            // need exactly 1.
            config.statsEnabled = value != null && !value.equals("0");
            value = (String) map.remove("38");
            config.statsWifiOnly = value == null || value.equals("1");
            config.gameAlias = (String) map.remove("39");
            value = (String) map.remove("40");
            // isDefault is false unless it is stored as 1, so a config decoded without key 40 is
            // not marked default, while a new GameConfig is.
            config.isDefault = value != null && value.equals("1");
            return config;
        }

        /**
         * Writes every field, so a saved config read back by fromBytes gets its values again.
         * Booleans become 1 or 0, numbers their decimal text, and null strings null map values.
         */
        public byte[] toBytes() {
            HashMap map = new HashMap();
            map.put("0", this.forumEnabled ? "1" : "0");
            map.put("1", this.pointsEnabled ? "1" : "0");
            map.put("2", this.shareEnabled ? "1" : "0");
            map.put("21", this.mallEnabled ? "1" : "0");
            map.put("31", this.taskEnabled ? "1" : "0");
            map.put("33", this.gameCenterEnabled ? "1" : "0");
            map.put("support_deposits", this.depositsSupported ? "1" : "0");
            map.put("3", this.mobileRegisterUrl);
            map.put("4", this.registerUrl);
            map.put("5", this.pointsRuleUrl);
            map.put("6", this.pointsGuestRuleUrl);
            map.put("7", this.guestLoginEnabled ? "1" : "0");
            map.put("remind_from", String.valueOf(this.remindFrom));
            map.put("remind_interval", String.valueOf(this.remindInterval));
            map.put("remind_if_pay", this.remindIfPay ? "1" : "0");
            map.put("8", this.weiboLoginEnabled ? "1" : "0");
            map.put("36", this.exitPopupEnabled ? "1" : "0");
            map.put("41", String.valueOf(this.pointsStatus));
            map.put("42", String.valueOf(this.shareStatus));
            map.put("43", String.valueOf(this.mallStatus));
            map.put("44", String.valueOf(this.taskStatus));
            map.put("45", String.valueOf(this.gameCenterStatus));
            map.put("46", String.valueOf(this.forumStatus));
            map.put("deposits_status", String.valueOf(this.depositsStatus));
            map.put("9", this.pointsReason);
            map.put("10", this.shareReason);
            map.put("22", this.mallReason);
            map.put("32", this.taskReason);
            map.put("34", this.gameCenterReason);
            map.put("11", this.forumReason);
            map.put("deposits_disabled_reason", this.depositsDisabledReason);
            map.put("12", this.forumTitle);
            map.put("13", this.forumUrl);
            map.put("14", this.epaySupported ? "1" : "0");
            map.put("23", this.epayHot ? "1" : "0");
            map.put("epay_discount", String.valueOf(this.epayDiscount));
            map.put("15", this.mcardSupported ? "1" : "0");
            map.put("24", this.mcardHot ? "1" : "0");
            map.put("mcard_discount", String.valueOf(this.mcardDiscount));
            map.put("16", this.uppaySupported ? "1" : "0");
            map.put("25", this.uppayHot ? "1" : "0");
            map.put("uppay_discount", String.valueOf(this.uppayDiscount));
            map.put("17", this.alipaySupported ? "1" : "0");
            map.put("26", this.alipayHot ? "1" : "0");
            map.put("28", this.alipayVerifyUrl);
            map.put("29", String.valueOf(this.alipayLimitTimes));
            map.put("30", String.valueOf(this.alipayLimitAmount));
            map.put("alipay_discount", String.valueOf(this.alipayDiscount));
            map.put("18", this.ecardSupported ? "1" : "0");
            map.put("27", this.ecardHot ? "1" : "0");
            map.put("19", this.ecardLimitUrs ? "1" : "0");
            map.put("20", this.ecardLimitReason);
            map.put("ecard_discount", String.valueOf(this.ecardDiscount));
            map.put("support_deposits_epay", this.depositsEpaySupported ? "1" : "0");
            map.put("hot_deposits_epay", this.depositsEpayHot ? "1" : "0");
            map.put("deposits_epay_discount", String.valueOf(this.depositsEpayDiscount));
            map.put("support_deposits_mcard", this.depositsMcardSupported ? "1" : "0");
            map.put("hot_deposits_mcard", this.depositsMcardHot ? "1" : "0");
            map.put("deposit_balance", this.depositBalance ? "1" : "0");
            map.put("deposits_mcard_discount", String.valueOf(this.depositsMcardDiscount));
            map.put("support_deposits_uppay", this.depositsUppaySupported ? "1" : "0");
            map.put("hot_deposits_uppay", this.depositsUppayHot ? "1" : "0");
            map.put("deposits_uppay_discount", String.valueOf(this.depositsUppayDiscount));
            map.put("support_deposits_alipay", this.depositsAlipaySupported ? "1" : "0");
            map.put("hot_deposits_alipay", this.depositsAlipayHot ? "1" : "0");
            map.put("deposits_alipay_verify_url", this.depositsAlipayVerifyUrl);
            map.put("deposits_alipay_limit_times", String.valueOf(this.depositsAlipayLimitTimes));
            map.put("deposits_alipay_limit_amount", String.valueOf(this.depositsAlipayLimitAmount));
            map.put("deposits_alipay_discount", String.valueOf(this.depositsAlipayDiscount));
            map.put("support_deposits_ecard", this.depositsEcardSupported ? "1" : "0");
            map.put("hot_deposits_ecard", this.depositsEcardHot ? "1" : "0");
            map.put("support_deposits_ecard_limit_urs", this.depositsEcardLimitUrs ? "1" : "0");
            map.put("support_deposits_ecard_limit_reason", this.depositsEcardLimitReason);
            map.put("deposits_ecard_discount", String.valueOf(this.depositsEcardDiscount));
            map.put("et", String.valueOf(this.expireTime));
            map.put("37", this.statsEnabled ? "1" : "0");
            map.put("38", this.statsWifiOnly ? "1" : "0");
            map.put("39", this.gameAlias);
            map.put("40", this.isDefault ? "1" : "0");
            return AccountStore.serializeObject(map);
        }
    }

    public static final class DepositTypes {
        /**
         * True only for 3.
         */
        public static boolean isTypeThree(int type) {
            return type == 3;
        }
    }

    /**
     * Reminder flags and times under keys 0 to 14, where keys 3 to 14 alternate a flag and its
     * time. Missing times read as -1, except remindLastShown, which reads as 0, matching the
     * initializers.
     */
    public static class ReminderState {
        public boolean remindEnabled = false;
        public long remindStart = -1L;
        public long remindLastShown = 0L;
        public boolean payReminded = false;
        public long payRemindTime = -1L;
        public boolean orderReminded = false;
        public long orderRemindTime = -1L;
        public boolean exitReminded = false;
        public long exitRemindTime = -1L;
        public boolean loginReminded = false;
        public long loginRemindTime = -1L;
        public boolean autoReminded = false;
        public long autoRemindTime = -1L;
        public boolean dailyReminded = false;
        public long dailyRemindTime = -1L;

        /**
         * Returns null when the bytes are not a String map; flags are true only for the value 1.
         */
        public static ReminderState fromBytes(byte[] bytes) {
            ReminderState state = null;
            HashMap map;
            try {
                map = AccountStore.castMap((HashMap) AccountStore.deserializeObject(bytes), String.class, String.class);
            } catch (ClassCastException e) {
                return state;
            }
            state = new ReminderState();
            String value = (String) map.remove("0");
            state.remindEnabled = value != null && value.equals("1");
            value = (String) map.remove("1");
            state.remindStart = Long.valueOf(value == null ? "-1" : value);
            value = (String) map.remove("2");
            state.remindLastShown = Long.valueOf(value == null ? "0" : value);
            value = (String) map.remove("3");
            state.payReminded = value != null && value.equals("1");
            value = (String) map.remove("4");
            state.payRemindTime = Long.valueOf(value == null ? "-1" : value);
            value = (String) map.remove("5");
            state.orderReminded = value != null && value.equals("1");
            value = (String) map.remove("6");
            state.orderRemindTime = Long.valueOf(value == null ? "-1" : value);
            value = (String) map.remove("7");
            state.exitReminded = value != null && value.equals("1");
            value = (String) map.remove("8");
            state.exitRemindTime = Long.valueOf(value == null ? "-1" : value);
            value = (String) map.remove("9");
            state.loginReminded = value != null && value.equals("1");
            value = (String) map.remove("10");
            state.loginRemindTime = Long.valueOf(value == null ? "-1" : value);
            value = (String) map.remove("11");
            state.autoReminded = value != null && value.equals("1");
            value = (String) map.remove("12");
            state.autoRemindTime = Long.valueOf(value == null ? "-1" : value);
            value = (String) map.remove("13");
            state.dailyReminded = value != null && value.equals("1");
            value = (String) map.remove("14");
            state.dailyRemindTime = Long.valueOf(value == null ? "-1" : value);
            return state;
        }

        /**
         * Writes all fifteen fields, so data saved here never needs the defaults in fromBytes.
         */
        public byte[] toBytes() {
            HashMap map = new HashMap();
            map.put("0", this.remindEnabled ? "1" : "0");
            map.put("1", String.valueOf(this.remindStart));
            map.put("2", String.valueOf(this.remindLastShown));
            map.put("3", this.payReminded ? "1" : "0");
            map.put("4", String.valueOf(this.payRemindTime));
            map.put("5", this.orderReminded ? "1" : "0");
            map.put("6", String.valueOf(this.orderRemindTime));
            map.put("7", this.exitReminded ? "1" : "0");
            map.put("8", String.valueOf(this.exitRemindTime));
            map.put("9", this.loginReminded ? "1" : "0");
            map.put("10", String.valueOf(this.loginRemindTime));
            map.put("11", this.autoReminded ? "1" : "0");
            map.put("12", String.valueOf(this.autoRemindTime));
            map.put("13", this.dailyReminded ? "1" : "0");
            map.put("14", String.valueOf(this.dailyRemindTime));
            return AccountStore.serializeObject(map);
        }
    }

    /**
     * One id under key 0. fromBytes returns null for bytes that are not a String map, and an appId
     * of null when key 0 is missing.
     */
    public static class AppInfo {
        public String appId;

        public static AppInfo fromBytes(byte[] bytes) {
            AppInfo appInfo = null;
            HashMap map;
            try {
                map = AccountStore.castMap((HashMap) AccountStore.deserializeObject(bytes), String.class, String.class);
            } catch (ClassCastException e) {
                return appInfo;
            }
            appInfo = new AppInfo();
            appInfo.appId = (String) map.remove("0");
            return appInfo;
        }

        public byte[] toBytes() {
            HashMap map = new HashMap();
            map.put("0", this.appId);
            return AccountStore.serializeObject(map);
        }
    }

    /**
     * Two numbers under keys 0 and 1; missing values are parsed from the text 0, giving 0 and 0.0.
     */
    public static class AlipayInfo {
        public int userLevel;
        public double amountRatio;

        public static AlipayInfo fromBytes(byte[] bytes) {
            AlipayInfo alipayInfo = null;
            HashMap map;
            try {
                map = AccountStore.castMap((HashMap) AccountStore.deserializeObject(bytes), String.class, String.class);
            } catch (ClassCastException e) {
                return alipayInfo;
            }
            alipayInfo = new AlipayInfo();
            String value = (String) map.remove("0");
            alipayInfo.userLevel = Integer.valueOf(value == null ? "0" : value);
            value = (String) map.remove("1");
            alipayInfo.amountRatio = Double.valueOf(value == null ? "0" : value);
            return alipayInfo;
        }

        public byte[] toBytes() {
            HashMap map = new HashMap();
            map.put("0", String.valueOf(this.userLevel));
            map.put("1", String.valueOf(this.amountRatio));
            return AccountStore.serializeObject(map);
        }
    }

    /**
     * One saved card as four strings under keys 0 to 3. McardList keeps each card's serialized map
     * as a separate byte array.
     */
    public static class McardRecord {
        public String cardNo;
        public String cardPwd;
        public String cardName;
        public String cardUid;

        /**
         * Returns null when the bytes are not a String map, and McardList.fromBytes skips such
         * records.
         */
        public static McardRecord fromBytes(byte[] bytes) {
            McardRecord mcardRecord = null;
            HashMap map;
            try {
                map = AccountStore.castMap((HashMap) AccountStore.deserializeObject(bytes), String.class, String.class);
            } catch (ClassCastException e) {
                return mcardRecord;
            }
            mcardRecord = new McardRecord();
            mcardRecord.cardNo = (String) map.remove("0");
            mcardRecord.cardPwd = (String) map.remove("1");
            mcardRecord.cardName = (String) map.remove("2");
            mcardRecord.cardUid = (String) map.remove("3");
            return mcardRecord;
        }

        public byte[] toBytes() {
            HashMap map = new HashMap();
            map.put("0", this.cardNo);
            map.put("1", this.cardPwd);
            map.put("2", this.cardName);
            map.put("3", this.cardUid);
            return AccountStore.serializeObject(map);
        }
    }

    /**
     * Nests the cards in an outer map. The serialized bytes of each card go into a list, and that
     * list is serialized and encoded into one string under key 0. The other outer keys are kept in
     * extraData, so they survive a load and save.
     */
    public static class McardList {
        public ArrayList mcards = new ArrayList();
        public HashMap extraData = new HashMap();

        public static McardList fromBytes(byte[] bytes) {
            McardList mcardList = null;
            HashMap map;
            try {
                map = AccountStore.castMap((HashMap) AccountStore.deserializeObject(bytes), String.class, String.class);
                // A null map means the bytes did not deserialize; returning null lets decodeMcards
                // substitute an empty list.
                if (map == null) {
                    return null;
                }
            } catch (ClassCastException e) {
                return mcardList;
            }
            mcardList = new McardList();
            ArrayList encodedRecords = new ArrayList();
            try {
                // A ClassCastException here leaves the empty list in place, so the cards come out
                // empty while extraData is still kept.
                encodedRecords = AccountStore.castList((ArrayList) AccountStore.deserializeObject(CodecUtil.decode((String) map.remove("0"))), byte[].class);
            } catch (ClassCastException e) {
            }
            mcardList.mcards = new ArrayList();
            // A record that fails to decode is skipped instead of failing the whole list.
            for (byte[] recordBytes : (ArrayList<byte[]>) encodedRecords) {
                McardRecord mcardRecord = McardRecord.fromBytes(recordBytes);
                if (mcardRecord != null) {
                    mcardList.mcards.add(mcardRecord);
                }
            }
            // Key 0 has already been removed, so only the extra entries remain in the map.
            mcardList.extraData = map;
            return mcardList;
        }

        /**
         * extraData is copied first and key 0 is written last, so a key 0 in extraData never hides
         * the card list.
         */
        public byte[] toBytes() {
            ArrayList encodedRecords = new ArrayList();
            for (McardRecord mcardRecord : (ArrayList<McardRecord>) this.mcards) {
                encodedRecords.add(mcardRecord.toBytes());
            }
            HashMap map = new HashMap();
            map.putAll(this.extraData);
            map.put("0", CodecUtil.encode(AccountStore.serializeObject(encodedRecords)));
            return AccountStore.serializeObject(map);
        }
    }

    /**
     * Device credentials under keys 0 to 3, with the key bytes encoded to text so they fit the
     * String map.
     */
    public static class DevInfo {
        public byte[] devKeyBytes = null;
        public String devId = null;
        public String devToken = null;
        public String devSecret = null;
        public HashMap devExtras = new HashMap();

        /**
         * Leftover keys are not copied into devExtras, so extras do not survive a read followed by
         * a save.
         */
        public static DevInfo fromBytes(byte[] bytes) {
            DevInfo devInfo = null;
            HashMap map;
            try {
                map = AccountStore.castMap((HashMap) AccountStore.deserializeObject(bytes), String.class, String.class);
                if (map == null) {
                    return null;
                }
            } catch (ClassCastException e) {
                return devInfo;
            }
            devInfo = new DevInfo();
            devInfo.devSecret = (String) map.remove("3");
            devInfo.devToken = (String) map.remove("2");
            devInfo.devId = (String) map.remove("1");
            devInfo.devKeyBytes = CodecUtil.decode((String) map.remove("0"));
            return devInfo;
        }

        /**
         * Extras are written first and the fixed keys after, so the fixed keys win any clash.
         */
        public byte[] toBytes() {
            HashMap map = new HashMap();
            if (this.devExtras != null) {
                map.putAll(this.devExtras);
            }
            map.put("0", CodecUtil.encode(this.devKeyBytes));
            map.put("1", this.devId);
            map.put("2", this.devToken);
            map.put("3", this.devSecret);
            return AccountStore.serializeObject(map);
        }
    }

    /**
     * The whole account list plus the default id and type. initialized is true for objects made
     * with new and set to false by fromBytes, so it shows whether the data came from storage.
     */
    public static class AccountData {
        public ArrayList<AccountRecord> accounts = new ArrayList<AccountRecord>();
        public String defaultName = null;
        public boolean initialized = true;
        public int defaultType = 1;
        public HashMap extraData = new HashMap();

        /**
         * Same nesting as McardList. Key 0 holds the encoded, serialized list of per-account byte
         * arrays, keys 1 and 2 hold the default id and type, and the rest is kept in extraData.
         */
        public static AccountData fromBytes(byte[] bytes) {
            AccountData accountData = null;
            HashMap map;
            try {
                map = AccountStore.castMap((HashMap) AccountStore.deserializeObject(bytes), String.class, String.class);
                if (map == null) {
                    return accountData;
                }
            } catch (ClassCastException e) {
                return accountData;
            }
            accountData = new AccountData();
            accountData.initialized = false;
            accountData.defaultName = (String) map.remove("1");
            String value = (String) map.remove("2");
            // A missing default type reads as 1, the field's initial value.
            accountData.defaultType = value == null ? 1 : Integer.valueOf(value).intValue();
            ArrayList encodedRecords = null;
            try {
                // When the list does not cast, encodedRecords stays null and the account list
                // comes out empty.
                encodedRecords = AccountStore.castList((ArrayList) AccountStore.deserializeObject(CodecUtil.decode((String) map.remove("0"))), byte[].class);
            } catch (ClassCastException e) {
            }
            accountData.accounts = new ArrayList();
            // Unreadable records are dropped one at a time while the rest still load.
            if (encodedRecords != null) {
                for (byte[] recordBytes : (ArrayList<byte[]>) encodedRecords) {
                    AccountRecord accountRecord = AccountRecord.fromBytes(recordBytes);
                    if (accountRecord != null) {
                        accountData.accounts.add(accountRecord);
                    }
                }
            }
            accountData.extraData = map;
            return accountData;
        }

        /**
         * A null accounts list is saved as empty. extraData goes in first, so the three fixed keys
         * overwrite any clash.
         */
        public byte[] toBytes() {
            ArrayList encodedRecords = new ArrayList();
            if (this.accounts != null) {
                for (AccountRecord accountRecord : this.accounts) {
                    encodedRecords.add(accountRecord.toBytes());
                }
            }
            HashMap map = new HashMap();
            map.putAll(this.extraData);
            map.put("0", CodecUtil.encode(AccountStore.serializeObject(encodedRecords)));
            map.put("1", this.defaultName);
            map.put("2", String.valueOf(this.defaultType));
            return AccountStore.serializeObject(map);
        }
    }

    /**
     * An AccountRecord whose external uid, platform id and display name live in extraParams. The
     * base toBytes therefore stores them, and AccountRecord.fromBytes restores them into
     * extraParams without extra code.
     */
    public static class ExternalAccount extends AccountRecord {
        /**
         * Copies the fields by assignment, so the new record shares the same extraParams map.
         * needBind is not copied and stays -1, and loginType is copied as it is, not set to 6.
         */
        public static ExternalAccount fromAccount(AccountRecord accountRecord) {
            ExternalAccount externalAccount;
            if (accountRecord == null) {
                externalAccount = null;
            } else {
                externalAccount = new ExternalAccount();
                externalAccount.accountId = accountRecord.accountId;
                externalAccount.channel = accountRecord.channel;
                externalAccount.token = accountRecord.token;
                externalAccount.extra = accountRecord.extra;
                externalAccount.loginType = accountRecord.loginType;
                externalAccount.autoLogin = accountRecord.autoLogin;
                externalAccount.verified = accountRecord.verified;
                externalAccount.extraParams = accountRecord.extraParams;
            }
            return externalAccount;
        }

        public String getExternalUid() {
            // This getter and the two below return null when extraParams is null or lacks the key.
            return this.extraParams == null ? null : (String) this.extraParams.get("external_uid");
        }

        /**
         * Creates extraParams when it is missing, then overwrites the three keys, whose values may
         * be null.
         */
        public void setExternalInfo(String externalUid, String platformId, String displayName) {
            if (this.extraParams == null) {
                this.extraParams = new HashMap();
            }
            this.extraParams.put("external_uid", externalUid);
            this.extraParams.put("platform_id", platformId);
            this.extraParams.put("display_name", displayName);
        }

        public String getPlatformId() {
            return this.extraParams == null ? null : (String) this.extraParams.get("platform_id");
        }

        public String getDisplayName() {
            return this.extraParams == null ? null : (String) this.extraParams.get("display_name");
        }
    }

    /**
     * One stored login. The fixed fields use keys 0 to 6 and need_bind, and every other key in the
     * stored map becomes extraParams.
     */
    public static class AccountRecord {
        public String accountId;
        public String channel;
        public String token;
        public String extra;
        public int loginType;
        public boolean autoLogin;
        public boolean verified;
        public HashMap extraParams;
        public int needBind = -1;

        /**
         * Returns null when the bytes are not a String map. needBind reads as 0 when missing,
         * although a new record starts at -1, and a missing loginType reads as 1.
         */
        public static AccountRecord fromBytes(byte[] bytes) {
            AccountRecord accountRecord = null;
            HashMap map;
            try {
                map = AccountStore.castMap((HashMap) AccountStore.deserializeObject(bytes), String.class, String.class);
            } catch (ClassCastException e) {
                return accountRecord;
            }
            accountRecord = new AccountRecord();
            accountRecord.accountId = (String) map.remove("0");
            accountRecord.channel = (String) map.remove("1");
            accountRecord.token = (String) map.remove("2");
            String value = (String) map.remove("need_bind");
            accountRecord.needBind = value == null ? 0 : Integer.valueOf(value).intValue();
            // Keys 3 and 4 are dereferenced directly, so they must be present; toBytes always
            // writes them.
            accountRecord.autoLogin = ((String) map.remove("3")).equals("1");
            accountRecord.verified = ((String) map.remove("4")).equals("1");
            value = (String) map.remove("5");
            accountRecord.loginType = value != null ? Integer.valueOf(value).intValue() : 1;
            accountRecord.extra = (String) map.remove("6");
            // What remains after the fixed keys are removed, such as the external account entries,
            // becomes extraParams.
            accountRecord.extraParams = map;
            return accountRecord;
        }

        /**
         * extraParams goes in first and the fixed keys after, so the fixed keys win any clash. Key
         * 6 is left out when extra is null, and fromBytes reads that back as null.
         */
        public byte[] toBytes() {
            HashMap map = new HashMap();
            if (this.extraParams != null) {
                map.putAll(this.extraParams);
            }
            map.put("0", this.accountId);
            map.put("1", this.channel);
            map.put("2", this.token);
            map.put("need_bind", String.valueOf(this.needBind));
            map.put("3", this.autoLogin ? "1" : "0");
            map.put("4", this.verified ? "1" : "0");
            map.put("5", String.valueOf(this.loginType));
            if (this.extra != null) {
                map.put("6", this.extra);
            }
            return AccountStore.serializeObject(map);
        }
    }

    public static final class AccountTypes {
        /**
         * True only for 6, the loginType that addExternalAccount assigns.
         */
        public static boolean isTypeSix(int type) {
            return type == 6;
        }
    }
}
