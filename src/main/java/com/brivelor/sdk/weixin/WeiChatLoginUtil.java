/*
 * Runs WeChat sign-in for the shared WeiChatSDK object: it sends a SendAuth request through the
 * SDK message API after registering a one-shot handler on WXEntryActivity, since the answer comes
 * back through that activity rather than from sendReq. onLogin first checks for a stored refresh
 * token and, if there is one, skips WeChat and posts it to the loginTokenUrlPath server. Otherwise
 * the returned authorization code is either handed straight to the listener or posted to
 * loginUrlPath. Both server requests send a signed JSON body, save the returned tokens through
 * saveAccountInfo, and report to the WeiChatSDK request listener.
 */
package com.brivelor.sdk.weixin;

import android.util.Log;
import android.widget.Toast;

import com.happyPlay.custom.toast.T;
import com.happyPlay.sdk.bean.SDKBean;
import com.happyPlay.sdk.bean.SDKRequestBean;
import com.happyPlay.sdk.tools.Rsa;
import com.happyPlay.sdk.tools.UtilTools;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登陆工具
 *
 */
public class WeiChatLoginUtil
{
    /**
     * Source of the main activity, message API, request listener, stored tokens, app id and
     * signing key; every method here reads through it.
     */
    private WeiChatSDK m_weiChatSdk = null;

    public WeiChatLoginUtil(WeiChatSDK wc)
    {
        m_weiChatSdk = wc;
    }

    /**
     * 获取微信授权code
     */
    public void getWeiChatCode()
    {
        // An authorization request with scope snsapi_userinfo; the code arrives later in
        // onWeiChatCodeResp.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";

        // The handler must be registered before sendReq, and it clears itself after the first
        // response so a later response is not routed back to this flow.
        WXEntryActivity.setCallBackHandler(new IWXAPIEventHandler()
        {
            @Override
            public void onReq(BaseReq req)
            {
            }

            @Override
            public void onResp(BaseResp resp)
            {
                onWeiChatCodeResp(resp);
                WXEntryActivity.setCallBackHandler(null);
            }
        });
        // sendReq only starts the request; the result arrives later through
        // WXEntryActivity.onResp.
        m_weiChatSdk.getMsgApi().sendReq(req);
    }

