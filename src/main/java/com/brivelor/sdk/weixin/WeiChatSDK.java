/*
 * Connects the game's SDK layer to the WeChat open API for login, sharing, order creation and
 * payment. initSDK must run first, because it creates and registers msgApi, creates loginUtil_ and
 * loads the saved login tokens. Numbered commands arrive through exeSDKFun from the native side
 * and through callSdkFunctionFromTs from script, and both dispatch to the private builders below.
 * Before each share or pay request is sent with msgApi.sendReq, a handler is registered on
 * WXEntryActivity so that WeChat's reply comes back here. Order creation and prepay lookup go over
 * HTTP through UtilTools, and their results reach the listener returned by getReqListener.
 */
package com.brivelor.sdk.weixin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.happyPlay.custom.toast.T;
import com.happyPlay.sdk.SDKSup;
import com.happyPlay.sdk.bean.SDKBean;
import com.happyPlay.sdk.bean.SDKPayBean;
import com.happyPlay.sdk.bean.SDKRequestBean;
import com.happyPlay.sdk.bean.SDKShareBean;
import com.happyPlay.sdk.tools.Rsa;
import com.happyPlay.sdk.tools.UtilTools;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits getAppid, getKey, getMainActivity, m_argPar, getWebServerMd5 and getReqListener from
 * SDKSup, and every request path here depends on them.
 */
public class WeiChatSDK extends SDKSup{
	
	public static final String TAG = "WeiChatSDK";
	// SDK名字
	public static final String SDK_NAME = "weichat";

	// IWXAPI 是第三方app和微信通信的openApi接口
	private IWXAPI msgApi = null ;

	/**
	 * Overwritten with the bean of each exeSDKFun call before dispatch.
	 */
	private SDKBean commdBean_ = null ;
	private WeiChatLoginUtil loginUtil_ = null ;
	/**
	 * Stays empty unless initSDK finds at least three configured arguments.
	 */
	private String APP_SECRET = "";
		
	public IWXAPI getMsgApi() {
		return msgApi;
	}


	public WeiChatSDK(){
		super();
		super.setSdkName(SDK_NAME);
	}

	private static WeiChatSDK instance ;
	/**
	 * Lazily creates a shared instance on the first call. The public constructor can still produce
	 * further instances, each with its own API handle and tokens.
	 */
	public static WeiChatSDK getInstance(){
		if(instance == null){
			instance = new WeiChatSDK();
		}
		return instance;
	}
	
	@Override
	public boolean initSDK() {
		// The third argument asks the WeChat SDK to check the app signature. registerApp has to
		// succeed before sendReq calls on this handle are useful.
		msgApi = WXAPIFactory.createWXAPI(getMainActivity(), getAppid(), true) ;
		msgApi.registerApp(getAppid());
		loginUtil_=new WeiChatLoginUtil(this);
		// Needs getMainActivity to be non-null already, because the preferences are read from it.
		loadAccountInfo();
		
		//weichat 的值 APPID  APP_KEY  APP_SECRET
		if( m_argPar.size()>=3 )
		{
			setAPP_SECRET(m_argPar.get(2));
		}
		
		
		getAppid();
		getKey();
		
		// Set last, so getIsInit reports true only after the handle, login helper and tokens are
		// in place.
		bisInit=true;
		return true;
	}
	
	
	private boolean bisInit   = false ;	
	public  boolean getIsInit()
	{
		return bisInit;
	}
	
	
	public String getAPP_SECRET() {
		return APP_SECRET;
	}

	public void setAPP_SECRET(String aPP_SECRET) {
		APP_SECRET = aPP_SECRET;
	}

