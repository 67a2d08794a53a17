/*
 * Receives WeChat Open SDK callback intents, forwards each auth response to one static handler
 * that the login utility sets beforehand, and brings the host app's launch activity back to the
 * front.
 */
package com.brivelor.sdk.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.happyPlay.sdk.tools.UtilTools;
import com.brivelor.libsdkweichat.R;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登陆回调页面
 *
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
    /**
     * Static so that a handler set before the SDK starts this activity is seen by that new
     * instance; when it is null the response is not forwarded, but the app is still relaunched.
     */
    private static IWXAPIEventHandler callBackHandler = null;
    private IWXAPI api;
    private static final int TIMELINE_SUPPORTED_VERSION = Build.TIMELINE_SUPPORTED_SDK_INT;

    protected static void setCallBackHandler(IWXAPIEventHandler handler)
    {
        callBackHandler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_entry);
        String wxAppID = UtilTools.getMetaData("WEICHAT_ID", this);
        api = WXAPIFactory.createWXAPI(this, wxAppID, true);

        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent consistent when an existing instance is
        // reused for a new callback.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    public void onReq(BaseReq req)
    {
        switch (req.getType())
        {
            default:
                startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
                this.finish();
                break;
        }
    }

    public void onResp(BaseResp resp)
    {
        // The launch activity is started before the handler runs, and finish afterwards closes
        // this screen whether or not a handler was set.
        startActivity(getPackageManager()
                .getLaunchIntentForPackage(getPackageName()));
        if (callBackHandler != null)
            callBackHandler.onResp(resp);
        this.finish();
    }
}
