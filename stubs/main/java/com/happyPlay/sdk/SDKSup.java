// Stand-in for the game's SDK framework (com.happyPlay.*), which this repo lacks: the base class
// that the framework loads a plug-in through. Only what the plug-in calls, plus the setters with
// which a host hands its values in.
package com.happyPlay.sdk;

import android.app.Activity;

import com.happyPlay.sdk.bean.SDKBean;
import com.happyPlay.sdk.bean.SDKRequestBean;

import java.util.ArrayList;
import java.util.List;

public abstract class SDKSup
{
    /** What the plug-in reports back to the framework. */
    public interface SDKReqListener
    {
        void onSuccess(SDKSup sdk, SDKRequestBean rsp);

        void onFailed(SDKSup sdk, int code);

        void onCancel(SDKSup sdk, int code);
    }

    private String sdkName;
    private Activity mainActivity;
    private String webServerMd5;
    private SDKReqListener reqListener;
    /** The plug-in's arguments as the host configures them; for WeChat APPID, APP_KEY, APP_SECRET. */
    protected List<String> m_argPar = new ArrayList<String>();

    public abstract boolean initSDK();

    public abstract boolean exeSDKFun(int type, SDKBean sdkBean);

    public void setSdkName(String name) { sdkName = name; }

    public String getSdkName() { return sdkName; }

    public Activity getMainActivity() { return mainActivity; }

    public void setMainActivity(Activity activity) { mainActivity = activity; }

    public void setArgPar(List<String> argPar) { m_argPar = argPar; }

    public String getAppid() { return m_argPar.size() > 0 ? m_argPar.get(0) : ""; }

    public String getKey() { return m_argPar.size() > 1 ? m_argPar.get(1) : ""; }

    public String getWebServerMd5() { return webServerMd5; }

    public void setWebServerMd5(String md5Key) { webServerMd5 = md5Key; }

    public SDKReqListener getReqListener() { return reqListener; }

    public void setReqListener(SDKReqListener listener) { reqListener = listener; }
}