	@Override
	public boolean exeSDKFun(int type , SDKBean sdkBean){
		commdBean_ = sdkBean ;
		// Codes are 5 login, 3 share, 2 pay and 6 create order. Other codes do nothing but still
		// return true. The casts throw ClassCastException if the bean is not the matching
		// subclass.
		switch (type) {
		case 5: // 登录
			onLogin(sdkBean);
			break;
			
	    case 3: // 分享
			shareToWeiChat((SDKShareBean)sdkBean) ;
			break;
			
	    case 2: // 支付
			onPay((SDKPayBean)sdkBean) ;
			break;
			
	    case 6: // 下单
	    	onCreateOrder((SDKPayBean)sdkBean) ;
			break;
			
		default:
			break;
		}
		return true ;
	}
	
	
	/**
	 * Requests a one-off subscribe message for the given template in scene 100 and toasts whether
	 * sendReq was accepted. The reply goes through onShareResp. templateId must be non-null
	 * because it is trimmed.
	 */
	public void getGzhOpenId(String templateId)
	{
		final SubscribeMessage.Req subscribeMsg = new SubscribeMessage.Req();
		subscribeMsg.scene = 100;// 订阅场景
		subscribeMsg.templateID = templateId.trim(); // 模板id
		subscribeMsg.reserved = "sampletest"; // 透传参数
		boolean result =  msgApi.sendReq(subscribeMsg);
		Toast.makeText(getMainActivity(), "sendReq result = " + result, Toast.LENGTH_SHORT).show();
		
		WXEntryActivity.setCallBackHandler(new  IWXAPIEventHandler() {


			@Override
			public void onResp(BaseResp resp) {
				onShareResp(resp);
				WXEntryActivity.setCallBackHandler(null);
			}
			
			@Override
			public void onReq(BaseReq req) {
				
			}
		});
	}
	
	
	
	
	private void onLogin(SDKBean aLoginBean) {
		
		loginUtil_.onLogin(aLoginBean);
	}
	
	
	
