/*
 * Drives WeChat OAuth login in steps. login checks the context and the ShareConfig credentials,
 * and startWeixinAuth registers the app and sends an auth request tagged with a random state.
 * handleAuthResponse is given WeChat's reply and checks that state before requestAccessToken swaps
 * the code for a token model. fetchUserInfo then loads the profile: in silent mode the listener
 * gets the union id, and otherwise loginWithUserInfo queries the backend account and reports
 * either login or bind success. The listener, the pending state and the silent flag live on the
 * shared instance between these calls, so a new login replaces the values of the one before it.
 */
package com.calsalio.thirdlogin;

import android.app.Activity;
import android.text.TextUtils;

import com.calsalio.basic.model.ApiResult;
import com.calsalio.basic.utils.SharePreferencesUtil;
import com.calsalio.log.Logc;
import com.calsalio.share.model.ShareConfig;
import com.calsalio.thirdlogin.callback.ApiSubscriber;
import com.calsalio.thirdlogin.callback.ThirdLoginListener;
import com.calsalio.thirdlogin.config.ApiConstant;
import com.calsalio.thirdlogin.http.WxAuthStore;
import com.calsalio.thirdlogin.model.HetThirdLoginInfo;
import com.calsalio.thirdlogin.model.QueryResult;
import com.calsalio.thirdlogin.model.WXAuthModel;
import com.calsalio.thirdlogin.model.exception.ApiException;
import com.calsalio.thirdlogin.network.ThirdLoginApi;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

/**
 * 微信授权登录，通过 getInstance() 获取单例
 */
public class WeixinLoginHelper {

    /**
     * accessToken, openId and unionId are filled by requestAccessToken from the token model, and
     * unionId is the id that silent login reports.
     */
    protected String accessToken;

    protected String openId;

    protected String unionId;

    /**
     * Scope sent in each auth request, asking for access to the user profile.
     */
    public static final String SCOPE_USERINFO = "snsapi_userinfo";

    /**
     * Endpoint that exchangeWxCode sends the auth code to, with grant type "authorization_code".
     */
    public static final String ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token";

    public static final String USER_INFO_URL = "https://api.weixin.qq.com/sns/userinfo";

    /**
     * Prefix of every generated state value; it is static, so a constructor given a non-empty
     * value changes it for all instances.
     */
    public static String wxState = "clife_wx_login";//Weixin state .

    private static WeixinLoginHelper instance;
    /**
     * Source of the nonce bytes in newAuthState, shared by all instances.
     */
    private static final SecureRandom STATE_RANDOM = new SecureRandom();
    /**
     * State sent with the latest auth request; handleAuthResponse reads it once, clears it and
     * compares it with the response's state.
     */
    private String pendingState;
    private String appSecret;
    private String appId;
    private IWXAPI wxApi;
    /**
     * Set by startWeixinAuth; later callbacks report to it, so starting a new login replaces the
     * previous listener.
     */
    private ThirdLoginListener loginListener;
    private String headImgUrl;
    private String nickName;
    private String city;
    private int sex = 1;
    /**
     * When true, fetchUserInfo reports the union id through onLoginResult and skips the backend
     * account query.
     */
    private boolean silentLogin = false;
    private ShareConfig shareConfig;


    /**
     * Only a non-empty value replaces the shared prefix; the ShareConfig singleton supplies the
     * app key and redirect URL used by login and the token exchange.
     */
    public WeixinLoginHelper(String wxState) {
        if (!TextUtils.isEmpty(wxState)) {
            this.wxState = wxState;
        }
        shareConfig = ShareConfig.getInstance();

    }

