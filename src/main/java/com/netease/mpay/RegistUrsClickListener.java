package com.netease.mpay;

import android.view.View;

import com.netease.mpay.widget.ApiConfig;
import com.netease.mpay.widget.DeviceUtil;
import com.netease.mpay.widget.PayTracker;

class RegistUrsClickListener extends ApiConfig.ActionButtonListener {
	final UrsLoginPage owner;

	RegistUrsClickListener(UrsLoginPage page) {
		owner = page;
	}

	@Override
	public void onClick(View view) {
		// The click is tracked only when statsEnabled is set. The registration page opens either
		// way.
		if (owner.accountInfo.statsEnabled) {
			PayTracker.getInstance(owner.activity,AppConfig.appSecret).trackEvent(owner.activity, owner.accountInfo.gameAlias, DeviceUtil.getAndroidId(owner.activity), "email", "click", "");
		}
		owner.launchLoginPage(owner.accountInfo.registerUrl);
	}
}