	/**
	 * Sends a GET to the bean's order link with game, user, package, channel, pay type and goods
	 * id. The first "result" entry of the JSON reply becomes an SDKRequestBean for the listener.
	 */
	private void onCreateOrder( SDKPayBean aSdkPayBean) {
		
		HashMap<String, Object> infoMap = new HashMap<String, Object>();
		
		// 游戏id
		infoMap.put("GAMEID",  ""+ aSdkPayBean.getGameid()   );
		
		// 用户id
		infoMap.put("USERID",  ""+  aSdkPayBean.getPlayer().getId() );
		
		// 套餐名称
		infoMap.put("TCNAME",  aSdkPayBean.getGoodBean().getTcname() );
		
		// 支付商运营商标识
		infoMap.put("SPID",  UtilTools.getChannelName() ); 

		// 支付方式类型
		infoMap.put("PAYTYPE",  "wx"); 
				
		// 商品id
		infoMap.put("goodsid",  aSdkPayBean.getGoodsID() );
		
		// The parameters sit in a HashMap, so their order in the query string is not fixed. The
		// resulting URL looks like orderLink?GAMEID=1&USERID=2&… in some order.
		String strUrl = aSdkPayBean.getOrderLink() + "?" + UtilTools.mapToUrlGetPar( infoMap) ;
		
		Log.d("SDKManager", "WeiChat onCreateOrder...url_"+ strUrl);
		UtilTools.sendHttpRequestBack( getMainActivity(), strUrl , new UtilTools.HttpResponseCallback() 
		{
			@Override
			public void success(byte[] data) {
				String jsonStr = new String(data);
				/*
				{"result":[{"orderid":"20160428150003587","goodname":"充值500金币","gameid":-1,"userid":666666666,"good_price":50,"money":50}]}
				*/
				try {
					
					SDKRequestBean  infoReq = new SDKRequestBean() ;
					
					// Only the first element of the "result" array is read. An "error" key there
					// still reaches onSuccess, with only the error string set. A JSON parse
					// failure is printed and reported through onFailed.
					JSONObject	orderJson =	new JSONObject(jsonStr).getJSONArray("result").getJSONObject(0);
					String strError = orderJson.optString("error", null);
					if( strError!= null 	 )
					{				
						infoReq.setErrorStr(strError);
					}
					else
					{
						String strorderid = orderJson.getString("orderid");
						// optString returns "" when outorderid is absent, so the CP order id may
						// be empty while orderid is set.
						String stroutorderid = orderJson.optString("outorderid");
						infoReq.setCpOrderid(stroutorderid);
						infoReq.setOrderid(strorderid);
					}
										
					getReqListener().onSuccess(WeiChatSDK.this, infoReq);
					
				} catch (JSONException e1) {
					e1.printStackTrace();
					getReqListener().onFailed(WeiChatSDK.this, 0);
				}
			}
			@Override
			public void failed(int errCode) {
				getReqListener().onFailed(WeiChatSDK.this, errCode);
			}     
		});
	}
	
	
	/**
	 * Builds AppId=…&ChannelCode=…&OpenId=…&OrderCode=…&Timestamp=…&TotalFee=… with keys in
	 * alphabetical order, then appends getWebServerMd5 straight after TotalFee's value with no
	 * separator. The result is MD5-hashed and upper-cased. Example: order 1, fee 50 and timestamp
	 * 100 give "…&OrderCode=1&Timestamp=100&TotalFee=50" plus the key.
	 */
	private String makeOrderSignMd5(String aOrderCode, String aTotalFee,String aTimestamp) {
				
		StringBuffer strBuilder = new StringBuffer();
		strBuilder.append( "AppId").append( "=");
		strBuilder.append(getAppid());// Appid
		strBuilder.append( "&");
		
		strBuilder.append( "ChannelCode").append( "=");
		strBuilder.append(UtilTools.getChannelCode());//渠道code
		strBuilder.append( "&");
		
		strBuilder.append( "OpenId").append( "=");
		strBuilder.append( getOpenID() );
		strBuilder.append( "&");
		
		strBuilder.append( "OrderCode").append( "=");
		strBuilder.append( aOrderCode );
		strBuilder.append( "&");
		
		strBuilder.append( "Timestamp").append( "=");
		strBuilder.append( aTimestamp );
		strBuilder.append( "&");
		
		strBuilder.append( "TotalFee").append( "=");
		strBuilder.append( aTotalFee );
		strBuilder.append(  getWebServerMd5() );
				
		String appSign = Rsa.getMD5( strBuilder.toString() );    
		
		appSign = appSign.toUpperCase();//字母大写
		return appSign;
	}
	
	
	/**
	 * Posts the signed order fields as JSON to the channel's second extra URL. It reads prepay
	 * data from the reply, builds a PayReq and hands it to WeChat, with the reply routed to
	 * onPayResp.
	 */
	private void reqOrderPrepayId(String aOpenID, SDKPayBean aSdkPayBean) {

		String strPath = aSdkPayBean.getChannelInfo().getExURL2();  
		// Only a null path stops here. An empty string is still posted to.
		if( strPath==null )
		{
			Toast.makeText(getMainActivity(), "未配置服务器请求地址！", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Seconds since the epoch, cast to int, so 1700000000123 ms becomes "1700000000". The same
		// string is used in both the JSON and the signature.
		long t = System.currentTimeMillis()/1000;
		String timestamp = Integer.toString((int)t);
		
		JSONObject listData = new JSONObject();
		try {
			// 订单号
			listData.put("OrderCode", aSdkPayBean.getOrderno() );
			// Appid
			listData.put("AppId", getAppid());
			//渠道code
			listData.put("ChannelCode", UtilTools.getChannelCode() );
			//时间戳,从1970年1月1日00:00:00至今的秒数,即当前的时间
			listData.put("Timestamp", timestamp);
			//金额
			listData.put("TotalFee", Integer.toString(aSdkPayBean.getMoney())) ;
			//微信用户标识
			listData.put("OpenId", aOpenID)  ;
			// 签名,前面设置好所有的参数后，进行签名计算
			listData.put("Sign", makeOrderSignMd5(aSdkPayBean.getOrderno(), Integer.toString(aSdkPayBean.getMoney()), timestamp) );
		} catch (JSONException e1) {
			// After a put fails, the partly filled object is still serialised and posted.
			e1.printStackTrace();
		}
		
		
		String jsonData = listData.toString();
	
		UtilTools.HttpResponseCallback htpCallback = new UtilTools.HttpResponseCallback() {
			@Override
			public void success(byte[] data) {
				// An empty or null response is logged and reported through onFailed.
				if(data ==null || data.length==0 )
				{
					Log.e(TAG, "login failed.. data = 0");
					getReqListener().onFailed(WeiChatSDK.this, 0);
					return;
				}
				
				String strResponse = new String(data);
				Log.v("SDKManager", strResponse	);
				try {
							
					JSONObject jsonobject = new JSONObject(strResponse);
					
					// A negative code means failure. A missing code or any missing prepay field
					// throws JSONException and takes the catch path below.
					int errcode = jsonobject.getInt("code");
					if( errcode < 0 ) 
					{
						Log.e(TAG, "login failed.. " + strResponse);
						T.showAnimErrorToast(getMainActivity(), "下单失败！服务器返回异常");	
						getReqListener().onFailed(WeiChatSDK.this, 0);
						return;
					}
					
					
					String prepayId = jsonobject.getString("prepayId");
					String sign = jsonobject.getString("sign");
					String noncestr = jsonobject.getString("noncestr");
					String timestamp = jsonobject.getString("timestamp");
					String mchid = jsonobject.getString("mchId");
					PayReq req = WeiChatOrderNo.genPayReq(WeiChatSDK.this, mchid, sign, timestamp, noncestr, prepayId);
					
					
					// Registered before sendReq so that the reply from WeChat finds it. The
					// handler clears itself after the first response.
					WXEntryActivity.setCallBackHandler(new  IWXAPIEventHandler() {

						@Override
						public void onResp(BaseResp resp) {
							onPayResp(resp);
							WXEntryActivity.setCallBackHandler(null);
						}
						
						@Override
						public void onReq(BaseReq req) {
							
						}
					});
			
					// 请求微信支付
					msgApi.sendReq(req);
					
				} catch (JSONException e) {
					
					T.showAnimErrorToast( getMainActivity() , "下单失败！服务器返回异常");
					getReqListener().onFailed(WeiChatSDK.this, 0);
					return;
				}
			}
			@Override
			public void failed(int errCode) {
				T.showAnimErrorToast(getMainActivity(), "下单失败！");
				// A transport failure is reported to the listener as a cancel, not as a failure.
				getReqListener().onCancel(WeiChatSDK.this, 0);
			}
		};
		//微信下单服务器地址
		UtilTools.sendHttpRequestPost(getMainActivity(),
				strPath, jsonData, "下单中..", htpCallback);
	}
	
	
	
	
	
	

	/**
	 * Uses the open id from the saved login, which is "" if no login was ever saved.
	 */
	private void onPay(SDKPayBean aSdkPayBean) {		
		
		reqOrderPrepayId( getOpenID(), aSdkPayBean );
	}

	
	/**
	 * Joins each pair as name=value&, then appends key= and getKey, then takes the upper-case MD5
	 * hex. For example, [(a,1),(b,2)] signs "a=1&b=2&key=K".
	 */
	private String genAppSign(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=").append(getKey());
		String appSign = UtilTools.encodeMD5MessageDigest(sb.toString().getBytes()).toUpperCase();
		Log.e("orion", appSign);
		return appSign;
	}


	private void onPayResp(BaseResp resp) {
		
		switch (resp.errCode) {
			default:
				break;
		}
	}

	private void onShareResp(BaseResp resp) {
		
		// An auth-denied result is logged. All other results pass silently.
		if( resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED )
		{
			Log.i("SDKManager", String.valueOf(resp.errStr));
		}
	}



	/***************************微信登录*************/
	private String refreshToken = "";
	private String openID = "";
	private String accessToken = "";
	public String getAccessToken() {
		return accessToken;
	}
	/***加载服务帐号信息*/
	protected void loadAccountInfo(){
		// Reads the three tokens from the activity's default preferences. Any missing key yields
		// "".
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getMainActivity() );
		refreshToken = sp.getString("refreshToken", "") ;
		openID = sp.getString("openID", "") ;
		accessToken =  sp.getString("accessToken", "") ;
	}
	/**获取refreshToken*/
	protected String getRefreshToken(){
		return refreshToken;
	}
	
	protected String getOpenID(){
		return openID;
	}
	/**保存服务帐号*/
	@SuppressLint("NewApi")
	protected void saveAccountInfo(String refreshToken, String accessToken,String openid){
		// The fields are updated before the preferences, so the getters return the new values at
		// once.
		this.refreshToken = refreshToken;	
		this.openID = openid;
		this.accessToken = accessToken;
		
		
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getMainActivity() );
		SharedPreferences.Editor et = sp.edit();
		et.putString("accessToken", accessToken);
		et.putString("refreshToken", refreshToken);
		et.putString("openID", openid);
		et.commit();
		et.apply();
	}

	
	
	
	/******************************微信分享**************************/
	
