// The start: an example of the game that loads the plug-in through its SDK framework (the game is
// not on these machines). Under Robolectric, its activity hands WeiChatSDK the values a host gives,
// starts it and logs in with the WeChat app and server stand-ins, then prints what the game was told.
// Run it alone: mvn -B test -Dtest=ExampleGameHost
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.brivelor.sdk.weixin.WXEntryActivity;
import com.brivelor.sdk.weixin.WeiChatSDK;
import com.happyPlay.sdk.SDKSup;
import com.happyPlay.sdk.bean.SDKBean;
import com.happyPlay.sdk.bean.SDKRequestBean;
import com.happyPlay.sdk.tools.UtilTools;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleGameHost
{
    public static final String MD5_KEY = "game-web-md5-key";

    /**
     * The game's own screen, its launcher entry. Robolectric makes no pending results for
     * onActivityResult, so the one handed out here sends the result's data as a broadcast.
     */
    public static class GameActivity extends Activity
    {
        public int resultRequest;

        @Override
        public PendingIntent createPendingResult(int requestCode, Intent data, int flags)
        {
            resultRequest = requestCode;
            return PendingIntent.getBroadcast(this, requestCode, data, flags);
        }
    }

    /** What the plug-in reported to the game: "success", "failed" or "cancel". */
    public static class GameListener implements SDKSup.SDKReqListener
    {
        public String event;
        public SDKRequestBean rsp;
        public int code;

        public void onSuccess(SDKSup sdk, SDKRequestBean rsp) { event = "success"; this.rsp = rsp; }

        public void onFailed(SDKSup sdk, int code) { event = "failed"; this.code = code; }

        public void onCancel(SDKSup sdk, int code) { event = "cancel"; this.code = code; }

        /** Runs the game's UI thread until the plug-in reports, for at most ten seconds. */
        public String await() throws InterruptedException
        {
            runUiUntil(() -> event != null);
            return event;
        }
    }

    /** Runs the game's UI thread until done holds, for at most ten seconds. */
    public static void runUiUntil(BooleanSupplier done) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The game's start: its screen comes up and hands the plug-in what the framework holds. */
    public static GameActivity startGame()
    {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ComponentName launcher = new ComponentName(game, GameActivity.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, main);
        UtilTools.init(game, "10086", "example");
        return game;
    }

    public static WeiChatSDK load(WeiChatSDK sdk, Activity game, SDKSup.SDKReqListener listener)
    {
        sdk.setMainActivity(game);
        sdk.setArgPar(Arrays.asList(UtilTools.getMetaData("WEICHAT_ID", game), "example-app-key", "example-app-secret"));
        sdk.setWebServerMd5(MD5_KEY);
        sdk.setReqListener(listener);
        sdk.initSDK();
        return sdk;
    }

    @Test
    public void run() throws Exception
    {
        GameActivity game = startGame();
        WeChatAppStandIn weChat = new WeChatAppStandIn(game.getApplication(), WXEntryActivity.class);
        GameServerStandIn server = new GameServerStandIn(MD5_KEY, "1900000109");
        GameListener listener = new GameListener();
        WeiChatSDK sdk = load(WeiChatSDK.getInstance(), game, listener);
        System.out.println("initSDK: isInit=" + sdk.getIsInit() + ", appid=" + sdk.getAppid());

        SDKBean login = new SDKBean();
        login.getParam().put("loginUrlPath", server.url("/login"));
        sdk.exeSDKFun(5, login);
        weChat.answer(weChat.nextRequest(), BaseResp.ErrCode.ERR_OK);
        System.out.println("login: " + listener.await() + (listener.rsp == null ? "" : ", user=" + listener.rsp.getUserName()
                + ", password=" + listener.rsp.getUserPw() + ", param=" + listener.rsp.getParam()));
        server.stop();
    }
}
