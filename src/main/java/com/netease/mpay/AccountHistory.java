package com.netease.mpay;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Records on external storage, shared by every game on the device and kept across reinstalls: the
 * guest udid of each game, and the index of cached image files (digest key of the URL to the file
 * tag, the file name plus its length).
 */
public class AccountHistory {
    public static class CacheEntry {
        public String urlKey;
        public String fileKey;
    }

    public static class LocalAccountRecord {
        public String udid;
        // The game id the udid belongs to.
        public String accountName;
    }

    public AccountHistory(Context context) {
    }

    /**
     * Only a read-write mount counts. A card mounted read-only also reports unavailable.
     */
    public static boolean isSdcardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getRootDir() {
        String dir = Environment.getExternalStorageDirectory().getPath() + "/netease_mpay/";
        // mkdirs runs on every call and its result is ignored. An existing directory is left as it
        // is.
        new File(dir).mkdirs();
        return dir;
    }

    /**
     * Ends with a separator, so a file name can be appended directly.
     */
    public static String getCacheDir() {
        String dir = getRootDir() + "cache/";
        new File(dir).mkdirs();
        return dir;
    }

    /**
     * Looks the key up in "cache_index". A missing key gives null, never an empty entry.
     */
    public CacheEntry findEntry(String urlKey) {
        String fileKey = load("cache_index").getProperty(urlKey);
        if (fileKey == null) {
            return null;
        }
        CacheEntry entry = new CacheEntry();
        entry.urlKey = urlKey;
        entry.fileKey = fileKey;
        return entry;
    }

    /**
     * Each change rereads and rewrites the whole index file. Two writers running at once can
     * therefore drop each other's entry.
     */
    public void saveEntry(CacheEntry entry) {
        Properties records = load("cache_index");
        records.setProperty(entry.urlKey, entry.fileKey);
        save("cache_index", records);
    }

    public void removeEntry(CacheEntry entry) {
        Properties records = load("cache_index");
        records.remove(entry.urlKey);
        save("cache_index", records);
    }

    /**
     * Reads "guests", which is keyed by game id. The returned record's accountName is set to that
     * id.
     */
    public LocalAccountRecord findAccount(String gameId) {
        String udid = load("guests").getProperty(gameId);
        if (udid == null) {
            return null;
        }
        LocalAccountRecord record = new LocalAccountRecord();
        record.udid = udid;
        record.accountName = gameId;
        return record;
    }

    public void saveAccount(LocalAccountRecord record) {
        Properties records = load("guests");
        records.setProperty(record.accountName, record.udid);
        save("guests", records);
    }

    /**
     * Removing a key that is absent still rewrites the file.
     */
    public void removeAccount(LocalAccountRecord record) {
        Properties records = load("guests");
        records.remove(record.accountName);
        save("guests", records);
    }

    // A missing or unreadable file reads as no records.
    private static Properties load(String name) {
        Properties records = new Properties();
        File file = new File(getRootDir() + name);
        // A path that exists but is a directory also reads as no records.
        if (file.isFile()) {
            try {
                FileInputStream in = new FileInputStream(file);
                try {
                    records.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                ErrorLogger.logException(e);
            }
        }
        return records;
    }

    private static void save(String name, Properties records) {
        try {
            // Opening the stream truncates the file first, so a store that fails midway leaves an
            // empty or partial file.
            FileOutputStream out = new FileOutputStream(getRootDir() + name);
            try {
                records.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            ErrorLogger.logException(e);
        }
    }
}