	private void shareToWeiChat(SDKShareBean aShareBean)  
	{
		// A missing or non-numeric "scene" keeps 0, which later selects the chat session. Any
		// other number selects the timeline.
		int nScene = 0;
		Object objScene = aShareBean.getParam().get("scene");
		if( objScene!=null)
		{
			try{
				nScene = Integer.parseInt( objScene.toString() );
			}
			catch(Exception e)
			{
				// 解析失败时使用默认场景0
			}
		}
		
		// Types are 0 webpage, 1 image, 2 text (sending the title), 3 music and 4 video. Unknown
		// types fall back to webpage.
		switch (aShareBean.getShareType())  
		{
		case 0:
			shareToWeiChatUrl( aShareBean.getPicPath(), aShareBean.getImgType(), aShareBean.getTitle(), aShareBean.getContents(), aShareBean.getLink(), nScene );
			break;
		case 1:
			shareToWeiChatImage( aShareBean.getPicPath(), aShareBean.getImgType(), aShareBean.getTitle(), aShareBean.getContents(), nScene );
			break;
		case 2:
			shareToWeiChatText( aShareBean.getTitle(), nScene );
			break;
		case 3:
			shareToWeiChatMusicUrl( aShareBean.getPicPath(), aShareBean.getImgType(), aShareBean.getTitle(), aShareBean.getContents(), aShareBean.getLink(), nScene );
			break;
		case 4:
			shareToWeiChatVideoUrl( aShareBean.getPicPath(), aShareBean.getImgType(), aShareBean.getTitle(), aShareBean.getContents(), aShareBean.getLink(), nScene );
			break;
		default:
			shareToWeiChatUrl( aShareBean.getPicPath(), aShareBean.getImgType(), aShareBean.getTitle(), aShareBean.getContents(), aShareBean.getLink(), nScene );
			break;
		}
	}

