package com.brivelor.sdk.weixin;

import com.tencent.mm.opensdk.modelpay.PayReq;

/**
 * 微信支付请求
 *
 */
public class WeiChatOrderNo
{
    /**
     * Builds the WeChat Pay request for a prepay order that the game's server signed.
     */
    public static PayReq genPayReq(WeiChatSDK sdk, String mchId, String sign, String timestamp, String nonceStr,
                                   String prepayId)
    {
        PayReq req = new PayReq();
        req.appId = sdk.getAppid();
        req.partnerId = mchId;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timestamp;
        req.packageValue = "Sign=WXPay";
        req.sign = sign;
        return req;
    }
}
