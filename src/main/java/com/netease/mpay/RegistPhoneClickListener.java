/*
 * Opens the game's mobile registration URL when its entry is tapped, after recording a click event
 * if statistics are enabled.
 */
package com.netease.mpay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.netease.mpay.widget.ApiConfig;
import com.netease.mpay.widget.DeviceUtil;
import com.netease.mpay.widget.PayTracker;
import com.netease.mpay.widget.R;

class RegistPhoneClickListener extends ApiConfig.ActionButtonListener {
	final UrsLoginPage owner;

	RegistPhoneClickListener(UrsLoginPage page) {
		owner = page;
	}

	@Override
	public void onClick(View v) {
		if (owner.accountInfo.statsEnabled) {
			PayTracker.getInstance(owner.activity, AppConfig.appSecret).trackEvent(owner.activity, owner.accountInfo.gameAlias,
					DeviceUtil.getAndroidId(owner.activity), "mobile", "click", "");
		}
		String url = owner.accountInfo.mobileRegisterUrl;
		try {
			// A URL on the same host as the service base URL goes through launchLoginPage with
			// request code 1, and any other host opens a titled page for request code 2. A null
			// URL, or one without a host, throws NullPointerException, which is logged and the
			// click does nothing.
			if (Uri.parse(url).getHost().equals(owner.urlHost)){
				owner.launchLoginPage(url);
			}else {
				Intent intent = MpayLoginActionBarActivity.getLaunchIntent(owner.activity, "0", null);
				Bundle bundle = new Bundle();
				bundle.putString("0", "0");
				bundle.putString("1", owner.resources.getString(R.string.netease_mpay__login_phone_registration_title));
				bundle.putString("2", url);
				bundle.putSerializable("3", owner.config);
				intent.putExtras(bundle);
				owner.activity.startActivityForResult(intent, 2);
			}
		} catch (NullPointerException e) {
			ErrorLogger.logException(e);
		}
	}

}
