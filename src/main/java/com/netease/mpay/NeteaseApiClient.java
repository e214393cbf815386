/*
 * Wraps a game service's HTTP API for device registration, login, configuration, user info, orders
 * and payments. Each public method builds a URL from AppConfig.mpayServiceBaseUrl, "/games/" and
 * gameId, plus a list of form parameters that ends with the cv tag. It sends them through
 * HttpClient2.request with headers from buildHeaders and turns a 200 or 201 JSON body into a small
 * result object. Other status codes go through parseError; a few server codes become ApiException
 * codes (1306→4, 1311→2, 1312→5, 1314→6, 1700→3), and transport failures become text from
 * getErrorMessage. The constructor must run first, because it loads the resources, the error-text
 * table and the package name and version used by the User-agent. registerDevice returns a device
 * id and key of the kind the account, guest, third-party and logout calls need: the id goes in
 * their URL and the key encrypts their JSON parameters.
 */
package com.netease.mpay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.netease.mpay.widget.CodecUtil;
import com.netease.mpay.widget.HttpClient2;
import com.netease.mpay.widget.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 通过该类完成和API server的交互
 *
 */
public class NeteaseApiClient {

    // 服务API返回的错误信息描述
    private class ErrorResult {
        /**
         * Holds the server's numeric error code, or -1 when parseError could not read the body; -1
         * matches none of the codes callers check, so those callers fall through to a plain code-0
         * ApiException.
         */
        public int code;
        public String reason;

        /**
         * Built only by parseError. Both fields are copied as given, so reason may be a server
         * string or the local data-parsing text.
         */
        public ErrorResult(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }
    }

    /**
     * 表示访问服务器时发生的异常，该对象包含异常类型代码和可显示给用户的描述
     * code为0，表示默认异常
     */
    public static final class ApiException extends Exception {
        /**
         * Stays 0 unless a caller passes a code; callers here use 2 (server 1311), 3 (server 1700
         * or a transport failure in payByMobileCard), 4 (server 1306), 5 (server 1312) and 6
         * (server 1314).
         */
        private int code;
        /**
         * Kept in its own field rather than passed to the Exception superclass, so callers must
         * read it through getErrorMessage.
         */
        private String message;

        /**
         * Used for every failure that has no special meaning to the caller, such as parse errors,
         * unknown server codes and most transport failures.
         */
        public ApiException(String message) {
            this.message = message;
            this.code = 0;
        }

        public ApiException(String message, int code) {
            this.message = message;
            this.code = code;
        }

        /**
         * Compares the stored code exactly. An exception built with the one-argument constructor
         * holds 0, so this and every other isCodeN check returns false for it.
         */
        public boolean isCode1() {

            if (this.code == 1) {
                return true;
            } else {
                return false;
            }

        }

        /**
         * True when a login call received server code 1311 (loginByAccount, loginWithBinding,
         * loginAsGuest, loginByThirdparty).
         */
        public boolean isCode2() {

            if (this.code == 2) {
                return true;
            } else {
                return false;
            }

        }

        /**
         * True when loginAsGuest or loginByThirdparty received server code 1312.
         */
        public boolean isCode5() {

            if (this.code == 5) {
                return true;
            } else {
                return false;
            }

        }

        /**
         * True when loginAsGuest or loginByThirdparty received server code 1314.
         */
        public boolean isCode6() {

            if (this.code == 6) {
                return true;
            } else {
                return false;
            }

        }

        /**
         * True only for payByMobileCard failures: server code 1700, or an HttpClient2 transport
         * error, which that method also tags with 3.
         */
        public boolean isCode3() {

            if (this.code == 3) {
                return true;
            } else {
                return false;
            }

        }

        /**
         * True when the server answered with code 1306 in depositEcard, the payment and order
         * calls, getOutgoingUrl, the info calls or loginWithBinding; checkUserBinding instead
         * turns 1306 into a BindStatus result.
         */
        public boolean isCode4() {

            if (this.code == 4) {
                return true;
            } else {
                return false;
            }

        }

        public String getErrorMessage() {
            return this.message;
        }
    }

    /**
     * 在游戏内注册的设备信息
     *
     */
    public static final class DeviceInfo {
        /**
         * Fields are package-private and filled by registerDevice from the "device" node: id,
         * urs_device_id and the CodecUtil-decoded key.
         */
        String id;
        String ursDeviceId;
        /**
         * Raw bytes from CodecUtil.decode of the server's "key" string; this is the form the login
         * and logout methods take as ursDeviceKey.
         */
        byte[] key;
    }

    /**
     * 账号登录成功后的用户信息
     *
     */
    public static final class LoginUser {
        /**
         * Filled by loginByAccount and loginWithBinding from the response "user" node. bindUserId
         * is optional in loginByAccount, which leaves it null when absent, but required in
         * loginWithBinding.
         */
        public String id;
        public String token;
        public int loginType;
        // 服务端返回的bind_user_id，未返回时为null
        public String bindUserId = null;
    }

    /**
     * 三方账号登录成功后的用户信息
     *
     */
    public static final class ThirdPartyUser {
        /**
         * Filled by loginByThirdparty. All four fields are required in the response, so a missing
         * one fails the whole call rather than leaving a field empty.
         */
        public String id;
        public String token;
        public int loginType;
        public String displayName;
    }

    /**
     * 游客登录成功后的用户信息
     *
     */
    public static final class GuestUser {
        /**
         * Filled by loginAsGuest. The server's udid is read back even if none was sent, and
         * needBind falls back to -1 through optInt.
         */
        public String id;
        public String token;
        public String udid;
        public int loginType;
        public String displayName;
        // 服务端未返回need_bind时为-1
        public int needBind;
    }

    /**
     * 用户绑定状态
     */
    public static final class BindStatus {
        /**
         * alreadyBound is set only when checkUserBinding gets server code 1306; needBind then
         * stays -1. On success needBind comes from user.need_bind, again -1 when absent.
         */
        public boolean alreadyBound = false;
        public int needBind = -1;
    }

    /**
     * 游戏配置信息
     * 
     * 
     */
    public class GameConfig {
        /**
         * Inner (non-static) class, so it can only be created from a client instance;
         * fetchGameConfig is the only place that fills it.
         */
        public long expireTime;
        public String gameAlias;
        public boolean forumEnabled;
        /**
         * Each module status is forced to 1 when its enabled flag is true; only disabled modules
         * read "status" from the server, and that key is then required.
         */
        public int forumStatus;
        public String forumReason;
        public String forumUrl;
        public String forumTitle;

        public boolean pointsEnabled;
        public int pointsStatus;
        public String pointsReason;
        public String pointsRuleUrl;
        public String pointsGuestRuleUrl;
        public boolean shareEnabled;
        public int shareStatus;
        public String shareReason;
        public boolean mallEnabled;
        public int mallStatus;
        public String mallReason;
        public boolean taskEnabled;
        public int taskStatus;
        public String taskReason;
        public boolean gameCenterEnabled;
        public int gameCenterStatus;
        public String gameCenterReason;
        public boolean depositEnabled;
        public int depositStatus;
        public String depositReason;
        public boolean guestLoginEnabled;
        /**
         * The guest remind fields come from the "login.guest" module and are all required, so a
         * config without them fails to load.
         */
        public int guestRemindFrom;
        public int guestRemindInterval;
        public boolean guestRemindIfPay;
        public boolean weiboLoginEnabled;
        public boolean exitPopupEnabled;
        public String mobileRegisterUrl;
        public String ursRegisterUrl;
        
        public boolean epayEnabled;
        public boolean epayHot;
        /**
         * Every discount field is a multiplier/divisor ratio from computeDiscount: between 0.001
         * and 1.0, and 1.0 when either part is missing or not positive.
         */
        public double epayDiscount;
        public boolean mobileCardEnabled;
        public boolean mobileCardHot;
        public double mobileCardDiscount;
        public boolean unionPayEnabled;
        public boolean unionPayHot;
        public double unionPayDiscount;
        // 支付宝
        public boolean alipayEnabled;
        public boolean alipayHot;
        public String alipayVerifyUrl;
        public int alipayLimitTime;
        public int alipayLimitAmount;
        public double alipayDiscount;
        // 游戏点卡
        public boolean ecardEnabled;
        public boolean ecardHot;
        public boolean ecardOnlyUrs;
        public String ecardReason;
        public double ecardDiscount;
        
        /**
         * The deposit flags mirror the payment flags above but are read from the separate
         * "deposits" node.
         */
        public boolean depositEpayEnabled;
        public boolean depositEpayHot;
        public double depositEpayDiscount;
        public boolean depositMobileCardEnabled;
        public boolean depositMobileCardHot;
        public boolean depositMobileCardBalance;
        public double depositMobileCardDiscount;
        public boolean depositUnionPayEnabled;
        public boolean depositUnionPayHot;
        public double depositUnionPayDiscount;
        public boolean depositAlipayEnabled;
        public boolean depositAlipayHot;
        public String depositAlipayVerifyUrl;
        public int depositAlipayLimitTime;
        public int depositAlipayLimitAmount;
        public double depositAlipayDiscount;
        public boolean depositEcardEnabled;
        public boolean depositEcardHot;
        public boolean depositEcardOnlyUrs;
        public String depositEcardReason;
        public double depositEcardDiscount;

