/*
 * Holds the process-wide payment state and turns a merchant's order into a launch of
 * EvtaTraPayActivity. init reads the merchant id and key from the manifest meta-data, then starts
 * two AsyncTasks. InitTask loads remote settings into ApiConfig.Urls, posts device details to
 * decide whether TYPE_WECHAT is blocked, and finally sets initialized; GetNetIpTask fills netIp
 * and clientIp. startPay checks the order against this state and launches the pay screen, and
 * results come back through notifyPayResult to the FFLPayCallback stored by the latest startPay
 * call. All state lives in the singleton from getInstance, so init must run before the getters
 * return useful values.
 */
package com.evtatra.paylib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.evtatra.paylib.config.ApiConfig;
import com.evtatra.paylib.util.DeviceInfo;
import com.evtatra.paylib.util.HttpClient;
import com.evtatra.paylib.util.Logger;
import com.evtatra.paylib.util.NetworkUtil;
import com.evtatra.paylib.callbacks.FFLPayCallback;
import com.evtatra.paylib.callbacks.InitCallback;
import com.evtatra.paylib.models.OrderBean;

import org.json.JSONException;
import org.json.JSONObject;

public class EvtaTraPay {
	/** 支付结果 - 成功 */
	public static final int PAY_SUCCESS = 0;
	/** 支付结果 - 失败 */
	public static final int PAY_FAIL = -1;
	/** 支付结果 - 取消 */
	public static final int PAY_CANCLE = -2;
	
	/** 支付方式 - 微信支付 */
	public static final int TYPE_WECHAT = 0;
	/** 支付方式 - 支付宝支付 */
	public static final int TYPE_ALIPAY = 1;
	
	private static EvtaTraPay instance;
	/**
	 * -1 marks "not configured"; startPay treats any value <= 0 as missing.
	 */
	private int merchantId = -1;
	private String merchantKey = null;
	private String wxAppid = null;
	private String clientIp = null;
	private String netIp = null;
	private String deviceId = null;
	/**
	 * Static rather than per-instance, so setDebug can be called before getInstance.
	 */
	private static boolean debug = false;
	
	/** 是否屏蔽微信支付 */
	private boolean shielded = false;
	/**
	 * Only one callback is kept: each startPay replaces it, so a result for an earlier order
	 * reaches the newest caller.
	 */
	private FFLPayCallback payCallback;
	/** 是否已初始化 */
	private boolean initialized = false;
	
	private String packageName = null;
	
	/**
	 * Read through getDelayQueryMillis; nothing in this class changes it from 3000.
	 */
	private static long delayQueryMillis = 3000;
	
	private EvtaTraPay() {
	}
	
	/**
	 * Creates the instance on first call; the method itself is synchronized, so every caller gets
	 * the same object.
	 */
	public static synchronized EvtaTraPay getInstance() {
		if (null == instance) {
			synchronized (EvtaTraPay.class) {
				if (null == instance) {
					instance = new EvtaTraPay();
				}
			}
		}
		
		return instance;
	}
	
	public static void setDebug(boolean debug) {
		EvtaTraPay.debug = debug;
	}
	
	public static boolean isDebug() {
		return EvtaTraPay.debug;
	}
	
	public static long getDelayQueryMillis() {
		return delayQueryMillis;
	}
	
	/**
	 * initialized only becomes true when InitTask finishes, so a second call made before then
	 * repeats the manifest read and starts both tasks again.
	 */
	public void init(final Context context) {
		if (null == context) {
			throw new RuntimeException("缺少初始化所需的必要参数");
		}
		
		// 已初始化，跳过二次初始化
		if (initialized) {
			return;
		}
		
		// deviceId is set here, before InitTask runs, because checkShielded puts it in the post
		// body.
		packageName = context.getPackageName();
		
		deviceId = DeviceInfo.getDeviceId(context);
		
		// 尝试保存一下商户号跟商户密钥
		try {
			// Reads EVTATRA_MERID as an int and EVTATRA_KEY as a string; a missing key leaves its
			// field untouched, so values set earlier survive.
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo && null != appInfo.metaData) {
            	if (appInfo.metaData.containsKey("EVTATRA_MERID")) {
            		merchantId = appInfo.metaData.getInt("EVTATRA_MERID", -1);
            	}
            	if (appInfo.metaData.containsKey("EVTATRA_KEY")) {
            		merchantKey = appInfo.metaData.getString("EVTATRA_KEY");
            	}
            }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Logger.error("Init", "get appInfo error");
		}
		
		// Both tasks run off the UI thread, so the fields they set may still be unset right after
		// init returns.
		new InitTask(context).execute("https://cdn.api.paysdk.example/sdk_config.js");
		
