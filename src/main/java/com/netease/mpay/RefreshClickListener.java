/*
 * Dialog button handler that deletes the page's default account from the store by its account id,
 * login type and token, then finishes the host activity with result code 3.
 */
package com.netease.mpay;

import android.content.DialogInterface;

class RefreshClickListener implements DialogInterface.OnClickListener {
    final WebLoginPage.UrlWebViewClient client;

    RefreshClickListener(WebLoginPage.UrlWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // delete invalid token
        client.page.loginManager.removeAccount(client.page.bindInfo.accountId, client.page.bindInfo.loginType,
                client.page.bindInfo.token);

        client.page.activity.setResult(3);
        client.page.activity.finish();
    }
}
