/*
 * Holds process-wide payment SDK state in a lazily created singleton and turns a merchant's
 * payment request into a launch of the payment activity. Creating the instance records the local
 * IP and starts a background task that fetches a remote JSON config. If that config lists areas,
 * the task looks up the current city and marks WeChat payment as shielded when the city and an
 * area name contain one another. Merchant id and key come from manifest meta-data via init, or are
 * filled in by startPay when missing. The caller's callback is stored on each startPay and later
 * receives the result through onCallback, either directly for rejected requests or from
 * onWxResult.
 */
package com.evtatra.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.evtatra.paylib.util.HttpClient;
import com.evtatra.paylib.util.Logger;
import com.evtatra.paylib.util.NetworkUtil;
import com.evtatra.paylib.callbacks.FFLPayCallback;
import com.evtatra.paylib.models.OrderBean;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvtaTraPay {

    /**
     * Created once by getInstance, so the constructor's side effects (reading the IP and fetching
     * the config) run once per process.
     */
    private static EvtaTraPay instance = null;
    /**
     * Replaced on every startPay call, so only the most recent caller's callback receives results
     * from onCallback and onWxResult.
     */
    private FFLPayCallback payCallback;

    private static boolean debug = false;
    private static long delayQueryMillis = 2000;

    public static final int TYPE_WECHAT = 0;
    public static final int TYPE_ALIPAY = 1;

    public static final int PAY_SUCCESS = 0;
    public static final int PAY_FAIL = 1;
    public static final int PAY_CANCLE = 2;

    /**
     * -1 marks an unset merchant id; startPay treats any value <= 0 as missing and calls init
     * again before giving up.
     */
    private int merId = -1;
    private String packageName = null;
    private String appKey = null;

    private String wxAppid = null;

    /**
     * Filled from the config's wxsdk_area array on the background thread and compared against city
     * to decide shielded.
     */
    private ArrayList<String> shieldAreas = null;
    private String city = null;
    private String payIp = null;
    /**
     * Written only by the background config task and read by isShielded, so it stays false until
     * that task finds a matching area, and stays false if the fetch or parse fails.
     */
    private boolean shielded = false;

    private boolean testMode = false;

    /**
     * Runs loadConfig off the main thread, because loadConfig and loadCity both make blocking HTTP
     * requests; the Boolean result is always false.
     */
    class GetCityTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            loadConfig();
            return false;
        }
    }

    private EvtaTraPay() {
        shieldAreas = new ArrayList<>();
        payIp = NetworkUtil.getLocalIp();

        // Started from the constructor, so the first getInstance call triggers the config fetch,
        // and startPay calls made before it completes see shielded as false.
        new GetCityTask().execute();
    }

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

    public static void setDebug(boolean _debug) {
        debug = _debug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static long getDelayQueryMillis() {
        return delayQueryMillis;
    }

    /**
     * Reads EVTATRA_MERID as an int and EVTATRA_KEY as a string from the application's manifest
     * meta-data; absent keys leave existing values unchanged, and a lookup failure is only logged.
     */
    public void init(Context context) {
        if (null == context)
            throw new RuntimeException("缺少初始化所需的必要参数");

        this.packageName = context.getPackageName();

        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != info && null != info.metaData) {
                if (info.metaData.containsKey("EVTATRA_MERID"))
                    merId = info.metaData.getInt("EVTATRA_MERID", -1);

                if (info.metaData.containsKey("EVTATRA_KEY"))
                    appKey = info.metaData.getString("EVTATRA_KEY");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            Logger.error("Init", "get appInfo error");
        }
    }

    /**
     * Manifest values load first, then a positive merId and a non-empty appKey override them; for
     * example, init(ctx, 0, "k") keeps the manifest merId but uses the key "k".
     */
    public void init(Context context, int merId, String appKey) {
        init(context);

        if (merId > 0)
            this.merId = merId;

        if (!TextUtils.isEmpty(appKey))
            this.appKey = appKey;
    }

    private void loadCity() {
        String cityUrl = "http://int.dpool.sina.com.cn/iplookup/iplookup.php?format=json";
        // Blocking GET; it runs off the main thread because its only caller, loadConfig, runs
        // inside GetCityTask.
        String cityJson = HttpClient.get(cityUrl).getBody();
        if (!TextUtils.isEmpty(cityJson)) {
            try {
                JSONObject cityObj = new JSONObject(cityJson);
                // city stays null when the field is absent or the JSON fails to parse, which makes
                // every area comparison below fail and leaves shielded false.
                if (!cityObj.isNull("city"))
                    city = cityObj.getString("city");
            } catch (JSONException e) {
                e.printStackTrace();

                Logger.error("getConfig", "定位json解析出错：" + e.toString());
            }
        }
    }

    private void loadConfig() {
        String configUrl = "http://config.example:1001/sdk_config.js";
        String configJson = HttpClient.get(configUrl).getBody();
        if (!TextUtils.isEmpty(configJson)) {
            try {
                JSONObject configObj = new JSONObject(configJson);
                if (!configObj.isNull("wxsdk_area")) {
                    JSONArray sArr = configObj.getJSONArray("wxsdk_area");
                    if (null != sArr && sArr.length() > 0) {
                        for (int i = 0; i < sArr.length(); i++)
                            shieldAreas.add((String) sArr.get(i));

                        if (null != shieldAreas && shieldAreas.size() > 0) {
                            // The city lookup happens only when at least one area was read, so no
                            // extra request is made when nothing is shielded.
                            loadCity();

                            // WeChat pay is shielded when the current city matches a configured area
                            for (String area : shieldAreas) {
                                // Matching is a substring test in either direction: area "Shenzhen
                                // City" and city "Shenzhen" match through area.contains(city), and
                                // empty values never match.
                                if (!TextUtils.isEmpty(area) && !TextUtils.isEmpty(city)
                                        && (area.contains(city) || city.contains(area))) {
                                    shielded = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();

                Logger.error("getConfig", "获取配置解析出错：" + e.toString());
            }
        }
    }

    public FFLPayCallback getPayCallback() {
        return payCallback;
    }

    /**
     * Test mode overrides the area block, so WeChat payment can be exercised in any location while
     * testMode is true.
     */
    public boolean isShielded() {
        return shielded && !isTestMode();
    }

    public int getMerId() {
        return merId;
    }

    public String getPackegeName() {
        return packageName;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setWxAppid(String appid) {
        wxAppid = appid;
    }

    public String getWxAppid() {
        return wxAppid;
    }

    public String getPayIp() {
        return payIp;
    }

    /**
     * Takes effect only in test mode with a non-empty ip; otherwise payIp keeps the address
     * detected on the device.
     */
    public void setPayIp(String ip) {
        if (isTestMode() && !TextUtils.isEmpty(ip))
            payIp = ip;
    }

    /**
     * Leaving test mode restores payIp from the device, discarding any address set through
     * setPayIp.
     */
    public void setTestMode(boolean _testMode) {
        testMode = _testMode;

        if (!testMode)
            payIp = NetworkUtil.getLocalIp();
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void startPay(Context context, int type, OrderBean order, FFLPayCallback _payCallback) {
        startPay(context, type, order, null, _payCallback);
    }

    /**
     * Checks run in order: credentials (re-reading manifest meta-data when missing), arguments,
     * amount, notify URL, the test-mode cap, then the WeChat area block. Only the last two report
     * through the callback; the others throw RuntimeException. Because credentials are checked
     * first, a null context with missing credentials throws from inside init.
     */
    public void startPay(Context context, int type, OrderBean order, String payData, FFLPayCallback _payCallback) {
        payCallback = _payCallback;
        // Any type other than the two constants falls back to the WeChat type id.
        String typeId = "wechat_app";
        if (TYPE_WECHAT == type)
            typeId = "wechat_app";
        else if (TYPE_ALIPAY == type)
            typeId = "alipay_wap";

        if (merId <= 0 || TextUtils.isEmpty(appKey)) {
            init(context);
            if (merId <= 0) throw new RuntimeException("缺失商户号，请确认配置正确");
            if (TextUtils.isEmpty(appKey)) throw new RuntimeException("缺失商户号密钥，请确认配置正确");
        }

        if (null == context || null == order)
            throw new RuntimeException("缺少支付所需的必要参数");

        if (order.getTradeMoney() <= 0)
            throw new RuntimeException("支付金额必须大于0");

        if (TextUtils.isEmpty(order.getNotifyUrl()))
            throw new RuntimeException("商户回调地址不能为空");

        // In test mode an amount of 10 passes and 11 is rejected with PAY_FAIL; the message states
        // the cap in fen.
        if (this.isTestMode() && order.getTradeMoney() > 10) {
            Toast.makeText(context, "测试模式下金额不能大于10分", Toast.LENGTH_LONG).show();
            this.onCallback(EvtaTraPay.PAY_FAIL, "测试模式下金额不能大于10分");
            return;
        }

        // Any non-Alipay type, including unknown values that fell back to the WeChat id, is
        // blocked while isShielded is true.
        if (TYPE_ALIPAY != type && this.isShielded()) {
            Toast.makeText(context, "微信支付已关闭，请使用支付宝", Toast.LENGTH_LONG).show();
            Logger.error("startWeChatPay", "当前区域无法使用 ==> 106");
            this.onCallback(EvtaTraPay.PAY_FAIL, "微信支付已关闭，请使用支付宝");
            return;
        }

        order.setPayTypeId(typeId);

        // The order and the optional raw payData are handed to EvtaTraPayActivity as extras;
        // putExtra with an OrderBean requires it to be Serializable or Parcelable.
        Intent intent = new Intent(context, EvtaTraPayActivity.class);
        intent.putExtra("order", order);
        intent.putExtra("paydata", payData);
        context.startActivity(intent);
    }

    /**
     * Drops the result without notice when no callback has been registered.
     */
    public void onCallback(int state, String message) {
        FFLPayCallback callback = getPayCallback();
        if (null != callback)
            callback.onPayResuilt(state, message);
    }

    /**
     * Closes the given activity and maps the WeChat error code: 0 becomes PAY_SUCCESS, -1 becomes
     * PAY_FAIL, and any other value (for example -2) becomes PAY_CANCLE. Other response types, or
     * a null activity, are ignored and leave the activity open.
     */
    public void onWxResult(Activity activity, BaseResp baseResp) {
        // 5: WeChat pay response type
        if (baseResp.getType() == 5 && activity != null) {
            activity.finish();

            int code = EvtaTraPay.PAY_CANCLE;
            String msg = "用户取消";

            if (baseResp.errCode == 0) {
                code = EvtaTraPay.PAY_SUCCESS;
                msg = "支付完成";
            } else if (baseResp.errCode == -1) {
                code = EvtaTraPay.PAY_FAIL;
                msg = "支付失败";
            }

            onCallback(code, msg);
        }
    }

}