        /**
         * Update flags and versions use optBoolean, optLong and optInt, so a module node without
         * them yields false and 0; the module nodes themselves are still required.
         */
        public boolean darenUpdateEnabled;
        public long darenUpdateVersion;
        public int darenUpdateExpireTime;
        public boolean shareUpdateEnabled;
        public long shareUpdateVersion;
        public boolean mallUpdateEnabled;
        public long mallUpdateVersion;
        public boolean taskUpdateEnabled;
        public long taskUpdateVersion;
        public boolean gameCenterUpdateEnabled;
        public long gameCenterUpdateVersion;
        public boolean forumUpdateEnabled;
        public long forumUpdateVersion;
        public boolean depositUpdateEnabled;
        public long depositUpdateVersion;
        /**
         * Read with defaults: statsEnabled falls back to false and statsWifiOnly to true when the
         * keys are absent.
         */
        public boolean statsEnabled;
        public boolean statsWifiOnly;
    }

    /**
     * 卡类型充值结果记录信息
     * 
     * 
     */
    public class CardDepositResult {
        /**
         * Filled by depositEcard: success is true only for an info.status of exactly "OK", and
         * remain, pts and pts_type are required in the response.
         */
        boolean success = false;
        int remain;
        int pts;
        String ptsType;
    }

    /**
     * 无法获取Locale时使用的默认语言标识
     */
    private final static String defaultLocaleTag = "zh-cn";

    /**
     * 应用上下文
     */
    private Context context;

    /**
     * 游戏id
     */
    private String gameId;

    /**
     * 仅在getErrorMessage()中使用，用于API请求异常描述信息对象
     */
    private HashMap errorMessages;

    /**
     * 错误代码没有对应描述时使用的默认错误信息
     */
    private String defaultErrorMessage;

    /**
     * 安卓SDK的应用资源，在初始化过程中会被设置值，用于访问当前应用中的资源
     */
    private Resources resources;

    /**
     * 当前应用包名的最后一段
     */
    private String appName;

    /**
     * 当前应用的版本号
     */
    private String appVersion;

    /**
     * Turns the server's discount pair into a ratio used as a price factor. Example: 85 and 100
     * give 0.85; 150 and 100 are clamped to 1.0; 1 and 10000 give 0.0001, raised to 0.001. A zero
     * or negative part, which includes keys optInt reported missing as 0, yields 1.0, meaning no
     * discount.
     */
    private double computeDiscount(double multiplier, double divisor) {
        if (multiplier <= 0.0 || divisor <= 0.0) {
            return 1.0;
        }

        return Math.max(0.001, Math.min(1.0, multiplier / divisor));
    }

    /**
     * 从服务端返回的错误JSON字符串中解析出错误对象
     * 
     * @return 错误对象，指出错误的代码与描述
     */
    private ErrorResult parseError(String json) {
        // Fetched first so every failure branch below can return the same user-facing text with
        // code -1.
        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);