		// 获取网络ip
		new GetNetIpTask(context).execute();
	}
	
	/**
	 * Calls init(context) first so explicit arguments win over the manifest: manifest id 100 with
	 * mchId 200 leaves 200, while mchId 0 keeps 100 and an empty mchKey keeps the manifest key.
	 */
	public void init(final Context context, int mchId, String mchKey) {
		this.init(context);
		
		if (mchId > 0) {
			merchantId = mchId;
		}
		
		if (!TextUtils.isEmpty(mchKey)) {
			merchantKey = mchKey;
		}
	}
	
	protected boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * 获取互联网IP异步任务
	 */
	class GetNetIpTask extends AsyncTask<Void, Void, Void> {
		private Context context = null;
		
		public GetNetIpTask(Context context) {
			this.context = context; 
		}
		
		/**
		 * Expects a reply shaped {"data":{"ip":...}}; the inner "data" is read as a string and
		 * parsed again. Any missing level or parse error leaves ip empty and falls back to
		 * NetworkUtil.getLocalIp.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			String ip = "";
			// 尝试通过网络获取ip
			String ipJson = HttpClient.get("http://ip.taobao.com/service/getIpInfo.php?ip=myip").getBody();
			if (!TextUtils.isEmpty(ipJson)) {
				try {
					JSONObject ipRoot = new JSONObject(ipJson);
					if (!ipRoot.isNull("data")) {
						String d = ipRoot.getString("data");
						if (!TextUtils.isEmpty(d)) {
							ipRoot = new JSONObject(d);
							if (!ipRoot.isNull("ip")) {
								ip = ipRoot.getString("ip");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Logger.error("getNetIp", "获取ip地址json解析出错：" + e.toString());
				}
			}
			
			if (TextUtils.isEmpty(ip)) {
				// 网络获取失败，使用本地ip
				ip = NetworkUtil.getLocalIp();
			}
			
			Logger.debug("getNetIp", "网络ip ==>" + ip);
			
			EvtaTraPay.this.netIp = ip;
			// 默认先使用公网ip，失败的话，在调用的时候取客户端ip
			EvtaTraPay.this.clientIp = netIp;
			
			return null;
		}
	}
	
	/**
	 * 初始化异步任务
	 */
	class InitTask extends AsyncTask<String, Void, Boolean> {
		private Context context = null;
		
		public InitTask(Context context) {
			this.context = context;
		}
		
		/**
		 * Order matters: loadSdkConfig may replace ApiConfig.Urls.updateUrl, which checkShielded
		 * then posts to.
		 */
		@Override
		protected Boolean doInBackground(String... configUrls) {
			long initStart = System.currentTimeMillis();
			
			EvtaTraPay.this.loadSdkConfig(context, configUrls[0]);
			
			// 检查用户或ip是否被屏蔽(微信支付可用性)
			EvtaTraPay.this.shielded = checkShielded(context);
			
			Logger.info("初始化配置", "init_t：" + (System.currentTimeMillis() - initStart));
			
			// Set on the background thread; initCallback also runs on that thread, not the UI
			// thread, and is cleared so it fires only once.
			initialized = true;
			if (null != initCallback) {
				initCallback.onFinishInit();
				initCallback = null;
			}
			// Always false; showInitDone ignores the value and shows its toast either way.
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			showInitDone(result);
		}
		
		/**
		 * Called from onPostExecute, so the Toast is made on the UI thread.
		 */
		protected void showInitDone(Boolean result) {
			Toast.makeText(context, "初始化完成", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 加载远程配置
	 */
	private void loadSdkConfig(final Context context, String configUrl) {
		// 加载远程配置
		if (TextUtils.isEmpty(configUrl)) {
			return;
		}
		long configStart = System.currentTimeMillis();
		String resp = HttpClient.get(configUrl).getBody();
		Logger.debug("SDK_CONFIG", resp);
		if (!TextUtils.isEmpty(resp)) {
			try {
				JSONObject rootObject = new JSONObject(resp);
				if (!rootObject.isNull("wxsdk_url")) {
					String wxsdk_url = rootObject.getString("wxsdk_url");
					if (!TextUtils.isEmpty(wxsdk_url)) {
						ApiConfig.Urls.baseUrl = wxsdk_url;
					}
				}
				if (!rootObject.isNull("api_url")) {
					String api_url = rootObject.getString("api_url");
					if (!TextUtils.isEmpty(api_url)) {
						ApiConfig.Urls.updateUrl = api_url;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.error("getConfig", "解析初始化配置json出错：" + e.toString());
			}
		}
		
		Logger.info("初始化配置", "config_t：" + (System.currentTimeMillis() - configStart));
	}
	
	/**
	 * 判断用户或ip是否被屏蔽奥
	 */
	private boolean checkShielded(final Context context) {
		boolean bShielded = false;
		long shieldStart = System.currentTimeMillis();
		StringBuffer postData = new StringBuffer();
		postData.append("{\"ver\":\"");
		postData.append("1.1.10");
		postData.append("\",\"network\":\"");
		postData.append(NetworkUtil.isWifi(context) ? "wifi" : "mobile");
		postData.append("\",\"DeviceId\":\"");
		postData.append(EvtaTraPay.getInstance().getDeviceId());
		postData.append("\",\"DeviceOS\":");
		postData.append(2);
		postData.append(",\"DeviceOSVer\":\"");
		postData.append(DeviceInfo.getOsVersion());
		postData.append("\",\"DeviceModel\":\"");
		postData.append(DeviceInfo.getDeviceModel());
		postData.append("\",\"Sign\":\"");
		postData.append(NetworkUtil.digest("1.0" + (NetworkUtil.isWifi(context) ? "wifi" : "mobile") + getDeviceId() + 2 + DeviceInfo.getOsVersion() + DeviceInfo.getDeviceModel()));
		postData.append("\"}");
		
		String resp = HttpClient.post(ApiConfig.Urls.updateUrl, postData.toString()).getBody();
		if (!TextUtils.isEmpty(resp)) {
			try {
				JSONObject rootObject = new JSONObject(resp);
				if (!rootObject.isNull("ip")) {
					String ip = rootObject.getString("ip");
					if (!TextUtils.isEmpty(ip) && ip.equals("127.0.0.1")) {
						bShielded = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.error("getConfig", "解析屏蔽配置json出错：" + e.toString());
			}
		}
		
		Logger.info("初始化配置", "shield_t：" + (System.currentTimeMillis() - shieldStart));
		
		return bShielded;
	}
	
	/**
	 * Only TYPE_WECHAT can be blocked; TYPE_ALIPAY always passes.
	 */
	protected boolean isPayTypeShielded(int payType) {
		return TYPE_WECHAT == payType && shielded;
	}
	
	protected int getMerchantId() {
		return merchantId;
	}
	
	protected String getPackageName() {
		return packageName;
	}
	
	protected String getMerchantKey() {
		return merchantKey;
	}
	
	public String getWxAppid() {
		return wxAppid;
	}
	
	protected String getDeviceId() {
		return deviceId;
	}
	
	/**
	 * Falls back to the local address when GetNetIpTask has not filled clientIp yet, and keeps
	 * that value for later calls.
	 */
	protected String getClientIp() {
		if (TextUtils.isEmpty(clientIp)) {
			clientIp = NetworkUtil.getLocalIp();
		}
		return clientIp;
	}
	
	/**
	 * 开始支付
	 * @param context 上下文
	 * @param payType 支付方式(0-微信，1-支付宝)
	 * @param payOrder 支付订单
	 * @param payCallback 客户端支付结果回调
	 */
	public void startPay(final Context context
			, final int payType
			, final OrderBean payOrder
			, FFLPayCallback payCallback) {
		
		// Stored before any check, so a call that throws still replaces the previous callback.
		this.payCallback = payCallback;
		
		// 计算支付类型id
		String payTypeId = null;
		// Any payType other than TYPE_WECHAT or TYPE_ALIPAY leaves payTypeId null, and the order
		// is still launched with it.
		if (TYPE_WECHAT == payType) {
			payTypeId = "wechat_sdk";
		} else if (TYPE_ALIPAY == payType) {
			payTypeId = "alipay_code";
		}
		
		if (null == context
				|| null == payOrder) {
			throw new RuntimeException("支付参数不能为null");
		}
		
		// 如果还没初始化的话，初始化一下
		if (merchantId <= 0
				|| TextUtils.isEmpty(merchantKey)) {
			init(context);
			if (merchantId <= 0) {
				throw new RuntimeException("缺失商户号，请确认配置正确");
			}
			if (TextUtils.isEmpty(merchantKey)) {
				throw new RuntimeException("缺失商户密钥，请确认配置正确");
			}
		}
		
		// A zero or negative amount throws before any activity starts.
		if (payOrder.getTradeMoney() <= 0) {
			throw new RuntimeException("支付金额必须大于0");
		}
		
		if (TextUtils.isEmpty(payOrder.getNotifyUrl())) {
			throw new RuntimeException("商户回调地址不能为空");
		}
		
		// 是否被屏蔽了支付功能
		if (isPayTypeShielded(payType)) {
			Toast.makeText(context, "微信支付已关闭，请使用支付宝", Toast.LENGTH_LONG).show();
			Logger.error("startWeChatPay", "用户或ip已被屏蔽 ==> 102");
			notifyPayResult(102, "微信支付已关闭，请使用支付宝");
			return;
		}
		
		// 启动支付
		payOrder.setPayType(payType);
		payOrder.setPayTypeId(payTypeId);
		Intent it = new Intent(context, EvtaTraPayActivity.class);
		it.putExtra("order", payOrder);
		context.startActivity(it);
	}
	
	/**
	 * Does nothing if startPay has not been called or was given a null callback.
	 */
	protected void notifyPayResult(int result, String msg) {
		if (null != payCallback) {
			payCallback.onPayResuilt(result, msg);
		}
	}
	
	/**
	 * InitTask fires and clears it once, so a callback set after InitTask has finished never
	 * fires.
	 */
	private InitCallback initCallback = null;
	protected void setInitCallback(InitCallback callback) {
		this.initCallback = callback;
	}
}
