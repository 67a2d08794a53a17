/*
 * Robolectric tests that drive WeiChatSDK the way the game does: exeSDKFun with type 5 (login), 2
 * (pay), 3 (share) and 6 (create order), plus callSdkFunctionFromTs for the script side.
 * WeChatAppStandIn records each request the SDK sends to WeChat and answers it through
 * WXEntryActivity, and GameServerStandIn serves the HTTP endpoints. Each test starts with a fresh
 * game activity, the singleton SDK reloaded with the shared listener, and its own server, which is
 * stopped afterwards. GameListener.await runs the UI looper until the SDK reports, so the order is
 * always call the SDK, answer WeChat if needed, then await.
 */
package com.brivelor.sdk.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import com.happyPlay.sdk.bean.SDKBean;
import com.happyPlay.sdk.bean.SDKPayBean;
import com.happyPlay.sdk.bean.SDKShareBean;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.ExampleGameHost;
import standin.ExampleGameHost.GameListener;
import standin.GameServerStandIn;
import standin.WeChatAppStandIn;

@RunWith(RobolectricTestRunner.class)
public class WeiChatSDKTest
{
    private static final String MCH_ID = "1900000109";
    private Activity game;
    private WeChatAppStandIn weChat;
    private GameServerStandIn server;
    /**
     * The SDK keeps a reference to the listener, so a test that replaces this field must also hand
     * the new one over with setReqListener.
     */
    private GameListener listener = new GameListener();
    private WeiChatSDK sdk;