        try {
            // A body that is not a JSON object, such as an array or a bare string, fails the cast
            // with ClassCastException; an empty or malformed body makes nextValue throw
            // JSONException. Both are caught below.
            JSONObject obj = (JSONObject) new JSONTokener(new String(json))
                    .nextValue();

            try {
                // Reading the code with getString then Integer.valueOf accepts both {"code":1306}
                // and {"code":"1306"}. A fractional value such as 1306.5 becomes "1306.5", fails
                // with NumberFormatException and yields -1.
                Integer code = Integer.valueOf(obj.getString("code"));
                String reason = obj.getString("reason");

                return new ErrorResult(code, reason);
            } catch (JSONException ex1) {
                return new ErrorResult(-1, dataErrorText);
            } catch (NumberFormatException ex2) {
                return new ErrorResult(-1, dataErrorText);
            }
        } catch (ClassCastException ex1) {
            return new ErrorResult(-1, dataErrorText);
        } catch (JSONException ex2) {
            return new ErrorResult(-1, dataErrorText);
        }
    }

    /**
     * 根据导致异常的错误代码返回显示给用户的错误描述
     * 
     * @return 错误描述字符串
     */
    private String getErrorMessage(int earlierCode) {
        // Looks up the HttpClient2 error code in the table built by initErrorMessages; the int is
        // boxed to Integer, matching the boxed keys stored there. Unmapped codes get
        // defaultErrorMessage.
        String ret = (String) errorMessages.get(earlierCode);
        if (ret == null) {
            ret = defaultErrorMessage;
        }
        else if (earlierCode == 4 || earlierCode == 3) {
            // For codes 3 and 4 only, the mapped text is replaced by a dedicated message while the
            // device is on the cmwap mobile access point.
            if (isCmwapNetwork()) {
                // 提示特殊
                ret = resources
                        .getString(R.string.netease_mpay__login_network_err_cmwap_bad_network);
            }
        }

        return ret;
    }

    /**
     * 初始化错误代码与显示给用户的错误信息字符串的映射表
     */
    @SuppressLint("UseSparseArrays")
    private void initErrorMessages(Context ctx) {
        // Reads from the resources field, so the constructor must assign resources before calling
        // this. Codes 1 to 8 each map to their own string; anything else falls to the default
        // below.
        errorMessages = new HashMap();
        errorMessages
                .put(4,
                        resources
                                .getString(R.string.netease_mpay__login_network_err_client_protocol));
        errorMessages
                .put(5,
                        resources
                                .getString(R.string.netease_mpay__login_network_err_request_method));
        errorMessages
                .put(2,
                        resources
                                .getString(R.string.netease_mpay__login_network_err_server_status));
        errorMessages
                .put(3,
                        resources
                                .getString(R.string.netease_mpay__login_network_err_server_read));
        errorMessages
                .put(1,
                        resources
                                .getString(R.string.netease_mpay__login_network_err_param_encoding));

        errorMessages
                .put(6,
                        resources
                                .getString(R.string.netease_mpay__login_network_err_no_perr_certificate));
        errorMessages
                .put(8,
                        resources
                                .getString(R.string.netease_mpay__login_network_err_no_perr_certificate_date_error));
        errorMessages
                .put(7,
                        resources
                                .getString(R.string.netease_mpay__login_network_err_invalid_url_address));

        // Shown by getErrorMessage for any transport code outside 1 to 8.
        defaultErrorMessage = resources
                .getString(R.string.netease_mpay__login_network_err_fetchurl_others);
    }

    /**
     * 返回当前Locale的标示字符，格式：[语言]-[国家]，例如zh-cn
     * 
     * @return Locale的标示字符
     */
    @SuppressLint("DefaultLocale")
    private String getLocaleTag() {
        // Builds the Accept-Language value. Example: a default locale of language "EN" and country
        // "US" gives "en-us"; a locale with an empty country, such as plain "en", falls back to
        // "zh-cn".
        Locale locale = Locale.getDefault();

        if (locale == null) {
            return defaultLocaleTag;
        }

        String lang = locale.getLanguage();
        String country = locale.getCountry();
        if (lang == null || country == null) {
            return defaultLocaleTag;
        }

        // Trimming and lower-casing come before the emptiness check, so a blank but non-empty
        // value such as " " also triggers the fallback.
        lang = lang.trim().toLowerCase();
        country = country.trim().toLowerCase();
        if (lang.equals("") || country.equals("")) {
            return defaultLocaleTag;
        }

        return String.format("%s-%s", lang, country);
    }

    /**
     * 构建在login服务API调用时需要的默认服务器HTTP请求头
     * 
     * @return HTTP请求头的字典键值对
     */
    private HashMap buildHeaders() {
        // Shared by every request except getEcardBalance, which builds its own header map with
        // only Content-type.
        HashMap headers = new HashMap();

        headers.put("Content-type", "application/x-www-form-urlencoded");
        headers.put("Accept-Language", getLocaleTag());

        try {
            String phoneModel = Build.MODEL;
            String phoneVersion = String.valueOf(Build.VERSION.SDK_INT);

            String appSign = String.format("%s/%s", appName, appVersion);
            String sdkSign = String.format("%s/%s", "ExampleSdk",
                    "a1.13.3");
            // The model is cut to its first 50 characters. Example: appName "mygame", appVersion
            // "12", model "ModelX" and SDK 30 give "mygame/12 ExampleSdk/a1.13.3 (ModelX;30)".
            String modelSign = String
                    .format("(%s;%s)", phoneModel.length() > 50 ? phoneModel
                            .substring(0, 50) : phoneModel, phoneVersion);

            headers.put("User-agent", appSign + " " + sdkSign + " "
                    + modelSign);
        } catch (Exception ex) {
            // Reached if building the full string throws, for example on a null Build.MODEL; the
            // request still goes out with only the fixed SDK sign.
            headers.put("User-agent", "ExampleSdk/a1.13.3");
        }

        return headers;
    }

    /**
     * 是否中移动中转弱网
     * 
     * @return true，中移动中转弱网；否则false
     */
    private boolean isCmwapNetwork() {
        // Needs the context stored by the constructor. Returns false when there is no active
        // network or it is not available.
        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMan.getActiveNetworkInfo();

        if (info != null && info.isAvailable()) {
            // The type name is compared ignoring case, but the extra info must be exactly
            // lowercase "cmwap".
            return info.getTypeName().equalsIgnoreCase("mobile")
                    && "cmwap".equals(info.getExtraInfo());
        }

        return false;
    }

    /**
     * 构造方法
     * 
     * @param ctx
     *            调用当前构造方法的Context
     * @param gameId
     *            当前游戏的字符ID
     */
    public NeteaseApiClient(Context ctx, String gameId) {
        // context must be set before resources, and resources before initErrorMessages, because
        // each step reads the one before it.
        context = ctx;
        this.gameId = gameId;

        resources = context.getResources();

        initErrorMessages(ctx);

        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);

            // Keeps the text after the last dot: "com.example.mygame" gives "mygame". A name with
            // no dot gives lastIndexOf -1, so substring starts at 0 and the whole name is kept.
            appName = info.packageName.substring(info.packageName
                    .lastIndexOf(".") + 1);
            appVersion = String.valueOf(info.versionCode);
        } catch (Exception ex) {
            // On failure both become empty strings, so the User-agent starts with "/" and
            // fetchGameConfig sends an empty gv value.
            appName = "";
            appVersion = "";
        }
    }

    /**
     * 使用点卡充值
     * 
     * @param mpayId
     *            登录用户Id
     * @param mpayToken
     *            登录用户Token
     * @param cardNo
     *            点卡卡号
     * @param cardPass
     *            点卡密码
     * @return 点卡充值成功或失败结果
     */
    public CardDepositResult depositEcard(String mpayId, String mpayToken,
            String cardNo, String cardPass) throws ApiException {
        // Sends the card number and password as plain form fields under the deposit/ecard path,
        // with mode 1 of HttpClient2.request, which this file also uses for registration, logins
        // and logout.
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/deposit/ecard";
        ArrayList params = new ArrayList();

        params.add(new BasicNameValuePair("id", mpayId));
        params.add(new BasicNameValuePair("token", mpayToken));
        params.add(new BasicNameValuePair("cardno", cardNo));
        params.add(new BasicNameValuePair("cardpass", cardPass));
        params.add(new BasicNameValuePair("cv", "a1.13.3"));

        String dataParsingError = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);

        try {
            HttpClient2.HttpResponse2 response = HttpClient2.request(1, url,
                    buildHeaders(), params, 30000, 30000);

            // Only 200 and 201 count as success; any other status is read as an error body.
            if (response.statusCode != 200 && response.statusCode != 201) {
                // Server code 1306 becomes ApiException code 4 so callers can react to it with
                // isCode4; other codes keep only the reason text with code 0.
                if (parseError(new String(response.data)).code == 1306) {
                    throw new ApiException(parseError(new String(response.data)).reason,4);
                } else {
                    throw new ApiException(parseError(new String(response.data)).reason);
                }
            }

            JSONObject rootNode = null;
            try {
                rootNode = (JSONObject) new JSONTokener(new String(response.data)).nextValue();
            } catch (ClassCastException ex) {
                throw new ApiException(dataParsingError);
            } catch (JSONException ex) {
                throw new ApiException(dataParsingError);
            }

            JSONObject infoData;
            try {
                // A 2xx body without a well-formed info node (status, remain, pts, pts_type) fails
                // with the generic server-error text rather than the data-parsing text.
                infoData = rootNode.getJSONObject("info");
                CardDepositResult ret = new CardDepositResult();
                // Compared case-sensitively, so a status of "ok" counts as failure while remain,
                // pts and ptsType are still filled.
                ret.success = "OK".equals(infoData.getString("status"));
                ret.remain = infoData.getInt("remain");
                ret.pts = infoData.getInt("pts");
                ret.ptsType = infoData.getString("pts_type");
                return ret;
            } catch (JSONException ex) {
                throw new ApiException(resources
                        .getString(R.string.netease_mpay__login_network_err_server));
            }

        } catch (HttpClient2.HttpException ex) {
            // Transport failures from HttpClient2 carry their own code, which getErrorMessage
            // turns into display text; the resulting ApiException has code 0.
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        }
    }

    /**
     * 用三方账号登录游戏
     * 
     * @param ursDeviceId
     *            devicecreate服务返回的设备ID
     * @param ursDeviceKey
     *            devicecreate服务返回的设备通讯密钥
     * @param uid
     *            用户三方uid
     * @param displayName
     *            用户三方昵称
     * @param channelId
     *            三方账号渠道类型id
     * @return 三方账号登录通过返回的包括用户id和token，若登录未通过则抛出异常
     */
    public ThirdPartyUser loginByThirdparty(String ursDeviceId,
            byte[] ursDeviceKey, String uid, String displayName,
            String channelId) throws ApiException {
        // 1. 构建请求URL
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/devices/" + ursDeviceId + "/users/by_thirdparty";
        // Used both when the JSON parameters cannot be built and when the response body is not a
        // JSON object.
        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);

        // 2. 构建json串格式请求参数
        ArrayList params = new ArrayList();
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("uid", uid);
            jsonParams.put("channelid", channelId);
            jsonParams.put("display_username", displayName);
        } catch (JSONException ex) {
            throw new ApiException(dataErrorText);
        }
        // 3. 使用devicecreate服务接口返回的密钥加密json串请求参数之后，再进行编码
        String str = CodecUtil.encode(AesUtil.encrypt(jsonParams.toString()
                .getBytes(), ursDeviceKey));
        // Only the encrypted, encoded "params" string and cv are sent; uid, channel id and display
        // name travel solely inside it, so the server needs the matching device key to read them.
        params.add(new BasicNameValuePair("params", str));
        params.add(new BasicNameValuePair("cv", "a1.13.3"));

        // 4. 用http client发起请求到服务器，检查响应状态
        try {
            HttpClient2.HttpResponse2 response = HttpClient2.request(1, url,
                    buildHeaders(), params, 30000, 30000);

            // The error body is parsed again for each comparison; the first match wins, mapping
            // 1311→2, 1312→5 and 1314→6, and any other code gives code 0.
            if (response.statusCode != 200 && response.statusCode != 201) {
                if (parseError(new String(response.data)).code == 1311) {
                    throw new ApiException(parseError(new String(response.data)).reason,2);
                } else if (parseError(new String(response.data)).code == 1312) {
                    throw new ApiException(parseError(new String(response.data)).reason,5);
                } else if (parseError(new String(response.data)).code == 1314) {
                    throw new ApiException(parseError(new String(response.data)).reason,6);
                } else {
                    throw new ApiException(parseError(new String(response.data)).reason);
                }
            }

            JSONObject rootNode = null;
            try {
                rootNode = (JSONObject) new JSONTokener(new String(response.data)).nextValue();
            } catch (ClassCastException ex) {
                throw new ApiException(dataErrorText);
            } catch (JSONException ex) {
                throw new ApiException(dataErrorText);
            }

            // 5. 提取user数据，即用户id与token
            try {
                // id, token, login_type and display_username are all required; any missing key
                // throws JSONException and yields the server-error text.
                ThirdPartyUser user = new ThirdPartyUser();

                JSONObject userData = rootNode.getJSONObject("user");

                user.id = userData.getString("id");
                user.token = userData.getString("token");
                user.loginType = userData.getInt("login_type");
                user.displayName = userData.getString("display_username");

                return user;
            } catch (JSONException ex) {
                throw new ApiException(resources
                        .getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (HttpClient2.HttpException ex) {
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        }
    }

    /**
     * 游客登录
     * 
     * @param ursDeviceId
     *            devicecreate服务返回的设备ID
     * @param ursDeviceKey
     *            devicecreate服务返回的设备通讯密钥
     * @param udid
     *            游客udid，为null时不发送
     * @return 游客登录通过返回的guest用户信息，包括用户id、token、udid，若登录未通过则抛出异常
     */

    public GuestUser loginAsGuest(String ursDeviceId, byte[] ursDeviceKey,
            String udid) throws ApiException {
        // 1. 构建服务请求url
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/devices/" + ursDeviceId + "/users/by_guest";
        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);

        // 2. 构建json格式串参数
        ArrayList params = new ArrayList();
        JSONObject jsonParams = new JSONObject();
        try {
            // With a null udid the JSON object stays empty and "{}" is still encrypted and sent,
            // so the request shape stays the same.
            if (udid != null) {
                jsonParams.put("udid", udid);
            }
        } catch (JSONException ex) {
            throw new ApiException(dataErrorText);
        }

        // 3. 使用devicecreate服务接口返回的密钥加密json串请求参数之后，再进行编码
        String str = CodecUtil.encode(AesUtil.encrypt(jsonParams.toString()
                .getBytes(), ursDeviceKey));
        params.add(new BasicNameValuePair("params", str));
        params.add(new BasicNameValuePair("cv", "a1.13.3"));

        // 4. 用http client发起请求到服务器，检查响应状态
        try {
            HttpClient2.HttpResponse2 response = HttpClient2.request(1, url,
                    buildHeaders(), params, 30000, 30000);

            // Uses the same 1311, 1312 and 1314 mapping as loginByThirdparty, so callers can share
            // error handling between the two.
            if (response.statusCode != 200 && response.statusCode != 201) {
                if (parseError(new String(response.data)).code == 1311) {
                    throw new ApiException(parseError(new String(response.data)).reason,2);
                } else if (parseError(new String(response.data)).code == 1312) {
                    throw new ApiException(parseError(new String(response.data)).reason,5);
                } else if (parseError(new String(response.data)).code == 1314) {
                    throw new ApiException(parseError(new String(response.data)).reason,6);
                } else {
                    throw new ApiException(parseError(new String(response.data)).reason);
                }
            }

            JSONObject rootNode = null;
            try {
                rootNode = (JSONObject) new JSONTokener(new String(response.data)).nextValue();
            } catch (ClassCastException ex) {
                throw new ApiException(dataErrorText);
            } catch (JSONException ex) {
                throw new ApiException(dataErrorText);
            }

            // 5. 提取user数据，即用户id与token
            try {
                GuestUser user = new GuestUser();

                JSONObject userData = rootNode.getJSONObject("user");

                user.id = userData.getString("id");
                user.token = userData.getString("token");
                // The udid is read from the response even when the request sent none, so the
                // caller learns the identifier the server assigned.
                user.udid = userData.getString("udid");
                user.displayName = userData.getString("display_username");
                user.loginType = userData.getInt("login_type");
                // optInt gives -1 when need_bind is absent or not numeric, keeping
                // GuestUser.needBind in line with BindStatus.needBind's default.
                user.needBind = userData.optInt("need_bind", -1);

                return user;
            } catch (JSONException ex) {
                throw new ApiException(resources
                        .getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (HttpClient2.HttpException ex) {
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        }
    }

    /**
     * 获取游戏配置信息
     * 
     * @return 返回一个GameConfig结构的游戏api配置信息对象，若调用API出错，则抛出ApiException异常
     */
    public GameConfig fetchGameConfig() throws ApiException {
        // 1. 构建服务请求URL
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/config";
        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);

        // 2. 准备请求参数
        ArrayList params = new ArrayList();
        // Only the cv tag and the game's version code (gv) are sent; the config is not tied to a
        // user or device.
        params.add(new BasicNameValuePair("cv", "a1.13.3"));
        params.add(new BasicNameValuePair("gv", "" + appVersion));

        try {
            // Mode 0 of HttpClient2.request, the mode this file also uses for the status,
            // user-info and order-creation calls.
            HttpClient2.HttpResponse2 response = HttpClient2.request(0, url,
                    buildHeaders(), params, 30000, 30000);

            // Config errors carry no special codes; every server error becomes a code-0
            // ApiException with the server's reason.
            if (response.statusCode != 200 && response.statusCode != 201) {
                ErrorResult error = parseError(new String(response.data));
                throw new ApiException(error.reason);
            }

            try {
                // 3. 解析服务响应JSON数据包
                // A non-object root throws ClassCastException. The inner handler maps it to the
                // data-parsing text.
                JSONObject rootNode = (JSONObject) new JSONTokener(new String(response.data))
                        .nextValue();
                // All these nodes are required: game.config with updates, modules, payments and
                // deposits must all be present, or the whole config fails with the data-parsing
                // text.
                JSONObject configNode = rootNode.getJSONObject("game")
                        .getJSONObject("config");

                // 4. 提取游戏api配置信息，并创建GameConfig结构对象
                GameConfig config = new GameConfig();

                // expire_time and game_alias are required; the code stores them as given and does
                // not interpret them.
                config.expireTime = configNode.getLong("expire_time");
                config.gameAlias = configNode.getString("game_alias");

                JSONObject updatesNode = configNode.getJSONObject("updates"), modulesNode = configNode
                        .getJSONObject("modules"), paymentsNode = configNode
                        .getJSONObject("payments"), depositsNode = configNode
                        .getJSONObject("deposits");
                // One node variable is reused for each module in turn, so the order of these
                // blocks has no effect on the result.
                JSONObject node = modulesNode.getJSONObject("forum");
                config.forumEnabled = node.getBoolean("enabled");
                config.forumStatus = config.forumEnabled ? 1 : node.getInt("status");
                // optString returns an empty string when a key is absent, so reason, title and url
                // fields are never null.
                config.forumReason = node.optString("reason");
                config.forumTitle = node.optString("title");
                config.forumUrl = node.optString("url");
                node = modulesNode.getJSONObject("points");
                config.pointsEnabled = node.getBoolean("enabled");
                config.pointsStatus = config.pointsEnabled ? 1 : node.getInt("status");
                config.pointsReason = node.optString("reason");
                config.pointsRuleUrl = node.optString("rule_url");
                config.pointsGuestRuleUrl = node.optString("guest_rule_url");

                node = modulesNode.getJSONObject("share");
                config.shareEnabled = node.getBoolean("enabled");
                config.shareStatus = config.shareEnabled ? 1 : node.getInt("status");
                config.shareReason = node.optString("reason");

                node = modulesNode.getJSONObject("mall");
                config.mallEnabled = node.getBoolean("enabled");
                config.mallStatus = config.mallEnabled ? 1 : node.getInt("status");
                config.mallReason = node.optString("reason");

                node = modulesNode.getJSONObject("task");
                config.taskEnabled = node.getBoolean("enabled");
                config.taskStatus = config.taskEnabled ? 1 : node.getInt("status");
                config.taskReason = node.optString("reason");

                node = modulesNode.getJSONObject("gamecenter");
                config.gameCenterEnabled = node.getBoolean("enabled");
                config.gameCenterStatus = config.gameCenterEnabled ? 1 : node.getInt("status");
                config.gameCenterReason = node.optString("reason");

                node = modulesNode.getJSONObject("deposit");
                config.depositEnabled = node.getBoolean("enabled");
                config.depositStatus = config.depositEnabled ? 1 : node.getInt("status");
                config.depositReason = node.optString("reason");

                // Keys such as "login.weibo" and "exit.popup" are literal key names containing a
                // dot, not nested paths; both nodes and their enabled flag are required.
                config.weiboLoginEnabled = modulesNode.getJSONObject("login.weibo").getBoolean(
                        "enabled");

                config.exitPopupEnabled = modulesNode.getJSONObject("exit.popup").getBoolean(
                        "enabled");

                node = modulesNode.getJSONObject("login.guest");

                config.guestLoginEnabled = node.getBoolean("enabled");
                config.guestRemindFrom = node.getInt("remind_from");
                config.guestRemindInterval = node.getInt("remind_interval");
                config.guestRemindIfPay = node.getBoolean("remind_if_pay");

                // Both register nodes and their url values are required; a missing one fails the
                // whole config.
                config.mobileRegisterUrl = modulesNode.getJSONObject("register.mobile")
                        .getString("url");

                config.ursRegisterUrl = modulesNode.getJSONObject("register.urs").getString(
                        "url");
                // The stats node itself is required even though both of its flags have defaults.
                JSONObject statsNode = modulesNode.getJSONObject("stats");
                config.statsEnabled = statsNode.optBoolean("enabled", false);
                config.statsWifiOnly = statsNode.optBoolean("wifi_only", true);

                // Each payment node is required and needs an "enabled" boolean; hot, reason and
                // discount keys are optional.
                node = paymentsNode.getJSONObject("epay");
                config.epayEnabled = node.getBoolean("enabled");
                config.epayHot = node.optBoolean("hot");
                // optInt returns 0 for a missing discount key, which computeDiscount turns into
                // 1.0.
                config.epayDiscount = computeDiscount(node.optInt("discount_multiplier"),
                        node.optInt("discount_divisor"));

                node = paymentsNode.getJSONObject("ecard");
                config.ecardEnabled = node.getBoolean("enabled");
                config.ecardHot = node.optBoolean("hot");
                // only_urs is required for the ecard payment, unlike the optional hot and reason
                // keys.
                config.ecardOnlyUrs = node.getBoolean("only_urs");
                config.ecardReason = node.optString("reason");
                config.ecardDiscount = computeDiscount(node.optInt("discount_multiplier"),
                        node.optInt("discount_divisor"));

                node = paymentsNode.getJSONObject("mobilecard");
                config.mobileCardEnabled = node.getBoolean("enabled");
                config.mobileCardHot = node.optBoolean("hot", false);
                config.mobileCardDiscount = computeDiscount(node.optInt("discount_multiplier"),
                        node.optInt("discount_divisor"));

                node = paymentsNode.getJSONObject("unionpay");
                config.unionPayEnabled = node.getBoolean("enabled");
                config.unionPayHot = node.optBoolean("hot", false);
                config.unionPayDiscount = computeDiscount(node.optInt("discount_multiplier"),
                        node.optInt("discount_divisor"));

                node = paymentsNode.getJSONObject("alipay");
                config.alipayEnabled = node.getBoolean("enabled");
                config.alipayHot = node.optBoolean("hot", false);
                config.alipayVerifyUrl = node.optString("verify_url");
                // Missing limit values become 0 through optInt; the code stores them without
                // checking.
                config.alipayLimitTime = node.optInt("limit_time");
                config.alipayLimitAmount = node.optInt("limit_amount");
                config.alipayDiscount = computeDiscount(node.optInt("discount_multiplier"),
                        node.optInt("discount_divisor"));

                // Deposit nodes are parsed like payment nodes, but from the separate "deposits"
                // tree, so payment and deposit settings for the same method can differ.
                node = depositsNode.getJSONObject("epay");
                config.depositEpayEnabled = node.getBoolean("enabled");
                config.depositEpayHot = node.optBoolean("hot");
                config.depositEpayDiscount = computeDiscount(node.optInt("discount_multiplier"),
                        node.optInt("discount_divisor"));
                node = depositsNode.getJSONObject("ecard");
                //点卡充值
                config.depositEcardEnabled = node.getBoolean("enabled");
                config.depositEcardHot = node.optBoolean("hot");
                config.depositEcardOnlyUrs = node.getBoolean("only_urs");
                config.depositEcardReason = node.optString("reason");
                config.depositEcardDiscount = computeDiscount(node.optInt("discount_multiplier"),
                        node.optInt("discount_divisor"));

                node = depositsNode.getJSONObject("mobilecard");
                
                config.depositMobileCardEnabled = node.getBoolean("enabled");
                config.depositMobileCardHot = node.optBoolean("hot", false);
                // deposit_balance exists only on the mobilecard deposit node and defaults to
                // false.
                config.depositMobileCardBalance = node.optBoolean("deposit_balance", false);
                config.depositMobileCardDiscount = computeDiscount(node.optInt("discount_multiplier"),
                        node.optInt("discount_divisor"));

                node = depositsNode.getJSONObject("unionpay");
                config.depositUnionPayEnabled = node.getBoolean("enabled");
                config.depositUnionPayHot = node.optBoolean("hot", false);
                config.depositUnionPayDiscount = computeDiscount(node.optInt("discount_multiplier"),
                        node.optInt("discount_divisor"));

                node = depositsNode.getJSONObject("alipay");
                config.depositAlipayEnabled = node.getBoolean("enabled");
                config.depositAlipayHot = node.optBoolean("hot", false);
                config.depositAlipayVerifyUrl = node.optString("verify_url");
                config.depositAlipayLimitTime = node.optInt("limit_time");
                config.depositAlipayLimitAmount = node.optInt("limit_amount");
                config.depositAlipayDiscount = computeDiscount(node.optInt("discount_multiplier"),
                        node.optInt("discount_divisor"));

                // Each update node must exist under "updates", but its flags and versions default
                // to false and 0.
                node = updatesNode.getJSONObject("daren");
                config.darenUpdateEnabled = node.optBoolean("enabled");
                config.darenUpdateVersion = node.optLong("version");
                config.darenUpdateExpireTime = node.optInt("expire_time");

                node = updatesNode.getJSONObject("share");
                config.shareUpdateEnabled = node.optBoolean("enabled");
                config.shareUpdateVersion = node.optLong("version");

                node = updatesNode.getJSONObject("mall");
                config.mallUpdateEnabled = node.optBoolean("enabled");
                config.mallUpdateVersion = node.optLong("version");

                node = updatesNode.getJSONObject("task");
                config.taskUpdateEnabled = node.optBoolean("enabled");
                config.taskUpdateVersion = node.optLong("version");

                node = updatesNode.getJSONObject("gamecenter");
                config.gameCenterUpdateEnabled = node.optBoolean("enabled");
                config.gameCenterUpdateVersion = node.optLong("version");

                node = updatesNode.getJSONObject("forum");
                config.forumUpdateEnabled = node.optBoolean("enabled");
                config.forumUpdateVersion = node.optLong("version");

                node = updatesNode.getJSONObject("deposit");
                config.depositUpdateEnabled = node.optBoolean("enabled");
                config.depositUpdateVersion = node.optLong("version");

                // Any JSONException above, from a missing required key or a wrong type, ends in
                // the data-parsing text; no partly filled config is returned.
                return config;
            } catch (ClassCastException ex) {
                throw new ApiException(dataErrorText);
            } catch (JSONException ex) {
                throw new ApiException(dataErrorText);
            }
        } catch (HttpClient2.HttpException ex) {
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        } catch (ClassCastException ex) {
            // Covers a ClassCastException raised outside the inner parse block; in both places it
            // gives the data-parsing text.
            throw new ApiException(dataErrorText);
        }
    }

    

    /**
     * 查询用户的绑定状态
     * 
     * @param loginType
     *            登录类型，为1时附带用户名
     * @param ursDeviceId
     *            设备Id
     * @param mpayToken
     *            用户已登陆Token
     * @return 用户的绑定状态
     */
    public BindStatus checkUserBinding(String userId, String ursDeviceId,
            String mpayToken, String username, int loginType) throws ApiException {
        // 1. 构建请求url，并准备http请求参数
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/devices/" + ursDeviceId + "/users/" + userId;

        // The user id and device id go into the path; the token and optional username go as
        // parameters.
        ArrayList params = new ArrayList();

        params.add(new BasicNameValuePair("token", mpayToken));

        // Only login type 1 sends the username; for any other type it is left out even when one is
        // passed.
        if(loginType == 1) {
            params.add(new BasicNameValuePair("username", username));
        }

        params.add(new BasicNameValuePair("cv", "a1.13.3"));

        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);

        try {
            // 2. 向serviceapi发起网络GET请求
            HttpClient2.HttpResponse2 response = HttpClient2.request(0, url,
                    buildHeaders(), params, 30000, 30000);
            // Created before the status check because a 1306 error is a result, not a failure, for
            // this call.
            BindStatus status = new BindStatus();

            if (response.statusCode != 200 && response.statusCode != 201) {
                // Unlike the other methods, server code 1306 here returns a status with
                // alreadyBound set to true and needBind left at -1 instead of throwing.
                if (parseError(new String(response.data)).code == 1306) {
                    status.alreadyBound = true;
                } else {
                    throw new ApiException(parseError(new String(response.data)).reason);
                }
            } else {
                // 3. 如果用户存在，解析响应结果的json数据
                Object obj = null;
                try {
                    obj = new JSONTokener(new String(response.data)).nextValue();
                } catch (ClassCastException ex) {
                    // 响应返回数据不是正确的json格式，直接抛出异常
                    throw new ApiException(dataErrorText);
                } catch (JSONException ex) {
                    throw new ApiException(dataErrorText);
                }

                try {
                    // A non-object root fails this cast with ClassCastException, which is outside
                    // the JSONException handler and is caught by the outer handler below, giving
                    // the same data-parsing text.
                    JSONObject rootNode = (JSONObject) obj;

                    // The "user" node is required, but need_bind is optional and defaults to -1.
                    status.needBind = rootNode.getJSONObject("user").optInt(
                            "need_bind", -1);
                } catch (JSONException ex) {
                    // json数据中没有正确赋值，抛出异常
                    throw new ApiException(dataErrorText);
                }
            }

            return status;
        } catch (HttpClient2.HttpException ex) {
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        } catch (ClassCastException ex) {
            throw new ApiException(dataErrorText);
        }
    }

    /**
     * 创建针对银联支付方式的一笔在线交易。若创建交易出现异常，将抛出ApiException
     * 
     * @param mpayId
     *            交易用户id
     * @param mpayToken
     *            交易用户token
     * @param uOrderId
     *            已存在的交易id
     * @return 服务器返回的订单serial
     */
    public String createUnionpayPayment(String mpayId, String mpayToken,
            String uOrderId) throws ApiException {
        // 1. 构建交易服务url请求地址，准备http请求参数
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/orders/" + uOrderId + "/payments";

        // Same path as createAlipayPayment, differing only in pay_method; the order id goes into
        // the URL.
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("pay_method", "unionpay"));
        params.add(new BasicNameValuePair("id", mpayId));
        params.add(new BasicNameValuePair("token", mpayToken));
        params.add(new BasicNameValuePair("cv", "a1.13.3"));

        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);

        try {
            // 2. 向服务器发起交易请求
            HttpClient2.HttpResponse2 response = HttpClient2.request(0, url,
                    buildHeaders(), params, 30000, 30000);

            // 1306 becomes ApiException code 4; any other error code keeps only the reason text.
            if (response.statusCode != 200 && response.statusCode != 201) {
                if (parseError(new String(response.data)).code == 1306) {
                    throw new ApiException(parseError(new String(response.data)).reason,4);
                }
                throw new ApiException(parseError(new String(response.data)).reason);
            }

            JSONObject rootNode = null;
            try {
                rootNode = (JSONObject) new JSONTokener(new String(response.data)).nextValue();
            } catch (ClassCastException ex) {
                // 响应返回数据不是正确的json格式，直接抛出异常
                throw new ApiException(dataErrorText);
            } catch (JSONException ex) {
                throw new ApiException(dataErrorText);
            }

            // 3. 解析服务器响应的订单serial
            try {
                // Returns the order.serial string as given; a missing node or key gives the
                // server-error text.
                return rootNode.getJSONObject("order").getString(
                        "serial");
            } catch (JSONException ex) {
                // json数据中没有正确赋值，抛出异常
                throw new ApiException(resources
                        .getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (HttpClient2.HttpException ex) {
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        }
    }

    /**
     * 获取外链地址
     * 
     * @param userId
     *            用户ID
     * @param ursDeviceId
     *            设备ID
     * @param mpayToken
     *            用户Token
     * @param outgoingId
     *            外链标识
     * @param extraParams
     *            以"&"分隔的key=value附加参数，可为null
     * @return 外链url
     */
    public String getOutgoingUrl(String userId, String ursDeviceId,
            String mpayToken, String outgoingId, String extraParams) throws ApiException {
        // Every id is joined into the path as given; the caller supplies values that are valid in
        // a URL path.
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/devices/" + ursDeviceId + "/users/" + userId
                + "/outgoings/" + outgoingId;
        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);

        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("token", mpayToken));
        params.add(new BasicNameValuePair("cv", "a1.13.3"));

        try {
            // A null extraParams makes split throw NullPointerException, which the catch below
            // treats as no extra parameters.
            String[] pairs = extraParams.split("&");
            int length = pairs.length;
            for (int i = 0; i < length; i++) {
                String pair = pairs[i];
                // Splits each pair at the first "=": "a=1&b=x=y" adds a=1 and b=x=y. A pair
                // without "=" gives indexOf -1, so substring(0, -1) throws
                // IndexOutOfBoundsException and the call fails before any request is sent.
                int indexOf = pair.indexOf("=");
                params.add(new BasicNameValuePair(pair.substring(0, indexOf),
                        pair.substring(indexOf + 1)));
            }
        } catch (NullPointerException ex) {
            // 没有附加参数
        } catch (IndexOutOfBoundsException ex) {
            throw new ApiException(dataErrorText);
        }

        try {
            HttpClient2.HttpResponse2 response = HttpClient2.request(0, url,
                    buildHeaders(), params, 30000, 30000);

            if (response.statusCode != 200 && response.statusCode != 201) {
                ErrorResult error = parseError(new String(response.data));
                // The error body is parsed once and reused; 1306 becomes ApiException code 4.
                if (error.code == 1306) {
                    throw new ApiException(error.reason, 4);
                }
                throw new ApiException(error.reason);
            }

            try {
                JSONObject rootNode = (JSONObject) new JSONTokener(new String(
                        response.data)).nextValue();
                // Unlike most methods, a missing outgoing.url gives the data-parsing text rather
                // than the server-error text.
                return rootNode.getJSONObject("outgoing").getString("url");
            } catch (ClassCastException ex) {
                throw new ApiException(dataErrorText);
            } catch (JSONException ex) {
                throw new ApiException(dataErrorText);
            }
        } catch (HttpClient2.HttpException ex) {
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        } catch (ClassCastException ex) {
            throw new ApiException(dataErrorText);
        }
    }

    /**
     * 使用手机充值卡支付订单，失败时抛出code为3的ApiException
     * 
     * @param mpayId
     *            交易用户id
     * @param mpayToken
     *            交易用户token
     * @param uOrderId
     *            已存在的交易id
     * @param selectAmount
     *            选择的面额
     * @param cardNo
     *            卡号
     * @param cardPass
     *            卡密
     * @param reserved
     *            未使用
     */
    public void payByMobileCard(String mpayId, String mpayToken,
            String uOrderId, String selectAmount, String cardNo,
            String cardPass, String reserved) throws ApiException {
        // Posts the card number and password as cardnum1 and cardnum2 next to the selected face
        // value; the reserved argument is not added to the request.
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/orders/" + uOrderId + "/payments/mobilecard";

        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("id", mpayId));
        params.add(new BasicNameValuePair("token", mpayToken));
        params.add(new BasicNameValuePair("select_amount", selectAmount));
        params.add(new BasicNameValuePair("cardnum1", cardNo));
        params.add(new BasicNameValuePair("cardnum2", cardPass));
        params.add(new BasicNameValuePair("cv", "a1.13.3"));

        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);

        try {
            HttpClient2.HttpResponse2 response = HttpClient2.request(1, url,
                    buildHeaders(), params, 30000, 30000);

            // Only server code 1700 becomes code 3 here; other server errors carry code 0.
            if (response.statusCode != 200 && response.statusCode != 201) {
                if (parseError(new String(response.data)).code == 1700) {
                    throw new ApiException(parseError(new String(response.data)).reason,3);
                }
                throw new ApiException(parseError(new String(response.data)).reason);
            }

            JSONObject rootNode = null;
            try {
                rootNode = (JSONObject) new JSONTokener(new String(response.data)).nextValue();
            } catch (ClassCastException ex) {
                // 响应返回数据不是正确的json格式，直接抛出异常
                throw new ApiException(dataErrorText);
            } catch (JSONException ex) {
                throw new ApiException(dataErrorText);
            }

            // 订单状态不为1时视为失败
            try {
                // Any order.status other than 1 throws a code-0 ApiException with the data-parsing
                // text; it is not a JSONException, so it passes straight out of the catch below.
                if (rootNode.getJSONObject("order").getInt("status") != 1) {
                    throw new ApiException(dataErrorText);
                }
                return;
            } catch (JSONException ex) {
                throw new ApiException(resources
                        .getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (HttpClient2.HttpException ex) {
            // Transport failures are tagged with code 3 here, unlike the other methods, so isCode3
            // groups them with server code 1700.
            throw new ApiException(getErrorMessage(ex.getErrorCode()), 3);
        }
    }

    /**
     * 创建针对支付宝支付方式的一笔在线交易。若在交易创建过程中出现异常，将抛出ApiException
     * 
     * @param mpayId
     *            交易用户id
     * @param mpayToken
     *            交易用户token
     * @param uOrderId
     *            已存在的交易id
     * @return 服务器返回的alipay_params
     */
    public String createAlipayPayment(String mpayId, String mpayToken,
            String uOrderId) throws ApiException {
        // 1. 构建交易服务url请求地址，准备http请求参数
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/orders/" + uOrderId + "/payments";

        // Same parameters as createUnionpayPayment apart from pay_method.
        ArrayList params = new ArrayList();

        params.add(new BasicNameValuePair("pay_method", "alipay"));
        params.add(new BasicNameValuePair("id", mpayId));
        params.add(new BasicNameValuePair("token", mpayToken));

        params.add(new BasicNameValuePair("cv", "a1.13.3"));

        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);

        try {
            // 2. 向服务器发起交易请求
            HttpClient2.HttpResponse2 response = HttpClient2.request(0, url,
                    buildHeaders(), params, 30000, 30000);

            // 1306 becomes ApiException code 4; other codes carry code 0.
            if (response.statusCode != 200 && response.statusCode != 201) {
                if (parseError(new String(response.data)).code == 1306) {
                    throw new ApiException(parseError(new String(response.data)).reason,4);
                }
                throw new ApiException(parseError(new String(response.data)).reason);
            }

            JSONObject rootNode = null;
            try {
                rootNode = (JSONObject) new JSONTokener(new String(response.data)).nextValue();
            } catch (ClassCastException ex) {
                // 响应返回数据不是正确的json格式，直接抛出异常
                throw new ApiException(dataErrorText);
            } catch (JSONException ex) {
                throw new ApiException(dataErrorText);
            }

            // 3. 解析服务器响应的alipay_params
            try {
                // Returns order.alipay_params as an opaque string; this code does not parse it.
                return rootNode.getJSONObject("order").getString(
                        "alipay_params");
            } catch (JSONException ex) {
                // json数据中没有正确赋值，抛出异常
                throw new ApiException(resources
                        .getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (HttpClient2.HttpException ex) {
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        }
    }

    /**
     * 根据uOrderId获取交易当前的状态
     * 
     * @param mpayId
     *            普通账号id
     * @param mpayToken
     *            token
     * @param uOrderId
     *            交易id
     * @return 交易id的当前状态
     */
    public int getOrderStatus(String mpayId, String mpayToken, String uOrderId) throws ApiException {
        // 1. 准备请求参数
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/orders/" + uOrderId + ".json";

        // The path ends in ".json" after the order id, unlike the payment-creation calls, which
        // append "/payments".
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("id", mpayId));
        params.add(new BasicNameValuePair("token", mpayToken));

        params.add(new BasicNameValuePair("cv", "a1.13.3"));

        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);

        try {
            // 2. 向服务器发起状态查询请求
            HttpClient2.HttpResponse2 response = HttpClient2.request(0, url,
                    buildHeaders(), params, 30000, 30000);

            if (response.statusCode != 200 && response.statusCode != 201) {
                if (parseError(new String(response.data)).code == 1306) {
                    throw new ApiException(parseError(new String(response.data)).reason,4);
                }
                throw new ApiException(parseError(new String(response.data)).reason);
            }

            JSONObject rootNode = null;
            try {
                rootNode = (JSONObject) new JSONTokener(new String(response.data)).nextValue();
            } catch (ClassCastException ex) {
                // 响应返回数据不是正确的json格式，直接抛出异常
                throw new ApiException(dataErrorText);
            } catch (JSONException ex) {
                throw new ApiException(dataErrorText);
            }

            // 3. 解析服务器响应中订单状态
            try {
                // Returns the raw numeric status; payByMobileCard treats 1 as success, and this
                // method leaves interpretation to the caller.
                return rootNode.getJSONObject("order").getInt("status");
            } catch (JSONException ex) {
                throw new ApiException(resources
                        .getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (HttpClient2.HttpException ex) {
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        }
    }

    /**
     * 注册设备
     * 
     * @param versionCode
     *            作为version参数发送的版本号
     * @param mac
     *            用户手机Mac地址
     * @param model
     *            用户手机型号
     * @param sdkIntVersion
     *            SDK版本号
     * @param resolution
     *            用户手机分辨率
     * @param uniqueId
     *            唯一标识
     * @return 设备注册信息
     */
    public DeviceInfo registerDevice(int versionCode, String mac, String model,
            int sdkIntVersion, String resolution, String uniqueId) throws ApiException {
        // 1. 构建请求URL
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/devices";
        // Sends device details as plain form fields; no device key exists yet, so nothing here is
        // encrypted.
        ArrayList params = new ArrayList();

        params.add(new BasicNameValuePair("version", "" + versionCode));
        // The model is cut to 50 characters, the same limit buildHeaders uses for the User-agent.
        params.add(new BasicNameValuePair("device_type",
                (model.length() > 50 ? model.substring(0, 50) : model)));
        params.add(new BasicNameValuePair("system_name", "android"));
        params.add(new BasicNameValuePair("system_version", "" + sdkIntVersion));
        params.add(new BasicNameValuePair("resolution", resolution));
        params.add(new BasicNameValuePair("mac", mac));
        params.add(new BasicNameValuePair("unique_id", uniqueId));
        params.add(new BasicNameValuePair("cv", "a1.13.3"));

        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);

        try {
            // 2. 发起网络请求，注册当前设备

            HttpClient2.HttpResponse2 response = HttpClient2.request(1, url,
                    buildHeaders(), params, 30000, 30000);

            if (response.statusCode != 200 && response.statusCode != 201) {
                // Registration errors carry no special codes.
                throw new ApiException(parseError(new String(response.data)).reason);
            }

            JSONObject rootNode = null;
            try {
                rootNode = (JSONObject) new JSONTokener(new String(response.data)).nextValue();
            } catch (ClassCastException ex) {
                throw new ApiException(dataErrorText);
            } catch (JSONException ex) {
                throw new ApiException(dataErrorText);
            }

            // 3. 解析json文本信息，提取注册后信息
            try {
                DeviceInfo ret = new DeviceInfo();
                JSONObject dataNode = rootNode.getJSONObject("device");

                ret.id = dataNode.getString("id");
                ret.ursDeviceId = dataNode.getString("urs_device_id");
                // The key is decoded here so callers get bytes ready to pass as ursDeviceKey; a
                // missing id, urs_device_id or key gives the server-error text.
                ret.key = CodecUtil.decode(dataNode.getString("key"));

                return ret;
            } catch (JSONException ex) {
                throw new ApiException(resources
                        .getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (HttpClient2.HttpException ex) {
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        }
    }

    /**
     * 使用普通账号登录游戏
     * 
     * @param ursDeviceId
     *            devicecreate服务返回的设备ID
     * @param ursDeviceKey
     *            devicecreate服务返回的设备通讯密钥
     * @param uName
     *            用户名
     * @param password
     *            密码
     * @param passwordLevel
     *            密码等级，小于0时不发送
     * @param uniqueId
     *            唯一标识
     * @return 登录成功的用户信息
     */
    public LoginUser loginByAccount(String ursDeviceId, byte[] ursDeviceKey,
            String uName, String password, String uniqueId, int passwordLevel) throws ApiException {
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/devices/" + ursDeviceId + "/users";
        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);

        // username, password and unique_id are always put; JSONObject.put removes a key when given
        // a null value, so a null argument drops that key from the request.
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("username", uName);
            jsonParams.put("password", password);
            jsonParams.put("unique_id", uniqueId);
            // 小于0时参数中不传password_level
            if (passwordLevel >= 0)
                jsonParams.put("password_level", passwordLevel);
        } catch (JSONException ex) {
            throw new ApiException(dataErrorText);
        }

        // The JSON text is turned into bytes with the platform default charset, encrypted with the
        // device key through AesUtil, then encoded by CodecUtil into the single "params" field.
        String str = CodecUtil.encode(AesUtil.encrypt(jsonParams.toString()
                .getBytes(), ursDeviceKey));
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("params", str));
        params.add(new BasicNameValuePair("cv", "a1.13.3"));
        try {
            HttpClient2.HttpResponse2 response = HttpClient2.request(1, url,
                    buildHeaders(), params, 30000, 30000);

            // The success branch comes first here; it accepts the same 200 and 201 statuses as the
            // other methods.
            if (response.statusCode == 200 || response.statusCode == 201) {
                JSONObject rootNode = null;
                try {
                    rootNode = (JSONObject) new JSONTokener(new String(response.data)).nextValue();
                } catch (ClassCastException ex) {
                    // 响应返回数据不是正确的json格式，直接抛出异常
                    throw new ApiException(dataErrorText);
                } catch (JSONException ex) {
                    throw new ApiException(dataErrorText);
                }
                try {
                    LoginUser user = new LoginUser();

                    JSONObject userData = rootNode.getJSONObject("user");

                    user.id = userData.getString("id");
                    user.token = userData.getString("token");
                    user.loginType = userData.getInt("login_type");

                    // bind_user_id is optional: a missing key throws JSONException inside this
                    // nested try and leaves bindUserId null instead of failing the login.
                    try {
                        user.bindUserId = userData.getString("bind_user_id");
                    } catch (JSONException e) {
                        user.bindUserId = null;
                    }

                    return user;
                } catch (JSONException ex) {
                    throw new ApiException(resources
                            .getString(R.string.netease_mpay__login_network_err_server));
                }

            } else {
                // Only 1311 is mapped (to code 2); unlike loginWithBinding, 1306 gives code 0
                // here.
                if (parseError(new String(response.data)).code == 1311) {
                    throw new ApiException(parseError(new String(response.data)).reason,2);
                } else {
                    throw new ApiException(parseError(new String(response.data)).reason);
                }
            }
        } catch (HttpClient2.HttpException ex) {
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        }
    }

    /**
     * Same request as loginByAccount plus bind_user_id and bind_token in the encrypted JSON.
     * password_level is always sent, negative values included, and the response must contain
     * bind_user_id. Server 1311 maps to code 2 and 1306 to code 4.
     */
    public LoginUser loginWithBinding(String ursDeviceId, byte[] ursDeviceKey,
            String uName, String password, String uniqueId, int passwordLevel,
            String bindUserId, String bindToken) throws ApiException {
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/devices/" + ursDeviceId + "/users";
        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("username", uName);
            jsonParams.put("password", password);
            jsonParams.put("unique_id", uniqueId);
            // Unlike loginByAccount, no check on passwordLevel: a negative level is sent as is.
            jsonParams.put("password_level", passwordLevel);
            jsonParams.put("bind_user_id", bindUserId);
            jsonParams.put("bind_token", bindToken);
        } catch (JSONException ex) {
            throw new ApiException(dataErrorText);
        }

        String str = CodecUtil.encode(AesUtil.encrypt(jsonParams.toString()
                .getBytes(), ursDeviceKey));
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("params", str));
        params.add(new BasicNameValuePair("cv", "a1.13.3"));
        try {
            HttpClient2.HttpResponse2 response = HttpClient2.request(1, url,
                    buildHeaders(), params, 30000, 30000);

            if (response.statusCode == 200 || response.statusCode == 201) {
                JSONObject rootNode = null;
                try {
                    rootNode = (JSONObject) new JSONTokener(new String(response.data)).nextValue();
                } catch (ClassCastException ex) {
                    // 响应返回数据不是正确的json格式，直接抛出异常
                    throw new ApiException(dataErrorText);
                } catch (JSONException ex) {
                    throw new ApiException(dataErrorText);
                }
                try {
                    LoginUser user = new LoginUser();

                    JSONObject userData = rootNode.getJSONObject("user");

                    user.id = userData.getString("id");
                    user.token = userData.getString("token");
                    user.loginType = userData.getInt("login_type");
                    // Required here, so a response without bind_user_id fails with the
                    // server-error text even though id and token were read.
                    user.bindUserId = userData.getString("bind_user_id");

                    return user;
                } catch (JSONException ex) {
                    throw new ApiException(resources
                            .getString(R.string.netease_mpay__login_network_err_server));
                }

            } else {
                if (parseError(new String(response.data)).code == 1311) {
                    throw new ApiException(parseError(new String(response.data)).reason,2);
                } else if (parseError(new String(response.data)).code == 1306) {
                    throw new ApiException(parseError(new String(response.data)).reason,4);
                } else {
                    throw new ApiException(parseError(new String(response.data)).reason);
                }
            }
        } catch (HttpClient2.HttpException ex) {
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        }
    }

    /**
     * 注销
     * 
     * @param ursDeviceId
     *            设备ID
     * @param ursDeviceKey
     *            设备通讯密钥
     * @param mpayToken
     *            用户Token
     * @param loginUserId
     *            用户ID
     */
    public void logout(String ursDeviceId, byte[] ursDeviceKey,
            String mpayToken, String loginUserId) throws ApiException {
        // The token goes only inside the encrypted JSON, not as a plain parameter, unlike the info
        // and binding calls.
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/devices/" + ursDeviceId + "/users/" + loginUserId
                + "/logout";
        HashMap<String, String> payload = new HashMap<String, String>();
        payload.put("token", mpayToken);
        // Built from a map rather than put calls, so no JSONException can arise and no catch is
        // needed before encryption.
        JSONObject jsonParams = new JSONObject(payload);

        String str = CodecUtil.encode(AesUtil.encrypt(jsonParams.toString()
                .getBytes(), ursDeviceKey));
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("params", str));
        params.add(new BasicNameValuePair("cv", "a1.13.3"));
        try {
            HttpClient2.HttpResponse2 response = HttpClient2.request(1, url,
                    buildHeaders(), params, 30000, 30000);

            // A 2xx body is not read; returning normally means the server accepted the logout.
            if (response.statusCode != 200 && response.statusCode != 201) {
                throw new ApiException(parseError(new String(response.data)).reason);
            }
        } catch (HttpClient2.HttpException ex) {
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        }
    }
    
     /**
     * 从服务器中获取VIP信息
     * 
     */
    public static final class VipInfo {
        /**
         * Package-private fields filled by fetchUserInfo; credit is an empty string when the
         * server omits it.
         */
        String credit;
        
        // VIP等级
        int vipGrade;
        
        // VIP积分
        int vipScore;
        
        // VIP图标
        String icon;
        
        // 积分范围
        int vipRangeMin;
        int vipRangeMax;
    }

    /**
     * Reads the "/info" resource with opt_fields "vip_info,credit". Login type 1 also sends the
     * username. Server 1306 maps to code 4, and any missing VIP field gives the data-parsing text.
     */
    public VipInfo fetchUserInfo(String userId, String ursDeviceId,
            String mpayToken, String username, int loginType) throws ApiException {
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/devices/" + ursDeviceId + "/users/" + userId
                + "/info";

        ArrayList params = new ArrayList();

        params.add(new BasicNameValuePair("token", mpayToken));
        // opt_fields names the sections requested from the shared "/info" endpoint;
        // fetchExitPopupAds asks the same path for exit_popup_info instead.
        params.add(new BasicNameValuePair("opt_fields", "vip_info,credit"));
        if(loginType == 1) {
            params.add(new BasicNameValuePair("username", username));
        }
        params.add(new BasicNameValuePair("cv", "a1.13.3"));

        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);
        try {
            HttpClient2.HttpResponse2 response = HttpClient2.request(0, url,
                    buildHeaders(), params, 30000, 30000);

            if (response.statusCode != 200 && response.statusCode != 201) {
                if (parseError(new String(response.data)).code == 1306) {
                    throw new ApiException(parseError(new String(response.data)).reason,4);
                }
                throw new ApiException(parseError(new String(response.data)).reason);
            }

            Object obj = null;
            try {
                obj = new JSONTokener(new String(response.data)).nextValue();
            } catch (ClassCastException ex) {
                // 响应返回数据不是正确的json格式，直接抛出异常
                throw new ApiException(dataErrorText);
            } catch (JSONException ex) {
                throw new ApiException(dataErrorText);
            }
            try {
                // A non-object root fails here with ClassCastException, which the outer handler
                // turns into the data-parsing text.
                JSONObject rootNode = (JSONObject) obj;
                JSONObject dataNode = rootNode.getJSONObject("user");
                VipInfo result = new VipInfo();

                result.credit = dataNode.optString("credit");
                // vip_info and all its fields are required, unlike credit above.
                JSONObject vipInfoNode = dataNode.getJSONObject("vip_info");
                result.vipGrade = vipInfoNode.getInt("vip_grade");
                result.vipScore = vipInfoNode.getInt("vip_score");
                result.icon = vipInfoNode.getString("icon");
                // Only the first two entries are read: a range of [100, 500] gives min 100 and max
                // 500. An array with fewer than two entries throws JSONException and the call
                // fails.
                JSONArray rangeNode = vipInfoNode.getJSONArray("range");
                result.vipRangeMin = rangeNode.getInt(0);
                result.vipRangeMax = rangeNode.getInt(1);
                return result;
            } catch (JSONException ex) {
                // json数据中没有正确赋值，抛出异常
                throw new ApiException(dataErrorText);
            }
        } catch (HttpClient2.HttpException ex) {
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        } catch (ClassCastException ex) {
            throw new ApiException(dataErrorText);
        }
    }

    /**
     * 退出游戏弹窗中的广告信息
     *
     */
    public class ExitPopupAd {
        /**
         * Filled by fetchExitPopupAds; all four fields are required in each ad entry that is read.
         */
        public String gameUrl;
        public String picUrl;
        public String product;
        public long expireTime;
    }

    /**
     * 当点击退出游戏按钮, 从服务器获取广告列表
     * @param mpayUserId 用户ID
     * @param ursDeviceId 设备ID
     * @param mpayToken 用户Token
     * @return 最多返回2个游戏广告
     */
    public ArrayList fetchExitPopupAds(String mpayUserId,
            String ursDeviceId, String mpayToken) throws ApiException {
        // Same "/info" path as fetchUserInfo, but no username is sent for any login type.
        String url = AppConfig.mpayServiceBaseUrl + "/games/"
                + gameId + "/devices/" + ursDeviceId + "/users/" + mpayUserId
                + "/info";

        ArrayList params = new ArrayList();

        params.add(new BasicNameValuePair("token", mpayToken));
        params.add(new BasicNameValuePair("opt_fields", "exit_popup_info"));
        params.add(new BasicNameValuePair("cv", "a1.13.3"));

        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);
        try {
            HttpClient2.HttpResponse2 response = HttpClient2.request(0, url,
                    buildHeaders(), params, 30000, 30000);

            if (response.statusCode != 200 && response.statusCode != 201) {
                if (parseError(new String(response.data)).code == 1306) {
                    throw new ApiException(parseError(new String(response.data)).reason,4);
                }
                throw new ApiException(parseError(new String(response.data)).reason);
            }

            JSONObject rootNode = null;
            try {
                rootNode = (JSONObject) new JSONTokener(new String(response.data)).nextValue();
            } catch (ClassCastException ex) {
                // 响应返回数据不是正确的json格式，直接抛出异常
                throw new ApiException(dataErrorText);
            } catch (JSONException ex) {
                throw new ApiException(dataErrorText);
            }
            try {
                JSONObject dataNode = rootNode.getJSONObject("user").getJSONObject("exit_popup_info");

                JSONArray adArray = dataNode.getJSONArray("ad");
                int totalAdCount = adArray.length();
                ArrayList<ExitPopupAd> result = new ArrayList<ExitPopupAd>();

                // Reads at most the first two ads: five entries give two results, and an empty
                // array gives an empty list. A bad entry among the first two fails the whole call.
                for (int i = 0; i < totalAdCount && i < 2; ++i) {
                    JSONObject adNode = adArray.getJSONObject(i);
                    ExitPopupAd currentAd = new ExitPopupAd();

                    currentAd.gameUrl = adNode.getString("game_url");
                    currentAd.picUrl = adNode.getString("pic_url");
                    currentAd.product = adNode.getString("product");
                    // expire_time must be numeric; it is stored as given and not compared with the
                    // clock here.
                    currentAd.expireTime = adNode.getLong("expire_time");

                    result.add(currentAd);
                }

                return result;
            } catch (JSONException ex) {
                // json数据中没有正确赋值，抛出异常
                throw new ApiException(resources
                        .getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (HttpClient2.HttpException ex) {
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        }
    }

    /** 
     * 创建充值订单
     * @param mpayId
     * @param mpayToken
     * @param price
     * @return 订单id
     */
    public String createDepositOrder(String mpayId, String mpayToken,
            String price) throws ApiException {
        // Posts to deposit/orders with the price string as given; unlike getEcardBalance, no
        // formatting is applied.
        String url = AppConfig.mpayServiceBaseUrl + "/games/" + gameId
                + "/deposit/orders";
        ArrayList params = new ArrayList();

        params.add(new BasicNameValuePair("id", mpayId));
        params.add(new BasicNameValuePair("token", mpayToken));
        params.add(new BasicNameValuePair("price", price));
        params.add(new BasicNameValuePair("cv", "a1.13.3"));

        String dataErrorText = resources
                .getString(R.string.netease_mpay__login_network_err_data_parsing);
        try {
            // 2. 向服务器发起交易请求
            HttpClient2.HttpResponse2 response = HttpClient2.request(1, url,
                    buildHeaders(), params, 30000, 30000);
            // 1306 becomes code 4; other server errors carry code 0.
            if (response.statusCode != 200 && response.statusCode != 201) {
                if (parseError(new String(response.data)).code == 1306) {
                    throw new ApiException(parseError(new String(response.data)).reason,4);
                }
                throw new ApiException(parseError(new String(response.data)).reason);
            }

            JSONObject rootNode = null;
            try {
                rootNode = (JSONObject) new JSONTokener(new String(response.data)).nextValue();
            } catch (ClassCastException ex) {
                // 响应返回数据不是正确的json格式，直接抛出异常
                throw new ApiException(dataErrorText);
            } catch (JSONException ex) {
                throw new ApiException(dataErrorText);
            }

            // 3. 解析服务器响应的订单id
            try {
                // Returns order.id, which the caller then uses as the uOrderId of the payment
                // methods.
                return rootNode.getJSONObject("order").getString("id");
            } catch (JSONException ex) {
                // json数据中没有正确赋值，抛出异常
                throw new ApiException(resources
                        .getString(R.string.netease_mpay__login_network_err_server));
            }
        } catch (HttpClient2.HttpException ex) {
            throw new ApiException(getErrorMessage(ex.getErrorCode()));
        }
    }

    /**
     * 查询点卡余额
     * @param mpayId 用户ID
     * @param mpayToken 用户Token
     * @param price 价格(元)
     * @return 点卡可用时返回余额，否则返回null
     */
    public Integer getEcardBalance(String mpayId, String mpayToken,
            String price) {
        // Reports failures through a null return only; no ApiException is thrown.
        String url = AppConfig.mpayServiceBaseUrl + "/games/" + gameId
                + "/pay_methods";
        ArrayList params = new ArrayList();

        params.add(new BasicNameValuePair("id", mpayId));
        params.add(new BasicNameValuePair("token", mpayToken));
        // The price is reformatted to two decimals: "6" becomes "6.00" and "0.5" becomes "0.50".
        // Double.valueOf throws NumberFormatException for text that is not a number, and that
        // exception is not caught here.
        params.add(new BasicNameValuePair("price", new DecimalFormat("#0.00")
                .format(Double.valueOf(price))));
        params.add(new BasicNameValuePair("cv", "a1.13.3"));

        // Only Content-type is sent, without the Accept-Language and User-agent from buildHeaders.
        HashMap headers = new HashMap();
        headers.put("Content-type", "application/x-www-form-urlencoded");

        try {
            HttpClient2.HttpResponse2 res = HttpClient2.request(0, url, headers, params,
                    30000, 30000);

            // Only 200 counts as success here; a 201 also returns null, unlike the other methods.
            if (res.statusCode != 200) {
                return null;
            }

            JSONObject rootData = (JSONObject) new JSONTokener(new String(
                    res.data)).nextValue();
            JSONObject jsonPayMethods = rootData
                    .getJSONObject("pay_methods");
            JSONObject jsonEcard = jsonPayMethods.getJSONObject("ecard");
            boolean isEcardEnable = jsonEcard.getBoolean("enabled");

            if (isEcardEnable) {
                // opt returns null when balance is absent, and the cast passes null through. A
                // non-integer value such as 12.5 is a Double, fails the cast and ends in the
                // ClassCastException branch, also giving null.
                return (Integer) jsonEcard.opt("balance");
            }

        } catch (HttpClient2.HttpException e) {
        } catch (JSONException e) {
            // Only JSON errors are logged; transport and cast failures return null without a log
            // entry.
            ErrorLogger.logMessage(e.getMessage());
        } catch (ClassCastException ex) {
        }

        // Also reached when ecard is disabled, so a null result does not tell the caller why no
        // balance is available.
        return null;
    }
}
