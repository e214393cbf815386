package com.netease.mpay;

import android.support.v4.app.FragmentActivity;

import com.netease.mpay.widget.DeviceUtil;
import com.netease.mpay.widget.PayTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

public class JsCommandHandler {
    private FragmentActivity activity;
    private ResultReturner resultReturner;
    /**
     * Starts false and, within this class, changes only through setNavEnabled, which handleNav
     * calls for nav/go_back commands.
     */
    private boolean navEnabled;
    /**
     * Starts true; handleSilentPay clears it for any silentpay command that has an action and sets
     * it again when the action is missing.
     */
    private boolean backEnabled = true;
    private boolean epayEnabled;
    /**
     * Last silent-pay outcome. handleSilentPay writes it, handlePayState reads it to choose how to
     * finish, and payStateName turns it into a tracking label.
     */
    private PayState payState = PayState.uninitialized;
    /**
     * Per-handler flag so the ecard_recharge_input event is reported at most once for the life of
     * this object.
     */
    private ReportState ecardReportState;
    private AccountStore.GameConfig config;
    /**
     * May be null; every tracking path that reads account checks it for null first.
     */
    private AccountStore.AccountRecord account;

    public enum PayState {uninitialized, success, failure, unknown}

    /**
     * Reads the game config and the default account from AccountStore once, at construction.
     */
    public JsCommandHandler(FragmentActivity activity) {
        this.activity = activity;
        resultReturner = new ResultReturner(activity);
        navEnabled = false;
        epayEnabled = false;
        ecardReportState = new ReportState();
        AccountStore store = new AccountStore(activity);
        config = store.getGameConfig();
        account = store.getDefaultAccount();
    }

    /**
     * valid tells which constructor built it: true carries the login fields, false carries only
     * code.
     */
    public class LoginResult {
        public boolean valid;
        public String id;
        public String token;
        public String displayUsername;
        public int loginType;
        public String bindUserId;

        public int code;

        public LoginResult(String id, String token, String displayUsername, int loginType,
                           String bindUserId) {
            this.valid = true;
            this.id = id;
            this.token = token;
            this.displayUsername = displayUsername;
            this.loginType = loginType;
            this.bindUserId = bindUserId;
        }

        public LoginResult(int code) {
            this.valid = false;
            this.code = code;
        }
    }

    /**
     * Filled by parseCommand. subAction is null for two-segment paths, and params is null when
     * there is no query or the query fails to parse.
     */
    public class JsCommand {
        public String module;
        public String action;
        public String subAction;
        public HashMap params;
    }

    public static boolean isMpayUrl(String url) {
        return url != null && url.startsWith("mpay://");
    }

    public static boolean isMpayJsUrl(String url) {
        if (url == null) {
            return false;
        }

        return url.startsWith("mpayjs://");
    }

    /**
     * The handlers compare name with "prepay_result", "urs_register" or "pay_ecard" before
     * tracking, so the default "no_stats" suppresses every tracking call.
     */
    public static class StatsInfo {
        public String name;
        public String extra;

        public StatsInfo() {
            this("no_stats", null);
        }

        public StatsInfo(String name) {
            this(name, null);
        }

        public StatsInfo(String name, String extra) {
            this.name = name;
            this.extra = extra;
        }
    }

    private class ReportState {
        public boolean reported = false;
    }

    public boolean hasPrefix(String prefix, String uri) {
        return uri != null && prefix != null && uri.startsWith(prefix);
    }

    // Parses "<prefix>module/action[?query]" or "<prefix>module/action/subAction[?query]"
    public JsCommand parseCommand(String prefix, String uri) {
        JsCommand command = null;

        if (hasPrefix(prefix, uri)) {
            String command_string = uri.substring(prefix.length());
            String[] path = command_string.split("/");

            command = new JsCommand();
            String query_string = null;
            // The '?' is searched only in the last segment, so the query is split off whichever
            // shape the path has.
            if (path.length == 2) {
                String[] module = path[1].split("\\?");
                command.action = module[0];
                command.subAction = null;
                if (module.length > 1) {
                    query_string = module[1];
                }
            } else if (path.length == 3) {
                command.action = path[1];

                String[] module = path[2].split("\\?");
                command.subAction = module[0];
                if (module.length > 1) {
                    query_string = module[1];
                }
            } else {
                command = null;
                return command;
            }

            // Both path shapes share the module in path[0], so it is set after the branches.
            command.module = path[0];
            command.params = parseQuery(query_string);
        }

        return command;
    }