	/**
	 * An empty or null URL is rejected with a toast. A picture is optional and only supplies the
	 * thumbnail.
	 */
	private void shareToWeiChatUrl( String aPic,int aPicType, String aTitle, String aContents, String aUrl, int aScene ) {
		
		if( aUrl == null || aUrl.equals(""))
		{	
			Toast.makeText( getMainActivity(),"参数错误！", Toast.LENGTH_LONG).show();
			return;
		}
		
		WXWebpageObject webpage = new WXWebpageObject(aUrl);
		WXMediaMessage msg = new WXMediaMessage();
		// For picture type 2 this downloads the image on the calling thread before anything is
		// sent.
		Bitmap sharePic = makeShareBitmap(aPic,aPicType);
		if (sharePic != null) {
			Bitmap thumb = makeThumbBitmap(sharePic);
			msg.setThumbImage(thumb);
		}
		msg.title = aTitle;
		msg.description = aContents;
		msg.mediaObject = webpage;
		

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// Scene 0 sends to a chat session. Every other value posts to the timeline.
		if ( aScene == 0 ) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		
		// Registered before sendReq and cleared by itself after the first response, which is
		// passed to onShareResp.
		WXEntryActivity.setCallBackHandler(new  IWXAPIEventHandler() {

			@Override
			public void onResp(BaseResp resp) {
				onShareResp(resp);
				WXEntryActivity.setCallBackHandler(null);
			}
			
			@Override
			public void onReq(BaseReq req) {
				
			}
		});
		
		msgApi.sendReq(req);
		
		

	}