    /**
     * Maps the response error code: success with a SendAuth.Resp passes the code to
     * getWeichartRelut, user cancel calls onCancel, and denial or any other code calls onFailed,
     * each with 0.
     */
    private void onWeiChatCodeResp(BaseResp resp)
    {
        switch (resp.errCode)
        {
            case BaseResp.ErrCode.ERR_OK:
            {
                if (resp instanceof SendAuth.Resp)
                {
                    SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;
                    String code = sendAuthResp.code;
                    Toast.makeText(m_weiChatSdk.getMainActivity(), "授权成功！", Toast.LENGTH_LONG).show();
                    m_weiChatSdk.getWeichartRelut(5, code);
                } else
                {
                    Toast.makeText(m_weiChatSdk.getMainActivity(), "无法授权！", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                m_weiChatSdk.getReqListener().onCancel(m_weiChatSdk, 0);
                Toast.makeText(m_weiChatSdk.getMainActivity(), "授权取消！", Toast.LENGTH_LONG).show();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                m_weiChatSdk.getReqListener().onFailed(m_weiChatSdk, 0);
                Toast.makeText(m_weiChatSdk.getMainActivity(), "授权失败！", Toast.LENGTH_LONG).show();
                break;
            default:
                m_weiChatSdk.getReqListener().onFailed(m_weiChatSdk, 0);
                break;
        }
    }

    public void onLogin(final SDKBean bean)
    {
        // Tokens saved by an earlier server login; only the refresh token decides which path is
        // taken.
        String refreshToken = m_weiChatSdk.getRefreshToken();
        String openid = m_weiChatSdk.getOpenID();
        String access_token = m_weiChatSdk.getAccessToken();
        // Null and empty both count as no token, e.g. a refresh token of "" leads to a fresh
        // WeChat authorization below.
        boolean isTokenEnable = refreshToken != null && !refreshToken.equals("");
        if (isTokenEnable)
        {
            // Returning here means WeChat is not contacted at all when a refresh token is stored.
            refreshAccessToken(refreshToken, access_token, openid, bean);
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";

        // Same one-shot registration as in getWeiChatCode, but the handler also carries bean so
        // the caller's parameters reach onLoginResp.
        WXEntryActivity.setCallBackHandler(new IWXAPIEventHandler()
        {
            @Override
            public void onReq(BaseReq req)
            {
            }

            @Override
            public void onResp(BaseResp resp)
            {
                onLoginResp(resp, bean);
                WXEntryActivity.setCallBackHandler(null);
            }
        });
        m_weiChatSdk.getMsgApi().sendReq(req);
    }

    private void onLoginResp(BaseResp resp, final SDKBean bean)
    {
        // Stays 0, so every cancel or failure in this method is reported with 0.
        int result = 0;

        switch (resp.errCode)
        {
            case BaseResp.ErrCode.ERR_OK:
            {
                if (resp instanceof SendAuth.Resp)
                {
                    final SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;
                    final String code = sendAuthResp.code;
                    Toast.makeText(m_weiChatSdk.getMainActivity(), "授权成功！", Toast.LENGTH_LONG).show();
                    Log.d("SDKManager", "weiChat code received");
                    // The follow-up work is posted to the main activity's UI thread before either
                    // returning the code or starting the server exchange.
                    m_weiChatSdk.getMainActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // Only presence matters: any non-null value under isGetCode, even
                            // "false", returns the raw code to the listener instead of logging in
                            // to the server.
                            boolean isGetWeiChatCode = bean.getParam().get("isGetCode") != null;
                            if (isGetWeiChatCode)
                            {
                                SDKRequestBean rsp = new SDKRequestBean();
                                HashMap<String, String> retParam = new HashMap<String, String>();
                                retParam.put("weiChatCode", code);
                                rsp.setParam(retParam);

                                m_weiChatSdk.getReqListener().onSuccess(m_weiChatSdk, rsp);
                            } else
                            {
                                requestAccessToken(code, bean);
                            }
                        }
                    });
                } else
                {
                    Toast.makeText(m_weiChatSdk.getMainActivity(), "无法授权！", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                m_weiChatSdk.getReqListener().onCancel(m_weiChatSdk, result);
                Toast.makeText(m_weiChatSdk.getMainActivity(), "授权取消！", Toast.LENGTH_LONG).show();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                m_weiChatSdk.getReqListener().onFailed(m_weiChatSdk, result);
                Toast.makeText(m_weiChatSdk.getMainActivity(), "授权失败！", Toast.LENGTH_LONG).show();
                break;
            default:
                m_weiChatSdk.getReqListener().onFailed(m_weiChatSdk, result);
                break;
        }
    }

    /**
     * True only for a non-null, non-empty key; otherwise it logs an error and returns false, and
     * callers then sign with "" instead.
     */
    private boolean hasWebMD5Key()
    {
        boolean ret = false;
        String md5 = this.m_weiChatSdk.getWebServerMd5();
        if ((md5 != null) && (!md5.equals("")))
        {
            ret = true;
        } else
        {
            Log.e("SDKManager", "未配置网站md5加密key！");
        }
        return ret;
    }

    /**
     * Exchanges stored tokens for fresh account credentials at loginTokenUrlPath; the openid
     * passed in is the one saved with the account and is saved again on success.
     */
    private void refreshAccessToken(String refreshToken, String accessToken, final String openid, SDKBean bean)
    {
        String path = (String) bean.getParam().get("loginTokenUrlPath");
        // A missing path shows a toast and returns before any request, without calling the
        // listener.
        if (path == null)
        {
            Toast.makeText(m_weiChatSdk.getMainActivity(), "未配置服务器请求地址！", Toast.LENGTH_LONG).show();
            return;
        }
        String channelCode = UtilTools.getChannelCode();
        String idfa = UtilTools.getIMEI();
        String appid = this.m_weiChatSdk.getAppid();
        // Seconds since the epoch, truncated to int, e.g. 45678123 ms gives "45678".
        int tTime = (int) (System.currentTimeMillis() / 1000L);
        String timestamp = Integer.toString(tTime);
        // The same list feeds both the signature and the JSON body, so a new field must be added
        // here, before makeSignMd5, or the Sign will not cover it.
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("Timestamp", timestamp));
        list.add(new BasicNameValuePair("OpenId", openid));
        list.add(new BasicNameValuePair("ChannelCode", channelCode));
        list.add(new BasicNameValuePair("Idfa", idfa));
        list.add(new BasicNameValuePair("AccessToken", accessToken));
        list.add(new BasicNameValuePair("RefreshToken", refreshToken));
        list.add(new BasicNameValuePair("AppId", appid));

        String md5 = hasWebMD5Key() ? this.m_weiChatSdk.getWebServerMd5() : "";
        String secSign = Rsa.makeSignMd5(list, md5);

        // Field names in the body match the list names, with Sign added last; a JSONException is
        // only printed and the partly built body is still sent.
        JSONObject jsonParam = new JSONObject();
        try
        {
            for (NameValuePair nv : list)
            {
                jsonParam.put(nv.getName(), nv.getValue());
            }
            jsonParam.put("Sign", secSign);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        String param = jsonParam.toString();
        String promptMsg = "获取鉴权中..";

        UtilTools.HttpResponseCallback callback = new UtilTools.HttpResponseCallback()
        {
            public void success(byte[] data)
            {
                // An empty or missing reply is reported as a failure, not a cancel.
                if ((data == null) || (data.length == 0))
                {
                    Log.e(WeiChatSDK.TAG, "login failed.. data = 0");
                    m_weiChatSdk.getReqListener().onFailed(m_weiChatSdk, 0);
                } else
                {
                    // Decoded with the platform default charset.
                    String jString = new String(data);
                    Log.v("SDKManager", "response length: " + jString.length());
                    try
                    {
                        JSONObject json = new JSONObject(jString);
                        int code = json.getInt("code");
                        // Only negative codes mean failure; 0 and positive values continue on to
                        // read the account fields.
                        if (code < 0)
                        {
                            Log.e(WeiChatSDK.TAG, "login failed.. " + jString);

                            // Saves empty strings for all three tokens; an empty refresh token is
                            // what onLogin treats as no token.
                            m_weiChatSdk.saveAccountInfo("", "", "");
                            T.showAnimErrorToast(m_weiChatSdk.getMainActivity(), "登录失败！服务器返回异常");
                            m_weiChatSdk.getReqListener().onFailed(m_weiChatSdk, 0);
                            return;
                        }
                        // If any of these keys is missing, JSONException is thrown and the catch
                        // below calls onFailed.
                        String userName = json.getString("account");
                        String userPw = json.getString("pwd");
                        boolean isNewUser = json.getBoolean("isReg");
                        String access_token = json.getString("accessToken");
                        String refresh_token = json.getString("refreshToken");

                        // openid is not read from this reply; the value passed in is stored again.
                        m_weiChatSdk.saveAccountInfo(refresh_token, access_token, openid);

                        SDKRequestBean rsp = new SDKRequestBean();
                        rsp.setUserName(userName);
                        rsp.setUserPw(userPw);
                        HashMap<String, String> retParam = new HashMap<String, String>();
                        // isNewUser is sent as the text true or false.
                        retParam.put("isNewUser", Boolean.toString(isNewUser));
                        rsp.setParam(retParam);
                        m_weiChatSdk.getReqListener().onSuccess(m_weiChatSdk, rsp);
                    } catch (JSONException e)
                    {
                        T.showAnimErrorToast(m_weiChatSdk.getMainActivity(), "登录失败！服务器返回异常");
                        m_weiChatSdk.getReqListener().onFailed(m_weiChatSdk, 0);
                    }
                }
            }

            // A transport failure is reported to the listener as a cancel, with a toast, not as
            // onFailed.
            public void failed(int state)
            {
                m_weiChatSdk.getReqListener().onCancel(m_weiChatSdk, 0);
                Toast.makeText(m_weiChatSdk.getMainActivity(), "授权取消！", Toast.LENGTH_LONG).show();
            }
        };
        UtilTools.sendHttpRequestPost(m_weiChatSdk.getMainActivity(), path, param, promptMsg, callback);
    }

    /**
     * Posts the authorization code to loginUrlPath and, on success, returns the account plus the
     * code and saves the reply's tokens and openId for later refresh logins.
     */
    private void requestAccessToken(String code, SDKBean bean)
    {
        String path = (String) bean.getParam().get("loginUrlPath");
        if (path == null)
        {
            Toast.makeText(m_weiChatSdk.getMainActivity(), "未配置服务器请求地址！", Toast.LENGTH_LONG).show();
            return;
        }
        // Copied to a final local because the callback captures it and its own local named code
        // holds the server status.
        final String weiChatCode = code;
        String appid = this.m_weiChatSdk.getAppid();
        String channelCode = UtilTools.getChannelCode();
        String idfa = UtilTools.getIMEI();
        int tTime = (int) (System.currentTimeMillis() / 1000L);
        String timestamp = Integer.toString(tTime);
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("Code", code));
        list.add(new BasicNameValuePair("AppId", appid));
        list.add(new BasicNameValuePair("Idfa", idfa));
        list.add(new BasicNameValuePair("ChannelCode", channelCode));
        // Fewer fields than the refresh request: no OpenId or tokens, only the code to be
        // exchanged.
        list.add(new BasicNameValuePair("Timestamp", timestamp));

        String md5 = hasWebMD5Key() ? this.m_weiChatSdk.getWebServerMd5() : "";
        String secSign = Rsa.makeSignMd5(list, md5);

        JSONObject jsonParam = new JSONObject();
        try
        {
            for (NameValuePair nv : list)
            {
                jsonParam.put(nv.getName(), nv.getValue());
            }
            jsonParam.put("Sign", secSign);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        String param = jsonParam.toString();
        String promptMsg = "请求服务器，获取鉴权中..";

        UtilTools.HttpResponseCallback callback = new UtilTools.HttpResponseCallback()
        {
            public void success(byte[] data)
            {
                // As in the refresh path, empty data is a failure.
                if ((data == null) || (data.length == 0))
                {
                    Log.e(WeiChatSDK.TAG, "login failed.. data = 0");
                    m_weiChatSdk.getReqListener().onFailed(m_weiChatSdk, 0);
                } else
                {
                    String jString = new String(data);
                    Log.v("SDKManager", "response length: " + jString.length());
                    try
                    {
                        JSONObject json = new JSONObject(jString);
                        int code = json.getInt("code");
                        // Unlike the refresh path, a negative code here leaves the saved tokens
                        // unchanged.
                        if (code < 0)
                        {
                            Log.e(WeiChatSDK.TAG, "login failed.. " + jString);
                            T.showAnimErrorToast(m_weiChatSdk.getMainActivity(), "登录失败！服务器返回异常");
                            m_weiChatSdk.getReqListener().onFailed(m_weiChatSdk, 0);
                            return;
                        }
                        String userName = json.getString("account");
                        String userPw = json.getString("pwd");
                        boolean isNewUser = json.getBoolean("isReg");

                        SDKRequestBean rsp = new SDKRequestBean();
                        rsp.setUserName(userName);
                        rsp.setUserPw(userPw);
                        HashMap<String, String> retParam = new HashMap<String, String>();
                        retParam.put("isNewUser", Boolean.toString(isNewUser));
                        // The code is returned alongside the credentials, so the caller receives
                        // it on both the isGetCode path and the server path.
                        retParam.put("weiChatCode", weiChatCode);
                        rsp.setParam(retParam);

                        String refresh_token = json.getString("refreshToken");
                        String access_token = json.getString("accessToken");
                        // Unlike refreshAccessToken, openid is taken from the server reply, and
                        // all three values are saved before onSuccess is called.
                        String openid = json.getString("openId");
                        m_weiChatSdk.saveAccountInfo(refresh_token, access_token, openid);

                        m_weiChatSdk.getReqListener().onSuccess(m_weiChatSdk, rsp);
                    } catch (JSONException e)
                    {
                        T.showAnimErrorToast(m_weiChatSdk.getMainActivity(), "登录失败！服务器返回异常");
                        m_weiChatSdk.getReqListener().onFailed(m_weiChatSdk, 0);
                    }
                }
            }

            // Transport failure is again reported as a cancel.
            public void failed(int state)
            {
                m_weiChatSdk.getReqListener().onCancel(m_weiChatSdk, 0);
                Toast.makeText(m_weiChatSdk.getMainActivity(), "授权取消！", Toast.LENGTH_LONG).show();
            }
        };
        UtilTools.sendHttpRequestPost(m_weiChatSdk.getMainActivity(), path, param, promptMsg, callback);
    }
}