    /**
     * Needs id, token, display_username and login_type; bind_user_id may be absent. login_type "2"
     * becomes 2, while "x" makes Integer.valueOf throw and the result becomes null.
     */
    private LoginResult parseLoginSuccess(HashMap params) {
        LoginResult result = null;
        if (params == null) {
            return result;
        }

        String uid = (String) params.get("id");
        String token = (String) params.get("token");
        String display_username = (String) params.get("display_username");
        String login_type = (String) params.get("login_type");
        String bind_user_id = (String) params.get("bind_user_id");
        if (uid != null && token != null && display_username != null && login_type != null) {
            try {
                result = new LoginResult(uid, token, display_username,
                        Integer.valueOf(login_type), bind_user_id);
            } catch (NumberFormatException e) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Returns an invalid LoginResult only when code is present and numeric (code=5 gives code 5);
     * otherwise it returns null.
     */
    private LoginResult parseLoginFailure(HashMap params) {
        LoginResult result = null;
        if (params == null) {
            return result;
        }

        String code = (String) params.get("code");
        if (code == null) {
            return result;
        }

        try {
            result = new LoginResult(Integer.valueOf(code));
        } catch (NumberFormatException e) {
            result = null;
        }
        return result;
    }

    /**
     * These four methods map outcomes onto ResultReturner: success calls finishWithRetry, failure
     * calls finishWithState, unknown calls finishWithResultState and a token error calls
     * finishWithLogout.
     */
    public void onPaySuccess() {
        resultReturner.finishWithRetry();
    }

    public void redirectAfterFailure(int redirect) {
        resultReturner.finishWithState(redirect);
    }

    public void redirectAfterUnknown(int redirect) {
        resultReturner.finishWithResultState(redirect);
    }

    public void onTokenError() {
        resultReturner.finishWithLogout();
    }

    public void setBackEnabled(boolean enabled) {
        if (enabled) {
            backEnabled = true;
        } else {
            backEnabled = false;
        }
    }

    public void setNavEnabled(boolean enabled) {
        if (enabled) {
            navEnabled = true;
        } else {
            navEnabled = false;
        }
    }

    /**
     * Splits on '&' and cuts each pair at its first '=', then URL-decodes both halves as UTF-8.
     * For example, "a=b%3D&c=1=2" gives {a="b=", c="1=2"}. One pair without '=' discards the whole
     * map and returns null. A repeated key keeps its last value.
     */
    private HashMap parseQuery(String query) {
        if (query == null) {
            return null;
        }

        HashMap result = new HashMap();
        String[] params = query.split("&");
        for (String param : params) {
            int equalsIndex = param.indexOf("=");
            if (equalsIndex < 0) {
                result = null;
                break;
            }
            String key, value;
            try {
                key = URLDecoder.decode(param.substring(0, equalsIndex), "UTF-8");
                value = URLDecoder.decode(param.substring(equalsIndex + 1), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                ErrorLogger.logMessage("parse query string for url-js-command failed.");
                result = null;
                break;
            }
            result.put(key, value);
        }
        return result;
    }

    public LoginResult parseOAuthResult(String url) {
        LoginResult result = null;

        JsCommand command = parseJsCommand(url);
        if (command == null || command.module == null || command.action == null) {
            return result;
        }

        if (!command.module.equals("oauth")) {
            return result;
        }

        if (command.action.equals("failure")) {
            result = parseLoginFailure(command.params);
        } else if ((command.action.equals("weibo") || command.action.equals("urs")) && command.subAction != null) {
            if (command.subAction.equals("failure")) {
                result = parseLoginFailure(command.params);
            } else if (command.subAction.equals("success")) {
                result = parseLoginSuccess(command.params);
            }
        }

        return result;
    }

    public boolean isNavEnabled() {
        return navEnabled;
    }

    public boolean isBackEnabled() {
        return backEnabled;
    }

    /**
     * True only for pay/verify whose success value is exactly "true"; "TRUE" or a missing value
     * gives false.
     */
    public boolean isPayVerifySuccess(String url) {
        JsCommand command = parseJsCommand(url);
        if (command == null || command.module == null || command.action == null
                || command.params == null) {
            return false;
        }
        if (command.module.equals("pay") && command.action.equals("verify")) {
            String success = (String) command.params.get("success");
            if (success == null) {
                return false;
            }
            if (success.equals("true")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tracking runs before the action is examined, so a prepay_result stats name reports the
     * current payState label even when the action is then rejected.
     */
    private boolean handlePayCommand(JsCommand command, String name, String extra) {
        boolean result = true;

        if (command.action == null) {
            result = false;
            return result;
        }

        if(config.statsEnabled && account!=null && name.equals("prepay_result")) {
            String result_state = payStateName(payState);
            PayTracker.getInstance(activity, AppConfig.appSecret).trackPayAction(activity,
                    config.gameAlias,
                    account.channel,
                    account.extra,
                    account.loginType,
                    result_state,
                    "cz_fhyx",
                    extra!=null? PayTracker.mergeExtra(extra, result_state) : null,
                    true);
        }

        // success must carry no query and no subAction: "pay/success" finishes, while
        // "pay/success?x=1" falls to the final else and returns false.
        if (command.subAction == null && command.params == null && command.action.equals("success")) {
            onPaySuccess();
        } else if (command.params != null && command.action.equals("failure")) {
            int redirect;
            try {
                // A missing redirect passes null to parseInt, which also throws
                // NumberFormatException, so an absent or a non-numeric value both return false
                // without finishing.
                redirect = Integer.parseInt((String) command.params.get("redirect"));
            } catch (NumberFormatException e) {
                result = false;
                return result;
            }
            redirectAfterFailure(redirect);
        } else if (command.params != null && command.action.equals("unknown")) {
            int redirect;
            try {
                redirect = Integer.parseInt((String) command.params.get("redirect"));
            } catch (NumberFormatException e) {
                result = false;
                return result;
            }
            redirectAfterUnknown(redirect);
        } else {
            result = false;
        }

        return result;
    }

    public boolean isEpayEnabled() {
        return epayEnabled;
    }

    /**
     * Matches only pay/verify with success=false and redirect=epay, compared case-sensitively.
     */
    public boolean isEpayVerify(String url) {
        JsCommand command = parseJsCommand(url);
        if (command == null || command.module == null || command.action == null
                || command.params == null) {
            return false;
        }

        if (command.module.equals("pay") && command.action.equals("verify")) {
            String success = (String) command.params.get("success");
            String redirect = (String) command.params.get("redirect");
            if (success != null && redirect != null) {
                if (success.equals("false") && redirect.equals("epay")) {
                    return true;
                }
            }
        }

        return false;
    }

    public String extractQuery(String uri) {
        String query;

        uri = uri.substring("mpay://".length());

        int queryStart = uri.indexOf("?");
        if (queryStart < 0) {
            query = null;
        } else {
            query = uri.substring(queryStart + 1);
        }

        return query;
    }

    /**
     * uninitialized, meaning no silentpay result has been recorded, takes the same path as
     * unknown.
     */
    public void handlePayState() {
        switch (payState) {
            case success:
                onPaySuccess();
                break;
            case failure:
                redirectAfterFailure(2);
                break;
            case unknown:
                redirectAfterUnknown(2);
                break;
            default:
                redirectAfterUnknown(2);
                break;
        }
    }

    public boolean isLoginFailedUrl(String url) {
        if (url == null) {
            return false;
        }

        if (!isMpayUrl(url)) {
            return false;
        }

        url = url.substring("mpay://".length());
        return url.startsWith("login-failed");
    }

    public String extractLoginFailedId(String uri) {
        String id;
        try {
            // the id follows "mpay://login-failed" and one separator character
            int queryStart = uri.indexOf("?");
            if (queryStart < 0) {
                id = uri.substring("mpay://".length() + "login-failed".length() + 1);
            } else {
                // A '?' before index 20 makes the start exceed the end; substring throws and the
                // id is null.
                id = uri.substring("mpay://".length() + "login-failed".length() + 1, queryStart);
            }
        } catch (IndexOutOfBoundsException e) {
            id = null;
        }

        return id;
    }

    /**
     * Both unknown and uninitialized fall to the default label.
     */
    private String payStateName(PayState state) {
        String result_state = "cz_weizhi";
        switch (state) {
            case success:
                result_state = "cz_success";
                break;
            case failure:
                result_state = "cz_fail";
                break;
            default:
                break;
        }

        return result_state;
    }

    /**
     * Only errors/error_id_token has an effect, which is to log out; any other action returns
     * false and does nothing.
     */
    private boolean handleErrors(JsCommand command) {
        boolean result = false;
        if(command.action!=null) {
            if(command.action.equals("error_id_token")) {
                result = true;
                onTokenError();
            }
        }
        return result;
    }

    /**
     * Handles three actions. result is true once the payload has been processed, even when
     * tracking is skipped because stats are off or the name does not match.
     */
    private boolean handleStats(JsCommand command, String name, String extra) {
        boolean result = false;

        if(command.action == null) {
            return result;
        }

        if(command.action.equals("urs_register")) {
            if(command.params != null) {
                try {
                    LoginResultParser parser = new LoginResultParser();
                    // register must hold a JSON string. A missing or malformed value throws; the
                    // exception is logged and result stays false.
                    JSONObject register = new JSONObject((String)command.params.get("register"));
                    LoginResultParser.ParsedLoginResult loginResult = parser.parseLoginResult(register);
                    if(config.statsEnabled && name.equals("urs_register")) {
                        PayTracker.getInstance(activity, AppConfig.appSecret).trackEvent(activity,
                                config.gameAlias,
                                DeviceUtil.getAndroidId(activity),
                                "email",
                                loginResult.status,
                                loginResult.uid);
                    }
                    result = true;
                } catch(Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        } else if((command.action.equals("ecard_recharge_pay") || command.action.equals("ecard_pay"))
                && command.params != null) {
            // ecard_pay and ecard_recharge_pay differ only in the two labels chosen here; the
            // success flag comes from the pay JSON via isLoginSuccess.
            String result_state = command.action.equals("ecard_pay")? "zf_wydk_cz" : "zf_wydk_bz";
            String group_type = command.action.equals("ecard_pay")? "zf_wydk_zjzf" : "zf_wydk_czzf";
            try {
                LoginResultParser parser = new LoginResultParser();
                JSONObject pay = new JSONObject((String)command.params.get("pay"));
                boolean success = parser.isLoginSuccess(pay);
                if(config.statsEnabled && account!=null && name.equals("pay_ecard")) {
                    PayTracker.getInstance(activity, AppConfig.appSecret).trackPayAction(activity,
                            config.gameAlias,
                            account.channel,
                            account.extra,
                            account.loginType,
                            result_state,
                            group_type,
                            extra!=null? PayTracker.mergeExtra(extra, result_state) : extra,
                            success);
                }
                result = true;
            } catch(Exception e) {
                ErrorLogger.logException(e);
            }
        } else if(command.action.equals("ecard_recharge_input")) {
            // This action counts only when it carries no query; with params it returns false.
            if(command.params == null) {
                result = true;
                // The do/while(false) is a block that break can leave early, so each check can
                // skip the report without nesting.
                do {
                    // report only once per handler
                    if(ecardReportState.reported) {
                        break;
                    }
                    if(!config.statsEnabled || account==null || !name.equals("pay_ecard")) {
                        break;
                    }
                    PayTracker.getInstance(activity, AppConfig.appSecret).trackPayAction(activity,
                            config.gameAlias,
                            account.channel,
                            account.extra,
                            account.loginType,
                            "zf_wydk_bz",
                            "zf_wydk_km",
                            extra!=null? PayTracker.mergeExtra(extra, "zf_wydk_bz") : "zf_wydk_bz",
                            true);
                    // Set only after a report is sent, so a call skipped because stats are off or
                    // the name differs does not use up the single report.
                    ecardReportState.reported = true;
                } while(false);
            }
        }

        return result;
    }

    /**
     * go_back with enable=true or enable=false updates navEnabled and returns true. Any other
     * enable value, a missing one or another action leaves navEnabled unchanged.
     */
    private boolean handleNav(JsCommand command) {
        boolean result = false;

        do {
            if(command.action == null) {
                break;
            }
            if(command.action.equals("go_back") && command.params != null) {
                String enable = (String)command.params.get("enable");
                if(enable == null) {
                    break;
                }
                if(enable.equals("true")) {
                    setNavEnabled(true);
                    result = true;
                } else if(enable.equals("false")) {
                    setNavEnabled(false);
                    result = true;
                }
            }
        } while(false);

        return result;
    }

    /**
     * Any command with an action turns back off, even one that matches no state. Only an exact
     * success, failure or unknown with no query and no subAction updates payState.
     */
    private boolean handleSilentPay(JsCommand command, String name, String extra) {
        boolean result = false;

        if (command.action == null) {
            setBackEnabled(true);
            return result;
        } else {
            setBackEnabled(false);
            result = true;
            // stateChanged limits tracking to transitions: two success commands in a row report
            // once, while success followed by failure reports twice.
            boolean stateChanged = false;
            if (command.subAction == null && command.params == null && command.action.equals("success")) {
                if(payState!=PayState.success) {
                    stateChanged = true;
                }
                payState = PayState.success;
            } else if (command.subAction == null && command.params == null && command.action.equals("failure")) {
                if(payState!=PayState.failure) {
                    stateChanged = true;
                }
                payState = PayState.failure;
            } else if (command.subAction == null && command.params == null && command.action.equals("unknown")) {
                if(payState!=PayState.unknown) {
                    stateChanged = true;
                }
                payState = PayState.unknown;
            }
            if(config.statsEnabled && stateChanged && account!=null && name.equals("prepay_result")) {
                String result_state = payStateName(payState);
                PayTracker.getInstance(activity, AppConfig.appSecret).trackPayResult(activity,
                        config.gameAlias,
                        account.channel,
                        account.extra,
                        account.loginType,
                        result_state,
                        extra!=null? PayTracker.mergeExtra(extra, result_state) : null);
            }
        }
        return result;
    }

    /**
     * redirect/recharge first tracks the current payState label, then finishes with
     * setResultAndFinish(100). The method returns false in every case.
     */
    private boolean handleRedirect(JsCommand command, String name, String extra) {
        if(command.action!=null) {
            if(command.action.equals("recharge")) {
                if(config.statsEnabled && account!=null && name.equals("prepay_result")) {
                    String result_state = payStateName(payState);
                    PayTracker.getInstance(activity, AppConfig.appSecret).trackPayAction(activity,
                            config.gameAlias,
                            account.channel,
                            account.extra,
                            account.loginType,
                            result_state,
                            "cz_jxcz",
                            extra!=null? PayTracker.mergeExtra(extra, result_state) : result_state,
                            true);
                }
                resultReturner.setResultAndFinish(100);
            }
        }
        return false;
    }

    /**
     * The default StatsInfo name "no_stats" matches none of the names the handlers check, so URLs
     * routed through here send no tracking events.
     */
    public boolean handleUrl(String url) {
        return dispatchCommand(url, new StatsInfo());
    }

    // Returns true when the command belongs to a known module, whatever its handler reports
    public boolean dispatchCommand(String uri, StatsInfo statsInfo) {
        boolean result = false;

        JsCommand command = parseJsCommand(uri);
        if(command != null && command.module != null) {
            if (command.module.equals("errors")) {
                handleErrors(command);
            } else if (command.module.equals("pay")) {
                handlePayCommand(command, statsInfo.name, statsInfo.extra);
            } else if (command.module.equals("nav")) {
                handleNav(command);
            } else if (command.module.equals("silentpay")) {
                handleSilentPay(command, statsInfo.name, statsInfo.extra);
            } else if (command.module.equals("stats")) {
                handleStats(command, statsInfo.name, statsInfo.extra);
            } else if(command.module.equals("redirect")) {
                handleRedirect(command, statsInfo.name, statsInfo.extra);
            } else {
                return result;
            }
            result = true;
        }

        return result;
    }

    private JsCommand parseJsCommand(String url) {
        JsCommand command = null;
        if (url == null || !isMpayJsUrl(url)) {
            return command;
        }

        command = parseCommand("mpayjs://", url);

        return command;
    }
}
