/*
 * Loads a game's configuration off the UI thread and stores it. startLoad starts a thread that
 * runs ConfigLoadTask, which calls the server and passes the result back to saveConfig. saveConfig
 * copies each server field into an AccountStore.GameConfig with an absolute expiry time. It then
 * merges the per-feature update flags and versions into the stored ReminderState. The task checks
 * whether the activity is gone before the request, and saveConfig checks again after it, because
 * the activity can finish while the request is running.
 */
package com.netease.mpay;

import android.app.Activity;

import java.util.Date;

/**
 * 加载游戏参数，使用方法：
 * 构造ConfigLoader实例，调用startLoad()
 */
public class ConfigLoader {
    /**
     * This is also the Context for the API client and the AccountStore. If it is null,
     * isActivityGone reports true, so no request is made and nothing is written.
     */
    Activity activity;
    String productId;

    public ConfigLoader(Activity activity, String gameId) {
        this.activity = activity;
        this.productId = gameId;
    }

    /**
     * ConfigLoadTask calls this before the request and saveConfig calls it after, so the second
     * check catches an activity that finished during the network call.
     */
    final boolean isActivityGone() {
        return activity == null || activity.isFinishing();
    }

    /**
     * This runs on the loader thread, not the UI thread. A result without data (the API error
     * case) writes nothing, so whatever config was stored before stays in place. The config and
     * the reminder state go through the same AccountStore instance.
     */
    final void saveConfig(ResultHolder.Result<NeteaseApiClient.GameConfig> result) {
        // The activity may have finished while the request was running. In that case the method
        // returns before opening a store on a finishing Context.
        if (isActivityGone()) {
            return;
        }

        if (result.hasData) {
            AccountStore store = new AccountStore(activity);

            AccountStore.GameConfig gameConfig = new AccountStore.GameConfig();
            // The server gives a lifetime in seconds, and this turns it into an absolute deadline
            // in epoch milliseconds. Example: expireTime 86400 read when the clock is at 1,000,000
            // ms gives 1,000,000 + 86,400,000 = 87,400,000.
            gameConfig.expireTime = new Date().getTime() + result.data.expireTime * 1000L;
            gameConfig.isDefault = false;
            gameConfig.gameAlias = result.data.gameAlias;
            gameConfig.forumEnabled = result.data.forumEnabled;
            gameConfig.pointsEnabled = result.data.pointsEnabled;
            gameConfig.shareEnabled = result.data.shareEnabled;
            gameConfig.mallEnabled = result.data.mallEnabled;
            gameConfig.taskEnabled = result.data.taskEnabled;
            gameConfig.gameCenterEnabled = result.data.gameCenterEnabled;
            // Several fields are renamed between the server and the store: depositEnabled becomes
            // depositsSupported, ursRegisterUrl becomes registerUrl, guestRemind* becomes remind*,
            // alipayLimitTime becomes alipayLimitTimes and ecardOnlyUrs becomes ecardLimitUrs.
            // Keep these pairs matched when adding or renaming fields.
            gameConfig.depositsSupported = result.data.depositEnabled;
            gameConfig.mobileRegisterUrl = result.data.mobileRegisterUrl;
            gameConfig.registerUrl = result.data.ursRegisterUrl;
            gameConfig.pointsRuleUrl = result.data.pointsRuleUrl;
            gameConfig.pointsGuestRuleUrl = result.data.pointsGuestRuleUrl;
            gameConfig.guestLoginEnabled = result.data.guestLoginEnabled;
            gameConfig.remindFrom = result.data.guestRemindFrom;
            gameConfig.remindInterval = result.data.guestRemindInterval;
            gameConfig.remindIfPay = result.data.guestRemindIfPay;
            gameConfig.weiboLoginEnabled = result.data.weiboLoginEnabled;
            gameConfig.exitPopupEnabled = result.data.exitPopupEnabled;
            gameConfig.pointsStatus = result.data.pointsStatus;
            gameConfig.shareStatus = result.data.shareStatus;
            gameConfig.mallStatus = result.data.mallStatus;
            gameConfig.taskStatus = result.data.taskStatus;
            gameConfig.gameCenterStatus = result.data.gameCenterStatus;
            gameConfig.forumStatus = result.data.forumStatus;
            gameConfig.depositsStatus = result.data.depositStatus;
            gameConfig.pointsReason = result.data.pointsReason;
            gameConfig.shareReason = result.data.shareReason;
            gameConfig.mallReason = result.data.mallReason;
            gameConfig.taskReason = result.data.taskReason;
            gameConfig.gameCenterReason = result.data.gameCenterReason;
            gameConfig.depositsDisabledReason = result.data.depositReason;
            gameConfig.forumReason = result.data.forumReason;
            gameConfig.forumTitle = result.data.forumTitle;
            gameConfig.forumUrl = result.data.forumUrl;
            gameConfig.epaySupported = result.data.epayEnabled;
            gameConfig.epayHot = result.data.epayHot;
            gameConfig.epayDiscount = result.data.epayDiscount;
            gameConfig.mcardSupported = result.data.mobileCardEnabled;
            gameConfig.mcardHot = result.data.mobileCardHot;
            gameConfig.mcardDiscount = result.data.mobileCardDiscount;
            gameConfig.uppaySupported = result.data.unionPayEnabled;
            gameConfig.uppayHot = result.data.unionPayHot;
            gameConfig.uppayDiscount = result.data.unionPayDiscount;
            gameConfig.alipaySupported = result.data.alipayEnabled;
            gameConfig.alipayHot = result.data.alipayHot;
            gameConfig.alipayLimitTimes = result.data.alipayLimitTime;
            gameConfig.alipayLimitAmount = result.data.alipayLimitAmount;
            gameConfig.alipayVerifyUrl = result.data.alipayVerifyUrl;
            gameConfig.alipayDiscount = result.data.alipayDiscount;
            gameConfig.ecardSupported = result.data.ecardEnabled;
            gameConfig.ecardHot = result.data.ecardHot;
            gameConfig.ecardLimitUrs = result.data.ecardOnlyUrs;
            gameConfig.ecardLimitReason = result.data.ecardReason;
            gameConfig.ecardDiscount = result.data.ecardDiscount;

            // The stats flags are copied directly. Unlike the feature flags above, they have no
            // status or reason fields.
            gameConfig.statsEnabled = result.data.statsEnabled;
            gameConfig.statsWifiOnly = result.data.statsWifiOnly;

            gameConfig.depositsEpaySupported = result.data.depositEpayEnabled;
            gameConfig.depositsEpayHot = result.data.depositEpayHot;
            gameConfig.depositsEpayDiscount = result.data.depositEpayDiscount;

            gameConfig.depositsMcardSupported = result.data.depositMobileCardEnabled;
            gameConfig.depositsMcardHot = result.data.depositMobileCardHot;
            // The mobile-card balance goes into depositBalance, not into a depositsMcard* field
            // like its neighbours.
            gameConfig.depositBalance = result.data.depositMobileCardBalance;
            gameConfig.depositsMcardDiscount = result.data.depositMobileCardDiscount;

            gameConfig.depositsUppaySupported = result.data.depositUnionPayEnabled;
            gameConfig.depositsUppayHot = result.data.depositUnionPayHot;
            gameConfig.depositsUppayDiscount = result.data.depositUnionPayDiscount;

            gameConfig.depositsAlipaySupported = result.data.depositAlipayEnabled;
            gameConfig.depositsAlipayHot = result.data.depositAlipayHot;
            gameConfig.depositsAlipayLimitTimes = result.data.depositAlipayLimitTime;
            gameConfig.depositsAlipayLimitAmount = result.data.depositAlipayLimitAmount;
            gameConfig.depositsAlipayVerifyUrl = result.data.depositAlipayVerifyUrl;
            gameConfig.depositsAlipayDiscount = result.data.depositAlipayDiscount;

            gameConfig.depositsEcardSupported = result.data.depositEcardEnabled;
            gameConfig.depositsEcardHot = result.data.depositEcardHot;
            gameConfig.depositsEcardLimitUrs = result.data.depositEcardOnlyUrs;
            gameConfig.depositsEcardLimitReason = result.data.depositEcardReason;
            gameConfig.depositsEcardDiscount = result.data.depositEcardDiscount;

            // On a successful fetch the config is always written, whether or not the reminder
            // state below changes.
            store.saveGameConfig(gameConfig);

            // This reads, modifies and then writes back the stored reminder state. Each block
            // below pairs one server update flag and version with one enabled flag and version
            // field here. For example, share maps to payReminded and payRemindTime, and forum maps
            // to autoReminded and autoRemindTime.
            AccountStore.ReminderState state = store.getDarenInfo();
            // Records whether any block changed the state, so the store is written at most once
            // per load.
            boolean dirty = false;
            // The stored values are replaced when the server disables the feature or sends a
            // higher version. Example: with a stored remindStart of 3, an enabled version 4
            // replaces it; an enabled version 3 keeps the old values, including remindLastShown; a
            // disabled flag replaces them on every load and sets dirty each time.
            if (!result.data.darenUpdateEnabled || result.data.darenUpdateVersion > state.remindStart) {
                state.remindEnabled = result.data.darenUpdateEnabled;
                state.remindStart = result.data.darenUpdateVersion;
                // Zero or negative means no expiry and is stored as 0; the 1000L keeps the product in
                // long arithmetic, as in the expireTime line above.
                state.remindLastShown = result.data.darenUpdateExpireTime > 0? new Date().getTime() + result.data.darenUpdateExpireTime * 1000L : 0;
                dirty = true;
            }
            // Same rule as above for the share update, stored in payReminded and payRemindTime.
            if (!result.data.shareUpdateEnabled || result.data.shareUpdateVersion > state.payRemindTime) {
                state.payReminded = result.data.shareUpdateEnabled;
                state.payRemindTime = result.data.shareUpdateVersion;
                dirty = true;
            }
            // Same rule for the mall update, stored in orderReminded and orderRemindTime.
            if (!result.data.mallUpdateEnabled || result.data.mallUpdateVersion > state.orderRemindTime) {
                state.orderReminded = result.data.mallUpdateEnabled;
                state.orderRemindTime = result.data.mallUpdateVersion;
                dirty = true;
            }
            // Same rule for the task update, stored in exitReminded and exitRemindTime.
            if (!result.data.taskUpdateEnabled || result.data.taskUpdateVersion > state.exitRemindTime) {
                state.exitReminded = result.data.taskUpdateEnabled;
                state.exitRemindTime = result.data.taskUpdateVersion;
                dirty = true;
            }
            // Same rule for the game-center update, stored in loginReminded and loginRemindTime.
            if (!result.data.gameCenterUpdateEnabled || result.data.gameCenterUpdateVersion > state.loginRemindTime) {
                state.loginReminded = result.data.gameCenterUpdateEnabled;
                state.loginRemindTime = result.data.gameCenterUpdateVersion;
                dirty = true;
            }
            // Same rule for the forum update, stored in autoReminded and autoRemindTime.
            if (!result.data.forumUpdateEnabled || result.data.forumUpdateVersion > state.autoRemindTime) {
                state.autoReminded = result.data.forumUpdateEnabled;
                state.autoRemindTime = result.data.forumUpdateVersion;
                dirty = true;
            }
            // Same rule for the deposit update, stored in dailyReminded and dailyRemindTime.
            if (!result.data.depositUpdateEnabled || result.data.depositUpdateVersion > state.dailyRemindTime) {
                state.dailyReminded = result.data.depositUpdateEnabled;
                state.dailyRemindTime = result.data.depositUpdateVersion;
                dirty = true;
            }
            // The write is skipped only when every update is enabled and no server version is
            // higher than the stored one.
            if (dirty) {
                store.saveDarenInfo(state);
            }
        }
    }

    /**
     * Returns at once and gives no callback. Callers see the result only through what the
     * AccountStore holds afterwards. Each call starts its own thread and its own request, and each
     * of them writes.
     */
    public void startLoad() {
        new Thread(new ConfigLoadTask(this)).start();
    }
}
