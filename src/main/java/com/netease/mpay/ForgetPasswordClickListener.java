/*
 * Opens the forgot-password web page when its entry is tapped. It launches the action-bar activity
 * in mode "0" with a page title, the page URL and this page's config, and expects a result for
 * request code 3.
 */
package com.netease.mpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.netease.mpay.widget.R;

class ForgetPasswordClickListener implements View.OnClickListener {
	final UrsLoginPage owner;

	ForgetPasswordClickListener(UrsLoginPage page) {
		owner = page;
	}

	@Override
	public void onClick(View v) {
		Intent intent = MpayLoginActionBarActivity.getLaunchIntent(owner.activity, "0", null);
		Bundle bundle = new Bundle();
		bundle.putString("0", "1");
		bundle.putString("1", owner.resources.getString(R.string.netease_mpay__login_forget_password_title));
		bundle.putString("2","https://reg.163.com/reg/reg_mob2_retake_pw.jsp");
		bundle.putSerializable("3", owner.config);
		intent.putExtras(bundle);
		owner.activity.startActivityForResult(intent, 3);
	}
}
