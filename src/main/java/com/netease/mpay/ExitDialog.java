/*
 * Runs the exit-game dialog page. `onCreateContent` reads the game id, config and a callback id
 * from the Intent, then loads the game config and default account from `AccountStore`. When exit
 * ads are enabled and cached, it builds one image view per ad from the cache directory. Finally it
 * wires the exit, back and game-center buttons; the back key goes through `back()` as well.
 */
package com.netease.mpay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.netease.mpay.widget.CodecUtil;
import com.netease.mpay.widget.R;

import java.util.ArrayList;

/**
 * 退出游戏对话框: 显示 ImageLoadTask 缓存的退出广告, 玩家可以退出游戏、返回游戏或打开游戏中心
 *
 */
public class ExitDialog extends ActivityHandler {

    public interface ExitListener {
        void onExit();
    }

    // 由 MpayApi.showExitDialog 设置, 退出时调用一次后清空
    static ExitListener exitListener;

    MpayConfig config;
    String gameId;
    AccountStore.GameConfig settings;
    ArrayList<AccountStore.AccountRecord> accounts;
    AccountStore.AccountRecord account;
    AuthenticationCallback callback;

    public ExitDialog(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The dialog theme must be applied here, before the host builds any content.
        activity.setTheme(R.style.NeteaseMpay_AlertDialog);
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        gameId = intent.getStringExtra("0");
        config = (MpayConfig) intent.getSerializableExtra("1");
        // A missing config falls back to the defaults, so the orientation call below always has a
        // value.
        if (config == null) {
            config = new MpayConfig();
        }
        // Without extra "2" the id is -1. `MpayApi.registerCallback` starts numbering at 1, so the
        // lookup then yields null.
        callback = MpayApi.sAuthenticationCallbacks.get(intent.getLongExtra("2", -1L));
        AccountStore store = new AccountStore(activity);
        settings = store.getGameConfig();
        account = store.getDefaultAccount();
        // 统计只针对当前登录的帐号, 没有默认帐号时不统计
        accounts = account == null ? new ArrayList<AccountStore.AccountRecord>() : store.getAutoLoginAccounts().accounts;
        OrientationUtil.setOrientation(activity, config.mScreenOrientation);
        activity.setContentView(R.layout.netease_mpay__login_exit_game);

        // 服务器打开了退出广告, 并且每条广告的图片都已缓存时才显示
        if (settings.exitPopupEnabled && store.hasCachedExitAd()) {
            LinearLayout ads = (LinearLayout) activity.findViewById(R.id.netease_mpay__login_exit_ads);
            for (Object ad : store.getExitAds().ads) {
                // The cache file name is the encoded digest of the ad URL's bytes. The image must
                // have been saved under that same key by whatever filled the cache.
                String key = CodecUtil.encode(CodecUtil.digest(((AccountStore.ExitAds.ExitAd) ad).fileUrl.getBytes()));
                ImageView image = new ImageView(activity);
                image.setAdjustViewBounds(true);
                image.setImageBitmap(BitmapFactory.decodeFile(AccountHistory.getCacheDir() + key));
                ads.addView(image);
            }
            // The ad area is made visible only after every image has been added.
            ads.setVisibility(View.VISIBLE);
        }
        activity.findViewById(R.id.netease_mpay__login_exit).setOnClickListener(new CloseButtonListener(this));
        activity.findViewById(R.id.netease_mpay__login_back).setOnClickListener(new BackButtonListener(this));
        activity.findViewById(R.id.netease_mpay__login_center_game).setOnClickListener(new LoginCenterButtonListener(this));
    }

    // 返回游戏: 关闭对话框, 不调用退出回调
    void back() {
        // Reports `RESULT_CANCELED`, so the host can tell "back to game" apart from exiting.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
        // There is no callback when none was registered.
        if (callback != null) {
            callback.onDialogFinish();
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Returning true stops the host from closing a second time, since `back()` has already
        // finished the activity.
        back();
        return true;
    }
}
