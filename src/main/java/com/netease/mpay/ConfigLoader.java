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
            // Field names on the two sides do not line up one to one, so pair each assignment by
            // its source field rather than by name when editing.
            info.depositsFlag40 = false;
            info.depositsNote39 = result.data.gameAlias;
            info.depositsEnabled = result.data.forumEnabled;
            info.epayEnabled = result.data.forumStatus;
            info.mcardEnabled = result.data.forumUrl;
            info.uppayEnabled = result.data.forumTitle;
            info.alipayEnabled = result.data.pointsEnabled;
            info.ecardEnabled = result.data.depositEnabled;
            info.supportDeposits = result.data.registerMobileUrl;
            info.depositsHelpUrl = result.data.registerUrsUrl;
            info.depositsNoticeUrl = result.data.mobilecardEnabled;
            info.depositsDetailUrl = result.data.alipayEnabled;
            info.depositsTermsUrl = result.data.forumReason;
            info.remindEnabled = result.data.guestLoginEnabled;
            info.remindFrom = result.data.guestRemindFrom;
            info.remindInterval = result.data.guestRemindInterval;
            info.remindIfPay = result.data.guestRemindIfPay;
            info.hideDeposits = result.data.weiboLoginEnabled;
            info.hotDepositsFlag = result.data.exitPopupEnabled;
            info.epayStatus = result.data.epayEnabled;
            info.mcardStatus = result.data.mcardStatus;
            info.uppayStatus = result.data.unionpayEnabled;
            info.alipayStatus = result.data.alipayStatus;
            info.ecardStatus = result.data.ecardEnabled;
            info.depositsStatusDefault = result.data.depositsStatusDefault;
            info.depositsStatus = result.data.depositReason;
            info.depositsTitle = result.data.depositsTitle;
            info.depositsSubtitle = result.data.depositsSubtitle;
            info.depositsHint = result.data.depositsHint;
            info.depositsWarning = result.data.depositsWarning;
            info.depositsTip = result.data.depositsTip;
            info.depositsDisabledReason = result.data.depositsDisabledReason;
            info.depositsLink = result.data.depositsLink;
            info.depositsMcardUrl = result.data.depositsMcardUrl;
            info.depositsUppayUrl = result.data.epayHot;
            info.epayDiscountEnabled = result.data.epayDiscountEnabled;
            info.epayHot = result.data.epayDiscountHot;
            info.epayDiscount = result.data.epayDiscount;
            info.mcardDiscountEnabled = result.data.mcardDiscountEnabled;
            info.mcardHot = result.data.mcardDiscountHot;
            info.mcardDiscount = result.data.mcardDiscount;
            info.uppayDiscountEnabled = result.data.uppayDiscountEnabled;
            info.uppayHot = result.data.uppayDiscountHot;
            info.uppayDiscount = result.data.uppayDiscount;
            info.alipayDiscountEnabled = result.data.alipayDiscountEnabled;
            info.alipayHot = result.data.alipayDiscountHot;
            info.reverifyTimes = result.data.alipayLimitTime;
            info.reverifyInterval = result.data.alipayLimitAmount;
            info.reverifyUrl = result.data.alipayVerifyUrl;
            info.alipayDiscount = result.data.alipayDiscount;
            info.ecardDiscountEnabled = result.data.ecardDiscountEnabled;
            info.ecardHot = result.data.ecardHot;
            info.ecardPaySupported = result.data.ecardOnlyUrs;
            info.ecardHelpUrl = result.data.ecardReason;
            info.ecardDiscount = result.data.ecardDiscount;

            info.forceRealName = result.data.forceRealName;
            info.noticeEnabled = result.data.noticeEnabled;

            info.supportDepositsEpay = result.data.depositEpayEnabled;
            info.hotDepositsEpay = result.data.depositEpayHot;
            info.depositsEpayDiscount = result.data.depositEpayDiscount;

            info.supportDepositsMcard = result.data.depositMobilecardEnabled;
            info.hotDepositsMcard = result.data.depositMobilecardHot;
            info.depositBalance = result.data.depositMobilecardBalance;
            info.depositsMcardDiscount = result.data.depositMobilecardDiscount;

            info.supportDepositsUppay = result.data.depositUnionpayEnabled;
            info.hotDepositsUppay = result.data.depositUnionpayHot;
            info.depositsUppayDiscount = result.data.depositUnionpayDiscount;

            info.supportDepositsAlipay = result.data.depositAlipayEnabled;
            info.hotDepositsAlipay = result.data.depositAlipayHot;
            info.depositsAlipayLimitTimes = result.data.depositAlipayLimitTime;
            info.depositsAlipayLimitAmount = result.data.depositAlipayLimitAmount;
            info.depositsAlipayVerifyUrl = result.data.depositAlipayVerifyUrl;
            info.depositsAlipayDiscount = result.data.depositAlipayDiscount;

            info.supportDepositsEcard = result.data.depositEcardEnabled;
            info.hotDepositsEcard = result.data.depositEcardHot;
            info.supportDepositsEcardLimitUrs = result.data.depositEcardOnlyUrs;
            info.supportDepositsEcardLimitReason = result.data.depositEcardReason;
            info.depositsEcardDiscount = result.data.depositEcardDiscount;

            // The config record is saved whole, even when none of the reminder states below
            // change.
            store.saveGameConfig(info);

            AccountStore.ReminderState state = store.getDarenInfo();
            boolean dirty = false;
            // A state is replaced when the server disables the feature or sends a strictly newer
            // version; an enabled response with an equal or older version keeps the stored state,
            // so a lower version never rolls it back.
            if (!result.data.darenEnabled || result.data.darenVersion > state.darenVersion) {
                state.darenEnabled = result.data.darenEnabled;
                state.darenVersion = result.data.darenVersion;
                // Zero or negative means no expiry and is stored as 0. The multiplier here is the
                // int 1000, so the seconds value is multiplied in int arithmetic before being
                // widened to long, unlike the expireTime line above.
                state.darenExpireTime = result.data.darenExpireTime > 0? new Date().getTime() + result.data.darenExpireTime * 1000 : 0;
                dirty = true;
            }
            if (!result.data.shareUpdateEnabled || result.data.shareUpdateVersion > state.shareUpdateVersion) {
                state.shareUpdateEnabled = result.data.shareUpdateEnabled;
                state.shareUpdateVersion = result.data.shareUpdateVersion;
                dirty = true;
            }
            if (!result.data.mallUpdateEnabled || result.data.mallUpdateVersion > state.mallUpdateVersion) {
                state.mallUpdateEnabled = result.data.mallUpdateEnabled;
                state.mallUpdateVersion = result.data.mallUpdateVersion;
                dirty = true;
            }
            if (!result.data.taskUpdateEnabled || result.data.taskUpdateVersion > state.taskUpdateVersion) {
                state.taskUpdateEnabled = result.data.taskUpdateEnabled;
                state.taskUpdateVersion = result.data.taskUpdateVersion;
                dirty = true;
            }
            if (!result.data.gamecenterUpdateEnabled || result.data.gamecenterUpdateVersion > state.gamecenterUpdateVersion) {
                state.gamecenterUpdateEnabled = result.data.gamecenterUpdateEnabled;
                state.gamecenterUpdateVersion = result.data.gamecenterUpdateVersion;
                dirty = true;
            }
            if (!result.data.forumUpdateEnabled || result.data.forumUpdateVersion > state.forumUpdateVersion) {
                state.forumUpdateEnabled = result.data.forumUpdateEnabled;
                state.forumUpdateVersion = result.data.forumUpdateVersion;
                dirty = true;
            }
            if (!result.data.depositUpdateEnabled || result.data.depositUpdateVersion > state.depositUpdateVersion) {
                state.depositUpdateEnabled = result.data.depositUpdateEnabled;
                state.depositUpdateVersion = result.data.depositUpdateVersion;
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
