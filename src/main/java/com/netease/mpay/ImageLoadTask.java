/*
 * Fetches the exit-popup ads for the stored default account, saves their details, and loads one
 * bitmap per ad in the background; onPostExecute then hands the list to the optional listener.
 * Images are downloaded over HTTP. When the SD card is available they are also cached as files
 * named by an encoded digest of the picture URL. Each cached file has an AccountHistory entry
 * whose fileKey, the file name plus its length, is used to validate it. Without an SD card, every
 * image is downloaded each time.
 */
package com.netease.mpay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.netease.mpay.widget.CodecUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The task takes no inputs and reports no progress. The result list follows the order of the ads
 * and can contain null entries.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, ArrayList<Bitmap>> {
    public interface ResultListener {
        public void onResult(ArrayList<Bitmap> images);
    }

    private Context context;
    private String gameId;
    /**
     * Optional. When it is null, the task only refreshes the stored ads and the image cache.
     */
    private ResultListener listener;

    public ImageLoadTask(Context context, String gameId) {
        this(context, gameId, null);
    }

    public ImageLoadTask(Context context, String gameId, ResultListener listener) {
        this.context = context;
        this.gameId = gameId;
        this.listener = listener;
    }

    /**
     * Returns null when neither the cache nor the download gives a decodable image.
     */
    private Bitmap loadBitmap(NeteaseApiClient.ExitPopupAd ad) {
        Bitmap bitmap = null;
        if (!AccountHistory.isSdcardAvailable()) {
            byte[] data = downloadBytes(ad.picUrl);
            if (data != null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } else {
            AccountHistory accountHistory = new AccountHistory(context);
            // The same key names the cache file and is used to look up its AccountHistory entry.
            String key = CodecUtil.encode(CodecUtil.digest(ad.picUrl.getBytes()));
            String path = AccountHistory.getCacheDir() + key;

            File file = new File(path);
            // This is computed before any download, from whatever file is already at the path; the
            // length is 0 when the file does not exist.
            String tag = file.getName() + String.valueOf(file.length());

            AccountHistory.CacheEntry entry = accountHistory.findEntry(key);
            // If the entry's file is missing, its tag differs, or it fails to decode, the entry is
            // removed and the image is downloaded again.
            if (entry != null) {
                if (file.exists() && file.isFile()) {
                    if (entry.fileKey.equals(tag)) {
                        // Hit
                        bitmap = BitmapFactory.decodeFile(path);
                        if (bitmap != null) {
                            return bitmap;
                        }
                    }

                    // Reached when the tag does not match or decoding fails; the old file is
                    // deleted before it is written again.
                    file.delete();
                }

                accountHistory.removeEntry(entry);
            }

            byte[] data = downloadBytes(ad.picUrl);
            if (data != null) {
                try {
                    // Overwrites any file already at the path. The finally block closes the stream
                    // even if write throws.
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(data);
                    } finally {
                        fos.close();
                    }

                    AccountHistory.CacheEntry newEntry = new AccountHistory.CacheEntry();
                    newEntry.urlKey = key;
                    // Tag must describe the file as written, not as it was before the download
                    newEntry.fileKey = file.getName() + String.valueOf(file.length());
                    accountHistory.saveEntry(newEntry);

                    // The bitmap is decoded from the bytes in memory rather than by reading the
                    // file back.
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (IOException e) {
                    ErrorLogger.logException(e);
                }
            }
        }

        return bitmap;
    }

    /**
     * Returns null on any IO failure. Connecting and each read time out after 30 seconds.
     */
    private byte[] downloadBytes(String url) {
        byte[] ret = null;

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            // For HTTP error statuses, getInputStream throws an IOException, which is caught
            // below, so the method returns null.
            InputStream is = conn.getInputStream();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];
            int count;
            // Reads the whole response body into memory in 1 KB chunks, with no limit on size.
            while ((count = is.read(buf)) != -1) {
                bos.write(buf, 0, count);
            }
            is.close();

            ret = bos.toByteArray();
        } catch (IOException e) {
            ErrorLogger.logException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }

    /**
     * Returns null when there is no default account, when the API call fails, or when no ads come
     * back. The ad list is saved before any image is loaded.
     */
    protected ArrayList<Bitmap> fetchImages(Void... params) {
        ArrayList<NeteaseApiClient.ExitPopupAd> ads = null;

        try {
            AccountStore dataStore = new AccountStore(context);

            AccountStore.AccountRecord account = dataStore.getDefaultAccount();
            if (account == null) {
                return null;
            }

            AccountStore.DevInfo devInfo = dataStore.getDevInfo();
            NeteaseApiClient client = new NeteaseApiClient(context, gameId);
            ads = client.fetchExitPopupAds(account.channel, devInfo.devId, account.token);

            AccountStore.ExitAds exitAds = new AccountStore.ExitAds();

            // Field mapping into the store: gameUrl becomes adId, picUrl becomes fileUrl and
            // product becomes signature.
            for (NeteaseApiClient.ExitPopupAd ad : ads) {
                AccountStore.ExitAds.ExitAd exitAd = new AccountStore.ExitAds.ExitAd();
                exitAd.adId = ad.gameUrl;
                exitAd.fileUrl = ad.picUrl;
                exitAd.signature = ad.product;
                exitAd.expireTime = ad.expireTime;
                exitAds.ads.add(exitAd);
            }

            dataStore.saveExitAds(exitAds);
        } catch (NeteaseApiClient.ApiException e) {
            e.printStackTrace();
        }

        if (ads == null || ads.size() <= 0) {
            return null;
        }

        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        for (NeteaseApiClient.ExitPopupAd ad : ads) {
            Bitmap bitmap = loadBitmap(ad);
            // Nulls are added too, so that each bitmap keeps the same index as its ad.
            bitmaps.add(bitmap);
        }

        return bitmaps;
    }

    protected void notifyListener(ArrayList<Bitmap> images) {
        if (listener != null) {
            listener.onResult(images);
        }
    }

    @Override
    protected ArrayList<Bitmap> doInBackground(Void... params) {
        return fetchImages(params);
    }

    @Override
    protected void onPostExecute(ArrayList<Bitmap> images) {
        notifyListener(images);
    }
}