    /**
     * 解析用户信息
     *
     * @param userInfoResponse
     */
    private HetThirdLoginInfo parseUserInfo(String userInfoResponse) {
        String result;
        JSONObject userInfoJson = null;
        try {
            // Each character is encoded as its ISO8859-1 byte and those bytes are decoded as
            // UTF-8, so a UTF-8 body that was read as Latin-1 becomes correct text again, for
            // example a Chinese nickname.
            result = URLDecoder.decode(URLEncoder.encode(userInfoResponse, "ISO8859-1"), "UTF-8");
            userInfoJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // opt* calls return "" or 0 for absent keys, so missing fields do not throw.
        headImgUrl = userInfoJson.optString("headimgurl");
        nickName = userInfoJson.optString("nickname");
        city = userInfoJson.optString("city");
        sex = userInfoJson.optInt("sex");

        HetThirdLoginInfo info = new HetThirdLoginInfo();
        // The returned info's openid holds the union id, not openId, so later backend lookups are
        // keyed on the union id.
        info.setOpenid(unionId);
        info.setNickname(nickName);
        info.setHeadimgurl(headImgUrl);
        info.setCity(city);
        // Sex is stored as a string, for example 2 becomes "2".
        info.setSex(sex + "");

        Logc.printLog("***********", "微信用户信息：" + headImgUrl + "\nnickName:" + nickName + "\ncity:" + city + "\nsex:" + sex, false);
        return info;
    }

    /**
     * Skips a null activity and one already finishing, so the many paths that end here never
     * finish it twice.
     */
    private void finishActivity(Activity context) {
        if (context != null && !context.isFinishing()) {
            context.finish();
        }
    }

    /**
     * Throws rather than calling the listener when a credential is empty; login checks the same
     * values before it calls this.
     */
    private void startWeixinAuth(Activity context, ThirdLoginListener authListener, String weixinAppId, String weixinAppSecret) {
        if (TextUtils.isEmpty(weixinAppId) || TextUtils.isEmpty(weixinAppSecret)) {
            throw new UnsupportedOperationException("the WeixinAppId or weixinAppSecret cannot be null");
        }
        appId = weixinAppId;
        appSecret = weixinAppSecret;
        // The API object is created and registered with the app id before any request is sent; it
        // is kept so getWxApi can return it.
        wxApi = WXAPIFactory.createWXAPI(context, weixinAppId, true);
        wxApi.registerApp(weixinAppId);
        loginListener = authListener;
        // Without WeChat installed, failure code 0 is reported and no request is sent, so
        // pendingState is left unchanged.
        if (!wxApi.isWXAppInstalled()) {
            if (null != authListener) {
                authListener.onFailure(0, "系统检测到您未安装微信");
            }
            Logc.printLog("系统检测到您未安装微信", false);
        } else {
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = SCOPE_USERINFO;
            // A fresh state per request lets handleAuthResponse match the response to this
            // request.
            pendingState = newAuthState();
            req.state = pendingState;
            wxApi.sendReq(req);
        }
    }

    /**
     * Builds prefix + '_' + 32 lowercase hex digits from 16 random bytes, for example prefix
     * "clife_wx_login" gives "clife_wx_login_" followed by 32 hex digits.
     */
    private String newAuthState() {
        byte[] nonce = new byte[16];
        STATE_RANDOM.nextBytes(nonce);
        StringBuilder sb = new StringBuilder(wxState).append('_');
        for (byte b : nonce) {
            // Masking gives a value in 0–255 so each byte becomes exactly two digits: -1 gives
            // "ff" and 10 gives "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Asks the backend whether an account exists for info's openid (the union id), using service
     * type "1" and a progress message; results go to handleLoginResult and errors go to
     * handleError.
     */
    private void loginWithUserInfo(final Activity activity, final HetThirdLoginInfo info) {
        String url = ApiConstant.ThirdApiPath.QUERY_PATH;
        String serType = "1";

        ThirdLoginApi.getInstance().queryThirdAccount(url, info.getOpenid(), serType, activity.getResources()
                .getString(R.string.common_third_wx_logining), activity).subscribe(new Action1<ApiResult<QueryResult>>() {
            @Override
            public void call(ApiResult<QueryResult> result) {
                handleLoginResult(info, activity, result);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleError(activity, throwable);
            }
        });
    }

    /**
     * 申请Token
     *
     * @param authCode
     */
    private void requestAccessToken(final Activity context, String authCode) {
        // Sends the same ShareConfig values that login checked, together with the one-time code
        // and grant type authorization_code, and shows the progress message.
        ThirdLoginApi.getInstance()
                .exchangeWxCode(ACCESS_TOKEN_URL, shareConfig.getAppKey(), shareConfig.getRedirectUrl(), authCode, "authorization_code",
                        context.getResources().getString(R.string.common_third_wx_logining), context)
                .subscribe(new ApiSubscriber() {

                    // A non-null model is saved through WxAuthStore and its ids copied into the
                    // fields before fetchUserInfo starts; a null model reports -1 and finishes.
                    public void handleAuthModel(WXAuthModel authModel) {
                        super.onNext(authModel);
                        if (authModel != null) {
                            WxAuthStore.getInstance().saveAuthModel(authModel);
                            openId = authModel.getOpenid();
                            accessToken = authModel.getAccess_token();
                            unionId = authModel.getUnionid();

                            Logc.printLog("WXAuthModel:" + authModel.toString(), false);

                            fetchUserInfo(accessToken, unionId, openId, context);
                        } else {
                            if (null != loginListener) {
                                loginListener.onFailure(-1, "authModel is null");
                            }
                            finishActivity(context);
                        }
                    }

                    // Errors arriving through ApiSubscriber are reported with the exception's code
                    // and display message, then the activity is finished.
                    @Override
                    protected void handleApiException(ApiException ex) {
                        if (null != loginListener) {
                            loginListener.onFailure(ex.getCode(), ex.getDisplayMessage());
                        }
                        finishActivity(context);
                    }

                    @Override
                    public void onNext(Object o) {
                        // Each emission must be a WXAuthModel, otherwise the cast throws.
                        WXAuthModel authModel = (WXAuthModel) o;
                        handleAuthModel(authModel);
                    }
                });
    }

    /**
     * Calls loginListener without a null check; it is only reached through loginWithUserInfo,
     * which runs only when a listener is set.
     */
    private void handleError(Activity context, Throwable throwable) {
        loginListener.onFailure(-1, throwable.getMessage());
        finishActivity(context);
    }

    /**
     * Code 0 with data marks type "1" on the info and under "loginType" in preferences, then first
     * == 0 gives onLoginSuccess and any other value gives onBindSuccess. Code 0 without data
     * finishes with no callback, and any other code reports that code and msg.
     */
    private void handleLoginResult(final HetThirdLoginInfo hetThirdLoginInfo, final Activity context, ApiResult<QueryResult> result) {
        if (result.getCode() == 0) {
            QueryResult queryResult = result.getData();
            if (null != queryResult) {
                hetThirdLoginInfo.setType("1");
                SharePreferencesUtil.putString(context, "loginType", "1");
                if (queryResult.getFirst() == 0) {
                    loginListener.onLoginSuccess(hetThirdLoginInfo);
                } else {
                    loginListener.onBindSuccess(hetThirdLoginInfo);
                }
            }
            finishActivity(context);
        } else {
            loginListener.onFailure(result.getCode(), result.getMsg());
            finishActivity(context);
        }
    }

    private void fetchUserInfo(final String accessToken, final String unionId, final String openid, final Activity context) {
        // The profile is requested with the access token and openid; the unionId argument is only
        // used in the silent branch.
        ThirdLoginApi.getInstance().getUserInfo(USER_INFO_URL, accessToken, openid, null, context.getResources()
                .getString(R.string.common_third_wx_logining), context)
                .subscribe(new ApiSubscriber() {
                    @Override
                    protected void handleApiException(ApiException ex) {
                        if (null != loginListener) {
                            loginListener.onFailure(ex.getCode(), ex.getDisplayMessage());
                        }
                        finishActivity(context);
                    }

                    public void handleUserInfo(final HetThirdLoginInfo userInfoModel) {
                        if (null != userInfoModel) {
                            Logc.printLog("***********", "微信用户信息：" + userInfoModel.toString(), false);
                            // In silent mode the flow ends here with onLoginResult(unionId, "1");
                            // otherwise it goes on only when a listener is set, and with no
                            // listener nothing further happens.
                            if (isSilentLogin()) {
                                if (null != loginListener) {
                                    loginListener.onLoginResult(unionId, "1");
                                }
                                finishActivity(context);
                            } else if (null != loginListener && userInfoModel != null) {
                                loginWithUserInfo(context, userInfoModel);
                            }
                        }
                    }

                    @Override
                    public void onNext(Object o) {
                        HetThirdLoginInfo info = (HetThirdLoginInfo) o;
                        handleUserInfo(info);
                    }
                });
    }

    /**
     * 获取WeixinLoginHelper对象实例
     */
    public static WeixinLoginHelper getInstance() {
        // Double-checked locking creates one instance, passing the current static prefix to the
        // constructor.
        if (null == instance) {
            synchronized (WeixinLoginHelper.class) {
                if (null == instance) {
                    instance = new WeixinLoginHelper(wxState);
                }
            }
        }
        return instance;
    }

    /**
     * 处理授权码
     *
     * @param resp
     */
    private void onAuthCodeReceived(Activity context, final SendAuth.Resp resp) {
        // resp.code is the one-time auth code that the token exchange consumes.
        requestAccessToken(context, resp.code);
    }

    /**
     * A null context or an empty app key or redirect URL reports -1 and stops; otherwise
     * startWeixinAuth runs with the ShareConfig values.
     */
    public void login(Activity context, ThirdLoginListener listener) {
        String WXAppId = shareConfig.getAppKey();
        String WXAppSecret = shareConfig.getRedirectUrl();
        if (context == null) {
            if (null != listener) {
                listener.onFailure(-1, "context cannot be null ！");
            }
            Logc.printLog("context cannot be null ！！！", false);
        } else if (TextUtils.isEmpty(WXAppId)
                || TextUtils.isEmpty(WXAppSecret)) {
            if (null != listener) {
                listener.onFailure(-1, "context cannot be null ！");
            }
            Logc.printLog("the WXAppId and WXAppSecret cannot be null!!!", false);
        } else {
            startWeixinAuth(context, listener, shareConfig.getAppKey(), shareConfig.getRedirectUrl());
        }
    }

    public void loginWithSilentFlag(Activity activity, ThirdLoginListener listener, boolean silentLogin) {
        // The flag stays on the shared instance, so later plain login calls keep it until it is
        // changed.
        this.silentLogin = silentLogin;
        login(activity, listener);
    }

    /**
     * Maps errCode: -4 denied, -2 cancelled, 0 granted, and any other value fails with the code
     * appended, for example "... errCode = -5"; every failure here reports code 0.
     */
    public void handleAuthResponse(Activity activity, SendAuth.Resp resp) {
        switch (resp.errCode) {
            case -4: // 用户拒绝授权
                if (null != loginListener
                        && activity != null) {
                    loginListener.onFailure(0, activity.getResources().getString(R.string.three_login_auth_failure));
                }
                finishActivity(activity);
                break;
            case -2: // 用户取消登录
                if (null != loginListener
                        && activity != null) {
                    loginListener.onFailure(0, activity.getResources().getString(R.string.three_login_cancel));
                }
                finishActivity(activity);
                break;
            case 0:// 用户同意授权，并拿到了AuthCode用来申请AccessToken
                Logc.printLog("*******", "========ERR_OK,requestWeiXinToken===========", false);
                // With no activity the response is only logged; finishActivity ignores null and
                // pendingState stays set.
                if (null == activity) {
                    Logc.printLog("context is not null", false);
                    finishActivity(activity);

                } else {
                    // The state is cleared before comparing, so each response can match only once;
                    // a missing or different state fails with three_login_failure instead of
                    // exchanging the code.
                    String expectedState = pendingState;
                    pendingState = null;
                    if (expectedState == null || !expectedState.equals(resp.state)) {
                        if (null != loginListener) {
                            loginListener.onFailure(0, activity.getResources().getString(R.string.three_login_failure));
                        }
                        finishActivity(activity);
                    } else {
                        onAuthCodeReceived(activity, resp);
                    }
                }
                break;
            default:// 其他错误，如微信版本不支持
                if (null != loginListener
                        && activity != null) {
                    loginListener.onFailure(0, activity.getResources().getString(R.string.three_login_failure) + " errCode = " + Integer.toString(resp.errCode));
                }
                finishActivity(activity);
                break;
        }
    }

    public void setSilentLogin(boolean silentLogin) {
        this.silentLogin = silentLogin;
    }

    public boolean isSilentLogin() {
        return silentLogin;
    }

    /**
     * Null until startWeixinAuth creates it.
     */
    public IWXAPI getWxApi() {
        return wxApi;
    }
}
