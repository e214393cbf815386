package com.netease.mpay;

import android.app.Activity;

import java.util.Date;

/**
 * 加载游戏参数，使用方法：
 * 构造ConfigLoader实例，调用startLoad()
 */
public class ConfigLoader {
    Activity activity;
    String productId;

    public ConfigLoader(Activity activity, String productId) {
        this.activity = activity;
        this.productId = productId;
    }

    /**
     * Checked before the network call and again before saving, because the activity can finish
     * while the request is in flight.
     */
    final boolean isActivityGone() {
        return activity == null || activity.isFinishing();
    }

    /**
     * Runs on the loader's worker thread; an error result stores nothing and leaves the previous
     * cached config in place.
     */
    final void saveConfig(ResultHolder.Result<NeteaseApiClient.GameConfig> result) {
        if (isActivityGone()) {
            return;
        }

        if (result.hasData) {
            AccountStore store = new AccountStore(activity);

            AccountStore.GameConfig info = new AccountStore.GameConfig();
            // expireTime arrives in seconds and becomes an absolute epoch-millisecond deadline,
            // e.g. 3600 gives now + 3,600,000 ms; the 1000L keeps the product in long arithmetic.
            info.expireTime = new Date().getTime() + result.data.expireTime * 1000L;
            info.isDefault = false;
            info.gameAlias = result.data.gameAlias;
            info.forumEnabled = result.data.forumEnabled;
            info.pointsEnabled = result.data.pointsEnabled;
            info.shareEnabled = result.data.shareEnabled;
            info.mallEnabled = result.data.mallEnabled;
            info.taskEnabled = result.data.taskEnabled;
            info.gameCenterEnabled = result.data.gameCenterEnabled;
            info.depositsSupported = result.data.depositEnabled;
            info.mobileRegisterUrl = result.data.mobileRegisterUrl;
            info.registerUrl = result.data.ursRegisterUrl;
            info.pointsRuleUrl = result.data.pointsRuleUrl;
            info.pointsGuestRuleUrl = result.data.pointsGuestRuleUrl;
            info.guestLoginEnabled = result.data.guestLoginEnabled;
            info.remindFrom = result.data.guestRemindFrom;
            info.remindInterval = result.data.guestRemindInterval;
            info.remindIfPay = result.data.guestRemindIfPay;
            info.weiboLoginEnabled = result.data.weiboLoginEnabled;
            info.exitPopupEnabled = result.data.exitPopupEnabled;
            info.pointsStatus = result.data.pointsStatus;
            info.shareStatus = result.data.shareStatus;
            info.mallStatus = result.data.mallStatus;
            info.taskStatus = result.data.taskStatus;
            info.gameCenterStatus = result.data.gameCenterStatus;
            info.forumStatus = result.data.forumStatus;
            info.depositsStatus = result.data.depositStatus;
            info.pointsReason = result.data.pointsReason;
            info.shareReason = result.data.shareReason;
            info.mallReason = result.data.mallReason;
            info.taskReason = result.data.taskReason;
            info.gameCenterReason = result.data.gameCenterReason;
            info.depositsDisabledReason = result.data.depositReason;
            info.forumReason = result.data.forumReason;
            info.forumTitle = result.data.forumTitle;
            info.forumUrl = result.data.forumUrl;
            info.epaySupported = result.data.epayEnabled;
            info.epayHot = result.data.epayHot;
            info.epayDiscount = result.data.epayDiscount;
            info.mcardSupported = result.data.mobileCardEnabled;
            info.mcardHot = result.data.mobileCardHot;
            info.mcardDiscount = result.data.mobileCardDiscount;
            info.uppaySupported = result.data.unionPayEnabled;
            info.uppayHot = result.data.unionPayHot;
            info.uppayDiscount = result.data.unionPayDiscount;
            info.alipaySupported = result.data.alipayEnabled;
            info.alipayHot = result.data.alipayHot;
            info.alipayLimitTimes = result.data.alipayLimitTime;
            info.alipayLimitAmount = result.data.alipayLimitAmount;
            info.alipayVerifyUrl = result.data.alipayVerifyUrl;
            info.alipayDiscount = result.data.alipayDiscount;
            info.ecardSupported = result.data.ecardEnabled;
            info.ecardHot = result.data.ecardHot;
            info.ecardLimitUrs = result.data.ecardOnlyUrs;
            info.ecardLimitReason = result.data.ecardReason;
            info.ecardDiscount = result.data.ecardDiscount;

            info.statsEnabled = result.data.statsEnabled;
            info.statsWifiOnly = result.data.statsWifiOnly;

            info.depositsEpaySupported = result.data.depositEpayEnabled;
            info.depositsEpayHot = result.data.depositEpayHot;
            info.depositsEpayDiscount = result.data.depositEpayDiscount;

            info.depositsMcardSupported = result.data.depositMobileCardEnabled;
            info.depositsMcardHot = result.data.depositMobileCardHot;
            info.depositBalance = result.data.depositMobileCardBalance;
            info.depositsMcardDiscount = result.data.depositMobileCardDiscount;

            info.depositsUppaySupported = result.data.depositUnionPayEnabled;
            info.depositsUppayHot = result.data.depositUnionPayHot;
            info.depositsUppayDiscount = result.data.depositUnionPayDiscount;

            info.depositsAlipaySupported = result.data.depositAlipayEnabled;
            info.depositsAlipayHot = result.data.depositAlipayHot;
            info.depositsAlipayLimitTimes = result.data.depositAlipayLimitTime;
            info.depositsAlipayLimitAmount = result.data.depositAlipayLimitAmount;
            info.depositsAlipayVerifyUrl = result.data.depositAlipayVerifyUrl;
            info.depositsAlipayDiscount = result.data.depositAlipayDiscount;

            info.depositsEcardSupported = result.data.depositEcardEnabled;
            info.depositsEcardHot = result.data.depositEcardHot;
            info.depositsEcardLimitUrs = result.data.depositEcardOnlyUrs;
            info.depositsEcardLimitReason = result.data.depositEcardReason;
            info.depositsEcardDiscount = result.data.depositEcardDiscount;

            // The config record is saved whole, even when none of the reminder states below
            // change.
            store.saveGameConfig(info);

            AccountStore.ReminderState state = store.getDarenInfo();
            boolean dirty = false;
            // A state is replaced when the server disables the feature or sends a strictly newer
            // version; an enabled response with an equal or older version keeps the stored state,
            // so a lower version never rolls it back.
            if (!result.data.darenUpdateEnabled || result.data.darenUpdateVersion > state.remindStart) {
                state.remindEnabled = result.data.darenUpdateEnabled;
                state.remindStart = result.data.darenUpdateVersion;
                // Zero or negative means no expiry and is stored as 0; the 1000L keeps the product in
                // long arithmetic, as in the expireTime line above.
                state.remindLastShown = result.data.darenUpdateExpireTime > 0? new Date().getTime() + result.data.darenUpdateExpireTime * 1000L : 0;
                dirty = true;
            }
            if (!result.data.shareUpdateEnabled || result.data.shareUpdateVersion > state.payRemindTime) {
                state.payReminded = result.data.shareUpdateEnabled;
                state.payRemindTime = result.data.shareUpdateVersion;
                dirty = true;
            }
            if (!result.data.mallUpdateEnabled || result.data.mallUpdateVersion > state.orderRemindTime) {
                state.orderReminded = result.data.mallUpdateEnabled;
                state.orderRemindTime = result.data.mallUpdateVersion;
                dirty = true;
            }
            if (!result.data.taskUpdateEnabled || result.data.taskUpdateVersion > state.exitRemindTime) {
                state.exitReminded = result.data.taskUpdateEnabled;
                state.exitRemindTime = result.data.taskUpdateVersion;
                dirty = true;
            }
            if (!result.data.gameCenterUpdateEnabled || result.data.gameCenterUpdateVersion > state.loginRemindTime) {
                state.loginReminded = result.data.gameCenterUpdateEnabled;
                state.loginRemindTime = result.data.gameCenterUpdateVersion;
                dirty = true;
            }
            if (!result.data.forumUpdateEnabled || result.data.forumUpdateVersion > state.autoRemindTime) {
                state.autoReminded = result.data.forumUpdateEnabled;
                state.autoRemindTime = result.data.forumUpdateVersion;
                dirty = true;
            }
            if (!result.data.depositUpdateEnabled || result.data.depositUpdateVersion > state.dailyRemindTime) {
                state.dailyReminded = result.data.depositUpdateEnabled;
                state.dailyRemindTime = result.data.depositUpdateVersion;
                dirty = true;
            }
            // The reminder state is written only when at least one feature changed.
            if (dirty) {
                store.saveDarenInfo(state);
            }
        }
    }

    /**
     * Each call starts a new thread, and concurrent loads are not coalesced.
     */
    public void startLoad() {
        new Thread(new ConfigLoadTask(this)).start();
    }
}
