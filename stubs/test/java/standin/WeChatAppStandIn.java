// Stand-in for the WeChat app, which these machines lack: a package com.tencent.mm installed into
// Robolectric's package manager, signed as the real OpenSDK expects, with a launcher screen, a pay
// entry and the subscribe-message provider. It reads back what the OpenSDK sent it and answers
// through the OpenSDK's own channel to the game's WeChat entry screen. Pay is billing: a PayReq is
// answered unpaid unless a test's own call sets it paid.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WeChatAppStandIn
{
    public static final String PACKAGE = MMessageActV2.MM_ENTRY_PACKAGE_NAME;

    /** The selection args of each subscribe-message request, as WeChat's provider was asked. */
    public static final List<String[]> subscribeRequests = new ArrayList<String[]>();

    private final Application app;
    private final Class<? extends Activity> entryActivity;
    private boolean paid = false;

    public WeChatAppStandIn(Application app, Class<? extends Activity> entryActivity) throws Exception
    {
        this.app = app;
        this.entryActivity = entryActivity;
        subscribeRequests.clear();
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) sig.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                PACKAGE + ".plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".ui.LauncherUI");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.tencent.mm.sdk.comm.provider";
        Robolectric.buildContentProvider(Provider.class).create(provider);
    }

    /** Billing: only a test's own call makes WeChat report a payment as made. */
    public void setPaid(boolean paid)
    {
        this.paid = paid;
    }

    /** The next request the game sent to WeChat, or null; other started screens are passed over. */
    public BaseReq nextRequest()
    {
        for (Intent sent; (sent = shadowOf(app).getNextStartedActivity()) != null; )
        {
            if (sent.getComponent() == null || !PACKAGE.equals(sent.getComponent().getPackageName()))
                continue;
            Bundle extras = sent.getExtras();
            switch (extras.getInt("_wxapi_command_type"))
            {
                case 1:
                    return new SendAuth.Req(extras);
                case 2:
                    SendMessageToWX.Req share = new SendMessageToWX.Req();
                    share.fromBundle(extras);
                    return share;
                case 5:
                    PayReq pay = new PayReq();
                    pay.fromBundle(extras);
                    return pay;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * The player's answer to a request (a BaseResp.ErrCode): WeChat sends its reply to the game's
     * entry screen, which is started and returned. A granted login carries a new WeChat code.
     */
    public ActivityController<? extends Activity> answer(BaseReq req, int errCode)
    {
        BaseResp resp;
        if (req instanceof SendAuth.Req)
        {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.state = ((SendAuth.Req) req).state;
            if (errCode == BaseResp.ErrCode.ERR_OK)
                auth.code = UUID.randomUUID().toString().replace("-", "");
            resp = auth;
        } else if (req instanceof PayReq)
        {
            PayResp pay = new PayResp();
            pay.prepayId = ((PayReq) req).prepayId;
            pay.extData = ((PayReq) req).extData;
            errCode = paid ? errCode : BaseResp.ErrCode.ERR_USER_CANCEL;
            resp = pay;
        } else
        {
            resp = new SendMessageToWX.Resp();
        }
        resp.errCode = errCode;
        resp.transaction = req.transaction;
        return deliver(resp);
    }

    private ActivityController<? extends Activity> deliver(BaseResp resp)
    {
        final Intent[] reply = new Intent[1];
        ContextWrapper weChat = new ContextWrapper(app)
        {
            @Override
            public String getPackageName()
            {
                return PACKAGE;
            }

            @Override
            public void startActivity(Intent intent)
            {
                reply[0] = intent;
            }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entryActivity.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.launchMode = 0;
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", args.token);
        MMessageActV2.send(weChat, args);
        return Robolectric.buildActivity(entryActivity, reply[0]).setup();
    }

    /** WeChat's provider for subscribe messages: it records what it is asked. */
    public static class Provider extends ContentProvider
    {
        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            if (uri.getPath().endsWith("openTypeWebview"))
                subscribeRequests.add(args);
            return null;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }
}
