package com.netease.mpay;

class SessionFetchThread extends Thread {
    final LoginCenterFragment.ToolClickAction action;

    SessionFetchThread(LoginCenterFragment.ToolClickAction action) {
        this.action = action;
    }

    @Override
    public void run() {
        // sourceConsumed doubles as a cancel flag: once set, a new fetch is skipped and a fetch in
        // progress drops its result.
        if(!action.sourceConsumed) {
            NeteaseApiClient api = new NeteaseApiClient(action.fragment.activity, action.fragment.accountId);
            JsCommandHandler jsCmd = new JsCommandHandler(action.fragment.activity);

            AccountStore storage = new AccountStore(action.fragment.activity);
            AccountStore.DevInfo devInfo = storage.getDevInfo();
            AccountStore.AccountRecord record = storage.getDefaultAccount();
            // Without device info, a default account and a token there is no request to make, and
            // the action's fields are left untouched.
            if(devInfo != null && record != null && record.token != null) {
                try {
                    String id = action.getTypeName();
                    String query = null;
                    String source = api.getOutgoingUrl(record.channel, devInfo.devId, record.token, id, query);
                    // follow redirections until a final url is returned
                    while(jsCmd.isLoginFailedUrl(source)) {
                        // Another party may have consumed the source meanwhile; the result is
                        // dropped rather than overwriting it.
                        if(action.sourceConsumed) {
                            return;
                        }
                        id = jsCmd.extractLoginFailedId(source);
                        query = jsCmd.extractQuery(source);
                        source = api.getOutgoingUrl(record.channel, devInfo.devId, record.token, id, query);
                    }
                    if(action.sourceConsumed) {
                        return;
                    }
                    // pendingSource is written before sourceConsumed so a reader that sees the
                    // flag set also finds the url.
                    action.pendingSource = source;
                    action.sourceConsumed = true;
                } catch (NeteaseApiClient.ApiException e) {
                    // On failure the flag is reset so a later run can try again.
                    action.pendingSource = null;
                    action.sourceConsumed = false;
                    e.printStackTrace();
                }
            }
        }
    }
}