	/**
	 * Without a decodable picture nothing is sent and a toast is shown. The full bitmap becomes
	 * the payload, and a scaled copy becomes the thumbnail.
	 */
	private void shareToWeiChatImage( String aPic, int aPicType, String aTitle, String aContents,  int aScene ) {
		WXMediaMessage msg = new WXMediaMessage();
		Bitmap sharePic =  makeShareBitmap(aPic,aPicType);
		if (sharePic != null) {
			Bitmap thumb = makeThumbBitmap(sharePic);
			msg.setThumbImage(thumb);
			WXImageObject imageObject = new WXImageObject(sharePic);
			msg.title = aTitle;
			msg.description = aContents ;
			msg.mediaObject = imageObject;
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("image");
			req.message = msg;
			if ( aScene == 0 ) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}

			WXEntryActivity.setCallBackHandler(new  IWXAPIEventHandler() {

				@Override
				public void onResp(BaseResp resp) {
					onShareResp(resp);
					WXEntryActivity.setCallBackHandler(null);
				}
				
				@Override
				public void onReq(BaseReq req) {
					
				}
			});
			
			
			msgApi.sendReq(req);
		} else {
			Toast.makeText( getMainActivity(), "分享图片异常！", Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Null or empty text is rejected. The same text serves as both the payload and the
	 * description.
	 */
	private void shareToWeiChatText(String aText , int aScene) {
		if( aText == null || aText.equals(""))
		{	
			Toast.makeText( getMainActivity(),"参数错误！", Toast.LENGTH_LONG).show();
			return;
		}
		
		WXTextObject textObj = new WXTextObject();
		textObj.text = aText;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = aText;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		if ( aScene == 0 ) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}

		WXEntryActivity.setCallBackHandler(new  IWXAPIEventHandler() {

			@Override
			public void onResp(BaseResp resp) {
				onShareResp(resp);
				WXEntryActivity.setCallBackHandler(null);
			}
			
			@Override
			public void onReq(BaseReq req) {
				
			}
		});
		
		msgApi.sendReq(req);


	}

	/**
	 * Needs a non-empty music URL. Title, description and thumbnail are attached as with webpages.
	 */
	private void shareToWeiChatMusicUrl(String aPic, int aPicType, String aTitle, String aContents, String aMusicUrl, int aScene){
		if( aMusicUrl == null || aMusicUrl.equals(""))
		{	
			Toast.makeText( getMainActivity(),"参数错误！", Toast.LENGTH_LONG).show();
			return;
		}
		
		WXMusicObject music = new WXMusicObject();
		music.musicUrl = aMusicUrl;
		WXMediaMessage msg = new WXMediaMessage();
		Bitmap sharePic = makeShareBitmap(aPic,aPicType);
		if (sharePic != null) {
			Bitmap thumb = makeThumbBitmap(sharePic);
			msg.setThumbImage(thumb);
		}
		msg.title = aTitle;
		msg.description = aContents;
		msg.mediaObject = music;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("music");
		req.message = msg;
		if ( aScene == 0 ) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		
		WXEntryActivity.setCallBackHandler(new  IWXAPIEventHandler() {

			@Override
			public void onResp(BaseResp resp) {
				onShareResp(resp);
				WXEntryActivity.setCallBackHandler(null);
			}
			
			@Override
			public void onReq(BaseReq req) {
				
			}
		});
		
		msgApi.sendReq(req);


	}

	/**
	 * Needs a non-empty video URL. Otherwise it mirrors the music share with a WXVideoObject.
	 */
	private void shareToWeiChatVideoUrl(String aPic, int aPicType, String aTitle, String aContents, String aVideoUrl, int aScene) {
		
		
		if( aVideoUrl == null || aVideoUrl.equals(""))
		{	
			Toast.makeText( getMainActivity(),"参数错误！", Toast.LENGTH_LONG).show();
			return;
		}
		
		WXVideoObject video = new WXVideoObject();
		video.videoUrl = aVideoUrl;
		WXMediaMessage msg = new WXMediaMessage();
		Bitmap sharePic = makeShareBitmap(aPic,aPicType);
		if (sharePic != null) {
			Bitmap thumb = makeThumbBitmap(sharePic);
			msg.setThumbImage(thumb);
		}
		msg.title = aTitle;
		msg.description = aContents;
		msg.mediaObject = video;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("video");
		req.message = msg;
		if ( aScene == 0 ) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}

		WXEntryActivity.setCallBackHandler(new  IWXAPIEventHandler() {

			@Override
			public void onResp(BaseResp resp) {
				onShareResp(resp);
				WXEntryActivity.setCallBackHandler(null);
			}
			
			@Override
			public void onReq(BaseReq req) {
				
			}
		});
		
		msgApi.sendReq(req);


	}
	//根据图片路径生成分享图片
	private Bitmap makeShareBitmap( String aPicUrl, int aPicType) {
		
		//1 SDK_COMM_IMAGE_TYPE_LOCAL = 1 本地
		//2 SDK_COMM_IMAGE_TYPE_NETWORK = 2 网络
		
		Bitmap sharePic = null ;
		// Type 2 opens the string as a URL. Type 1 treats it as a file path, falling back to an
		// asset name. Any other type returns null, and so does any load error.
		if(aPicType == 2)
		{
			try 
			{
				URL url = new URL(aPicUrl);
				InputStream in = url.openStream();
				sharePic = BitmapFactory.decodeStream(in);
				in.close();

			} catch (MalformedURLException e) {
				Log.e("shareToWeiChat", "error", e);
			} catch (IOException e) {
				Log.e("shareToWeiChat", "error", e);
			}
		} 
		else if (aPicType == 1) 
		{
			if( aPicUrl==null || "".equals(aPicUrl) )
				return null;
			
			File file = new File( aPicUrl );
			// When no such file exists, the same string is tried as a path inside the APK's
			// assets.
			if( file.exists()  ==false )
			{
				AssetManager am = getMainActivity().getAssets();
				try {
					InputStream in = am.open( aPicUrl );
					sharePic = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			} 
			else 
			{
				sharePic = BitmapFactory.decodeFile(aPicUrl);
			}
		}
		
		return sharePic;
	}

	private Bitmap makeThumbBitmap(Bitmap sharePic) {
		
		int THUMB_SIZE = 150;
		// The width is fixed at 150 and the height keeps the aspect ratio: 600×400 gives 150×100.
		Bitmap thumbPic = Bitmap.createScaledBitmap(sharePic, THUMB_SIZE,  (int) ((float)sharePic.getHeight() / sharePic.getWidth() * THUMB_SIZE), true);
		
		return thumbPic;
	}

	private String buildTransaction(String aType) {
		// Appends the current milliseconds to the type, e.g. "image1700000000000". A null type
		// gives the bare number.
		return (aType == null) ? String.valueOf(System.currentTimeMillis()) : aType + System.currentTimeMillis();
	}

	/**
	 * For type 5, delivers the login code to the main activity as an activity result with request
	 * code 1212 and RESULT_OK. It does this through a one-shot immutable PendingIntent whose
	 * extras carry "type" and "weiChartCode".
	 */
	public void getWeichartRelut( int aType,  String aResult )  
	{
		switch (aType)  
		{
			case 5: // 登录
				{
					Intent loginResult = new Intent();
					loginResult.putExtra("type", 5);
					loginResult.putExtra("weiChartCode", aResult);
					try {
						getMainActivity().createPendingResult(1212, loginResult, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE).send(Activity.RESULT_OK);
					} catch (PendingIntent.CanceledException e) {
						Log.e(TAG, "login code not delivered", e);
					}
				}
			break;
			
			default:
			break;
		}
	}
	
	

	
	/**
	 * Script-side entry point: 5 starts login, 1 and 2 pay from prepay JSON, and 3 shares from
	 * JSON. It returns true whatever the code.
	 */
	public boolean callSdkFunctionFromTs(int aFuncId, String aResultJsonStr)
	{
		
		
		switch (aFuncId) {
			case 5: // 登录
				getWeiChatCode();
			break;
			case 1: //微信支付
			case 2: //微信支付
				tsPayToWeiChat( aResultJsonStr);
			break;
			case 3: //微信分享
				tsShareToWeiChat(aResultJsonStr);
		break;
		default:
		break;
		}
			
		return true;
	}
	
	private void getWeiChatCode(){
		loginUtil_.getWeiChatCode() ;
	}
	
	/**
	 * Fields read before a parse error keep their values and the rest stay at their defaults, so a
	 * share is attempted anyway. shareType is also passed as the picture type. For type 1 the
	 * picture is therefore loaded as a file or asset, while for types 0, 3 and 4 no thumbnail is
	 * set. Text shares send contents, not title.
	 */
	private void tsShareToWeiChat( String aResJsonStr ) 
	{
		// 解析失败时已读取的字段保留，其余使用默认值，仍然发起分享
		int scene = 0;
		int shareType  = 0;
		String title = "";
		String picPath = "";
		String contents = "";
		String link = "";
		try {
			JSONObject pJson = new JSONObject(aResJsonStr);
			scene = pJson.getInt("scene");
			shareType  = pJson.getInt("shareType");
			
			title = pJson.getString("title");
			picPath = pJson.getString("picPath");
			contents = pJson.getString("contents");
			link =  pJson.getString("link");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		switch (shareType) {
			case 0:
				shareToWeiChatUrl( picPath, shareType, title, contents, link, scene );
				break;
			case 1:
				shareToWeiChatImage( picPath, shareType, title, contents, scene );
				break;
			case 2:
				shareToWeiChatText( contents, scene );
				break;
			case 3:
				shareToWeiChatMusicUrl( picPath, shareType, title, contents, link, scene );
				break;
			case 4:
				shareToWeiChatVideoUrl( picPath, shareType, title, contents, link, scene );
				break;
			default:
				shareToWeiChatUrl( picPath, shareType, title, contents, link, scene );
				break;
		}
		
	}  

	/**
	 * Takes prepay fields that were already fetched elsewhere and sends the PayReq directly. The
	 * registered handler ignores the reply and leaves itself in place.
	 */
	private void tsPayToWeiChat( String aResJsonStr ) 
	{
		  String prepayId = "";
		  String sign = "";
		  String noncestr = "";
		  String timestamp = "";
		  String mchid = "";
		// If parsing fails, no pay request is sent.
		try {
			JSONObject pJson = new JSONObject(aResJsonStr);
			//返回参数
			prepayId	= pJson.getString("prepayId" );
			sign		= pJson.getString  		("sign");
			noncestr	= pJson.getString  		("noncestr");
			timestamp	= pJson.getString  	("timestamp");
			mchid		= pJson.getString  	("mchId");
			
			
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		
		PayReq req = WeiChatOrderNo.genPayReq(this, mchid, sign, timestamp, noncestr, prepayId);
						
						
		WXEntryActivity.setCallBackHandler(new  IWXAPIEventHandler() {

			@Override
			public void onResp(BaseResp resp) {
				
			}
			
			@Override
			public void onReq(BaseReq req) {
				
			}
		});

		// 请求微信支付
		msgApi.sendReq(req);
	}

	
}