    @Before
    public void startGame() throws Exception
    {
        game = ExampleGameHost.startGame();
        weChat = new WeChatAppStandIn(game.getApplication(), WXEntryActivity.class);
        server = new GameServerStandIn(ExampleGameHost.MD5_KEY, MCH_ID);
        // The singleton is reused across tests, but load hands it the activity, arguments, MD5 key
        // and listener again and calls initSDK each time.
        sdk = ExampleGameHost.load(WeiChatSDK.getInstance(), game, listener);
        // Clears the activities started during setup, so getNextStartedActivity later sees only
        // what the test itself caused, such as the game coming back.
        shadowOf(game.getApplication()).clearNextStartedActivities();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /**
     * loginUrlPath receives WeChat's code, and loginTokenUrlPath is the endpoint a saved account
     * logs in through (see the /token hit count in savedAccountLogsInThroughItsRefreshToken).
     */
    private SDKBean loginBean(String path)
    {
        SDKBean bean = new SDKBean();
        bean.getParam().put("loginUrlPath", path);
        bean.getParam().put("loginTokenUrlPath", server.url("/token"));
        return bean;
    }

    /** The game asks for a login and the player answers WeChat; returns what the game was told. */
    private String login(SDKBean bean, int errCode) throws Exception
    {
        sdk.exeSDKFun(5, bean);
        BaseReq req = weChat.nextRequest();
        // A login must reach WeChat as a SendAuth.Req; any other request means the SDK did not
        // start an authorisation.
        assertTrue(req instanceof SendAuth.Req);
        weChat.answer(req, errCode);
        return listener.await();
    }

    /**
     * orderLink (/order) is the endpoint for create order (type 6), and ExURL2 (/prepay) is the
     * endpoint for pay (type 2). gameid 7 and goodsID gold500 give the expected cp order id prefix
     * "wx7_gold500_", and orderno gives the expected prepay id prefix "wx20160428150003587".
     */
    private SDKPayBean payBean()
    {
        SDKPayBean pay = new SDKPayBean();
        pay.setGameid(7);
        pay.getPlayer().setId(666666);
        pay.getGoodBean().setTcname("500 gold");
        pay.setGoodsID("gold500");
        pay.setOrderLink(server.url("/order"));
        pay.getChannelInfo().setExURL2(server.url("/prepay"));
        pay.setOrderno("20160428150003587");
        pay.setMoney(50);
        return pay;
    }

    @Test
    public void startRegistersTheApiAndTakesTheSecret()
    {
        assertTrue(sdk.getIsInit());
        assertNotNull(sdk.getMsgApi());
        assertEquals("example-app-secret", sdk.getAPP_SECRET());
        // initSDK is expected to send WeChat's app-register broadcast; the loop ORs over every
        // broadcast, so its position among them does not matter.
        boolean registered = false;
        for (Intent sent : shadowOf(game.getApplication()).getBroadcastIntents())
            registered |= "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(sent.getAction());
        assertTrue(registered);
    }

    @Test
    public void loginSendsWeChatsCodeToTheServer() throws Exception
    {
        // A first login is expected to report isNewUser "true" and to leave a refresh token stored
        // in the SDK.
        assertEquals("success", login(loginBean(server.url("/login")), BaseResp.ErrCode.ERR_OK));
        assertTrue(listener.rsp.getUserName().startsWith("wx"));
        assertNotNull(listener.rsp.getUserPw());
        assertEquals("true", listener.rsp.getParam().get("isNewUser"));
        assertNotNull(listener.rsp.getParam().get("weiChatCode"));
        assertFalse(sdk.getRefreshToken().isEmpty());

        // Clears the saved account so the next login goes to WeChat instead of the refresh token.
        // The listener is also replaced, because await returns at once while event is still set
        // from the first login.
        sdk.saveAccountInfo("", "", "");
        listener = new GameListener();
        sdk.setReqListener(listener);
        SDKBean codeOnly = loginBean(server.url("/login"));
        // With isGetCode "1" the game only gets WeChat's code: no user name, and the server's
        // /login is not hit a second time (the count stays 1).
        codeOnly.getParam().put("isGetCode", "1");
        assertEquals("success", login(codeOnly, BaseResp.ErrCode.ERR_OK));
        assertNotNull(listener.rsp.getParam().get("weiChatCode"));
        assertNull(listener.rsp.getUserName());
        assertEquals(1, server.hits("/login"));
    }

    @Test
    public void savedAccountLogsInThroughItsRefreshToken() throws Exception
    {
        login(loginBean(server.url("/login")), BaseResp.ErrCode.ERR_OK);
        String user = listener.rsp.getUserName();

        GameListener restarted = new GameListener();
        // A new instance rather than the singleton stands in for a restarted game. It is expected
        // to find the saved account, so no WeChat request is sent, and it logs in once through
        // /token with the same user and isNewUser "false".
        WeiChatSDK fresh = ExampleGameHost.load(new WeiChatSDK(), game, restarted);
        fresh.exeSDKFun(5, loginBean(server.url("/login")));
        assertEquals("success", restarted.await());
        assertNull(weChat.nextRequest());
        assertEquals(user, restarted.rsp.getUserName());
        assertEquals("false", restarted.rsp.getParam().get("isNewUser"));
        assertEquals(1, server.hits("/token"));

        GameListener refused = new GameListener();
        fresh.setReqListener(refused);
        // Saving a refresh token the server never issued makes the token login fail. The SDK is
        // then expected to clear the refresh token, and a further new instance reads an empty open
        // id, so the clearing also reaches what is persisted.
        fresh.saveAccountInfo("not-issued", fresh.getAccessToken(), fresh.getOpenID());
        fresh.exeSDKFun(5, loginBean(server.url("/login")));
        assertEquals("failed", refused.await());
        assertEquals("", fresh.getRefreshToken());
        assertEquals("", ExampleGameHost.load(new WeiChatSDK(), game, refused).getOpenID());
    }

    @Test
    public void shareSendsTheWebPageWithAThumbnail() throws Exception
    {
        File pic = new File(game.getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(pic))
        {
            // A 300x200 picture; the assertions below expect a 150x100 thumbnail, i.e. both sides
            // halved with the aspect ratio kept.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SDKShareBean share = new SDKShareBean();
        share.setShareType(0);
        share.setImgType(1);
        share.setPicPath(pic.getPath());
        share.setTitle("title");
        share.setContents("contents");
        share.setLink("https://example.com/game");
        // Scene "1" is expected to map to WXSceneTimeline; the script bridge test shows scene 0
        // giving WXSceneSession.
        share.getParam().put("scene", "1");
        sdk.exeSDKFun(3, share);

        SendMessageToWX.Req req = (SendMessageToWX.Req) weChat.nextRequest();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://example.com/game", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("title", req.message.title);
        assertEquals("contents", req.message.description);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(150, thumb.getWidth());
        assertEquals(100, thumb.getHeight());
    }

    @Test
    public void createOrderReportsTheOrderIds() throws Exception
    {
        sdk.exeSDKFun(6, payBean());
        assertEquals("success", listener.await());
        assertNotNull(listener.rsp.getOrderid());
        // Expected form: "wx" + gameid 7 + "_" + goodsID + "_", then a suffix the test does not
        // check.
        assertTrue(listener.rsp.getCpOrderid().startsWith("wx7_gold500_"));
        assertNull(listener.rsp.getErrorStr());
    }

    @Test
    public void paySendsTheServersPrepayOrderToWeChat() throws Exception
    {
        login(loginBean(server.url("/login")), BaseResp.ErrCode.ERR_OK);
        sdk.exeSDKFun(2, payBean());
        PayReq[] sent = new PayReq[1];
        // The prepay answer comes back on the UI thread after an HTTP round trip, so the UI is run
        // until WeChat has a request. The one-element array carries the request out of the lambda,
        // which cannot assign a local variable.
        ExampleGameHost.runUiUntil(() -> (sent[0] = (PayReq) weChat.nextRequest()) != null);
        PayReq req = sent[0];
        assertNotNull(req);
        assertEquals(sdk.getAppid(), req.appId);
        assertEquals(MCH_ID, req.partnerId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertTrue(req.prepayId.startsWith("wx20160428150003587"));
        assertNotNull(req.sign);
    }

    @Test
    public void scriptBridgeHandsOnCodePaysAndShares() throws Exception
    {
        // Script-side login hands the code back through a pending result with request code 1212.
        // GameActivity turns that pending result into a broadcast, so the last broadcast carries
        // type 5 and the code under "weiChartCode".
        sdk.callSdkFunctionFromTs(5, "");
        weChat.answer(weChat.nextRequest(), BaseResp.ErrCode.ERR_OK);
        assertEquals(1212, ((ExampleGameHost.GameActivity) game).resultRequest);
        List<Intent> sent = shadowOf(game.getApplication()).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertEquals(5, result.getIntExtra("type", 0));
        assertNotNull(result.getStringExtra("weiChartCode"));

        // Script type 1 is pay; the JSON fields are expected to go straight into the PayReq, e.g.
        // prepayId "wx201" and mchId "m" as partnerId.
        sdk.callSdkFunctionFromTs(1, "{\"prepayId\":\"wx201\",\"sign\":\"S\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"mchId\":\"m\"}");
        PayReq pay = (PayReq) weChat.nextRequest();
        assertEquals("wx201", pay.prepayId);
        assertEquals("m", pay.partnerId);

        // Share type 2 with an empty picPath and link is expected to send a plain text object with
        // "hello".
        sdk.callSdkFunctionFromTs(3, "{\"scene\":0,\"shareType\":2,\"title\":\"t\",\"picPath\":\"\",\"contents\":\"hello\",\"link\":\"\"}");
        SendMessageToWX.Req share = (SendMessageToWX.Req) weChat.nextRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, share.scene);
        assertEquals("hello", ((WXTextObject) share.message.mediaObject).text);
    }

    @Test
    public void subscribeMessageAsksWeChat()
    {
        // The surrounding spaces are expected to be trimmed from the template id before it reaches
        // WeChat.
        sdk.getGzhOpenId(" template-1 ");
        String[] asked = WeChatAppStandIn.subscribeRequests.get(0);
        assertEquals(sdk.getAppid(), asked[0]);
        assertEquals("100", asked[2]);
        assertEquals("template-1", asked[3]);
    }

    @Test
    public void entryScreenHandsTheReplyOnAndBringsTheGameBack() throws Exception
    {
        sdk.exeSDKFun(5, loginBean(server.url("/login")));
        // A cancelled answer is reported as onCancel. The entry screen shows a single content
        // view, finishes itself and starts the game's launcher activity again.
        ActivityController<? extends Activity> entry = weChat.answer(weChat.nextRequest(), BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("cancel", listener.event);
        assertEquals(1, ((ViewGroup) entry.get().findViewById(android.R.id.content)).getChildCount());
        assertTrue(entry.get().isFinishing());
        Intent back = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(ExampleGameHost.GameActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void loginFailsOnDenialRefusalAndBadReplies() throws Exception
    {
        // Both a denied authorisation and a failed send are reported as onFailed; event is reset
        // before each call so await waits for a new report.
        assertEquals("failed", login(loginBean(server.url("/login")), BaseResp.ErrCode.ERR_AUTH_DENIED));
        listener.event = null;
        assertEquals("failed", login(loginBean(server.url("/login")), BaseResp.ErrCode.ERR_SENT_FAILED));

        listener.event = null;
        // With an MD5 key that does not match the server's, a successful WeChat answer still ends
        // in onFailed, with the "server returned an error" toast.
        sdk.setWebServerMd5("wrong-key");
        assertEquals("failed", login(loginBean(server.url("/login")), BaseResp.ErrCode.ERR_OK));
        assertEquals("登录失败！服务器返回异常", ShadowToast.getTextOfLatestToast());

        listener.event = null;
        sdk.setWebServerMd5(ExampleGameHost.MD5_KEY);
        // Pointing the login at the order endpoint gives a reply the login cannot use; the single
        // hit shows the request is made once and not retried.
        assertEquals("failed", login(loginBean(server.url("/order")), BaseResp.ErrCode.ERR_OK));
        assertEquals(1, server.hits("/order"));
    }

    @Test
    public void payFailsWhenTheServerRefusesItsSign() throws Exception
    {
        // A mismatched key makes the prepay request fail after one server hit, and nothing is sent
        // to WeChat.
        sdk.setWebServerMd5("wrong-key");
        sdk.exeSDKFun(2, payBean());
        assertEquals("failed", listener.await());
        assertEquals(1, server.hits("/prepay"));
        assertNull(weChat.nextRequest());
    }

    @Test
    public void noServerUrlOnlyShowsAToast() throws Exception
    {
        // Without loginUrlPath the SDK still asks WeChat, and only shows the toast once WeChat
        // answers.
        sdk.exeSDKFun(5, new SDKBean());
        weChat.answer(weChat.nextRequest(), BaseResp.ErrCode.ERR_OK);
        assertEquals("未配置服务器请求地址！", ShadowToast.getTextOfLatestToast());

        SDKPayBean pay = payBean();
        pay.getChannelInfo().setExURL2(null);
        sdk.exeSDKFun(2, pay);
        assertEquals("未配置服务器请求地址！", ShadowToast.getTextOfLatestToast());
        // The SDK never reports here, so await runs its full ten-second limit before returning
        // null.
        assertNull(listener.await());
        assertEquals(0, server.hits("/login") + server.hits("/prepay"));
    }

    @Test
    public void badShareParametersSendNothing()
    {
        // Share type 0 with no picture or title shows the parameter-error toast. Type 2 with an
        // empty title shows a second toast, and type 1 with a missing local file shows the
        // picture-error toast. None of them sends a request to WeChat.
        SDKShareBean share = new SDKShareBean();
        share.setShareType(0);
        sdk.exeSDKFun(3, share);
        assertEquals("参数错误！", ShadowToast.getTextOfLatestToast());
        share.setShareType(2);
        share.setTitle("");
        sdk.exeSDKFun(3, share);
        assertEquals(2, ShadowToast.shownToastCount());

        share.setShareType(1);
        share.setImgType(1);
        share.setPicPath("missing.png");
        sdk.exeSDKFun(3, share);
        assertEquals("分享图片异常！", ShadowToast.getTextOfLatestToast());
        assertNull(weChat.nextRequest());
    }

    @Test
    public void createOrderHandsOnTheServersErrorAndTransportFailure() throws Exception
    {
        SDKPayBean pay = payBean();
        // An empty goodsID makes the server answer with an error text; this is still reported as
        // onSuccess, carrying errorStr and no order id.
        pay.setGoodsID("");
        sdk.exeSDKFun(6, pay);
        assertEquals("success", listener.await());
        assertEquals("missing goodsid", listener.rsp.getErrorStr());
        assertNull(listener.rsp.getOrderid());

        listener.event = null;
        // With the server down the request cannot connect, and the SDK reports onFailed with code
        // -1.
        server.stop();
        sdk.exeSDKFun(6, payBean());
        assertEquals("failed", listener.await());
        assertEquals(-1, listener.code);
    }
}
