/*
 * Holds process-wide payment settings in one lazily created instance and checks an order before
 * handing it to the payment activity. Building the instance reads the local IP and starts a
 * background task. That task fetches a remote list of areas, looks up the device's city, and sets
 * the shielded flag when an area and the city contain one another. init reads the merchant id and
 * key from manifest meta-data, and the three-argument form can then override them. startWeChatPay
 * checks shielding, credentials, order fields and the test-mode limit, then starts
 * EvtaTraPayActivity, which later writes the wx appid back here.
 */
package com.evtatra.paylib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.evtatra.paylib.callbacks.FFLPayCallback;
import com.evtatra.paylib.util.HttpClient;
import com.evtatra.paylib.util.NetworkUtil;
import com.evtatra.paylib.util.Logger;
import com.evtatra.paylib.models.OrderBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvtaTraPay {

    /**
     * Built on the first getInstance call, so the constructor's IP read and config task run once
     * per process.
     */
    private static EvtaTraPay instance;
    /**
     * Stays -1 until init finds a value; startWeChatPay treats any value <= 0 as missing.
     */
    private int merId;
    private String appKey;
    private ArrayList<String> wxAreas;
    private FFLPayCallback payCallback;
    private String city;
    private String payIp;
    private String wxAppid;
    /**
     * Written only by loadConfig on the background thread; stays false if the config or city
     * lookup fails.
     */
    private boolean shielded;
    private boolean testMode;
    private static boolean debug = false;
    private static long delayQueryMillis = 2000;

    private EvtaTraPay() {
        merId = -1;
        appKey = null;
        wxAppid = null;
        wxAreas = new ArrayList<>();
        city = null;
        payIp = null;
        shielded = false;
        testMode = false;

        // Read before the network task starts, so getPayIp has a value at once; setTestMode(false)
        // reads it again.
        payIp = NetworkUtil.getLocalIp();
        // Until this task finishes, shielded is false, so early payment calls are not blocked.
        new GetCityTask().execute();
    }

    /**
     * The method is synchronized and the inner check repeats under the class lock, so only one
     * instance is ever built.
     */
    public synchronized static EvtaTraPay getInstance() {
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
        return EvtaTraPay.delayQueryMillis;
    }

    /**
     * Keys absent from meta-data leave the earlier values in place; a present EVTATRA_MERID that
     * is not an int reads as -1.
     */
    public void init(Context context) {
        if (null == context) {
            throw new RuntimeException("缺少初始化所需的必要参数");
        }

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo && null != appInfo.metaData) {
                if (appInfo.metaData.containsKey("EVTATRA_MERID")) {
                    merId = appInfo.metaData.getInt("EVTATRA_MERID", -1);
                }
                if (appInfo.metaData.containsKey("EVTATRA_KEY")) {
                    appKey = appInfo.metaData.getString("EVTATRA_KEY");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.error("Init", "get appInfo error");
        }
    }

    /**
     * Example: meta-data merId 100, then init(ctx, 0, "k") keeps 100 because 0 is not positive,
     * but replaces the key with "k".
     */
    public void init(Context context, int merchantId, String key) {
        init(context);
        if (merchantId > 0) {
            merId = merchantId;
        }
        if (!TextUtils.isEmpty(key)) {
            appKey = key;
        }
    }

    /**
     * Calls loadConfig, which calls loadCity only when areas are configured; the returned Boolean
     * is not used.
     */
    class GetCityTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            loadConfig();
            return false;
        }
    }

    /**
     * Leaves city null when the body is empty or has no city key, so no area can match later.
     */
    private void loadCity() {
        String json = HttpClient.get("http://int.dpool.sina.com.cn/iplookup/iplookup.php?format=json").getBody();
        if (!TextUtils.isEmpty(json)) {
            try {
                final JSONObject jsonObject = new JSONObject(json);
                if (!jsonObject.isNull("city")) {
                    city = jsonObject.getString("city");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.error("getConfig", "定位json解析出错：" + e.toString());
            }
        }
    }

    /**
     * Areas are appended to wxAreas and never cleared; this runs once, from the constructor.
     * Example: area "Shanghai City" and city "Shanghai" match because the area contains the city.
     */
    private void loadConfig() {
        String json = HttpClient.get("http://config.example:1001/sdk_config.js").getBody();
        if (!TextUtils.isEmpty(json)) {
            try {
                final JSONObject jsonObject = new JSONObject(json);
                if (!jsonObject.isNull("wxsdk_area")) {
                    JSONArray areas = jsonObject.getJSONArray("wxsdk_area");
                    if (null != areas && areas.length() > 0) {
                        for (int i = 0; i < areas.length(); ++i) {
                            wxAreas.add((String)areas.get(i));
                        }
                        if (null != wxAreas && wxAreas.size() > 0) {
                            loadCity();

                            for (String area : wxAreas) {
                                // A null city skips every entry, so shielded stays false.
                                if (TextUtils.isEmpty(area) || TextUtils.isEmpty(city)) {
                                    continue;
                                }
                                if (area.contains(city) || city.contains(area)) {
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
     * Test mode overrides shielding, so test payments still run in shielded areas.
     */
    public boolean isShielded() {
        return shielded && !isTestMode();
    }

    public int getMerId() {
        return merId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setWxAppid(String wxAppid) {
        this.wxAppid = wxAppid;
    }

    public String getWxAppid() {
        return wxAppid;
    }

    public String getPayIp() {
        return payIp;
    }

    /**
     * Outside test mode, or with an empty ip, the call is ignored and the detected IP is kept.
     */
    public void setPayIp(String ip) {
        if (isTestMode() && !TextUtils.isEmpty(ip)) {
            payIp = ip;
        }
    }

    /**
     * Leaving test mode discards any IP set through setPayIp and reads the local one again.
     */
    public void setTestMode(boolean test) {
        testMode = test;
        if (!testMode) {
            payIp = NetworkUtil.getLocalIp();
        }
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void startWeChatPay(Context context, OrderBean orderBean) {
        startWeChatPay(context, orderBean, null);
    }


    /**
     * Checks run in a fixed order: shielding (toast and return), credentials, required order
     * fields, amount, then the test-mode limit.
     */
    public void startWeChatPay(Context context, OrderBean orderBean, String payData) {
        if (isShielded()) {
            Toast.makeText(context, "微信支付已关闭，请使用支付宝", Toast.LENGTH_LONG).show();
            Logger.error("startWeChatPay", "请求支付失败 ==> 106");
            return;
        }

        // Missing credentials trigger one re-read of meta-data; if they are still missing, this
        // throws instead of starting the activity.
        if (merId <= 0 || TextUtils.isEmpty(appKey)) {
            init(context);
            if (merId <= 0) {
                throw new RuntimeException("缺失商户号，请确认配置正确");
            }
            if (TextUtils.isEmpty(appKey)) {
                throw new RuntimeException("缺失商户号密钥，请确认配置正确");
            }
        }

        if (null == context || null == orderBean) {
            throw new RuntimeException("缺少支付所需的必要参数");
        }

        if (orderBean.getTradeMoney() <= 0) {
            throw new RuntimeException("支付金额必须大于0");
        }

        if (TextUtils.isEmpty(orderBean.getNotifyUrl())) {
            throw new RuntimeException("商户回调地址不能为空");
        }

        // In test mode, an amount over 10 shows a toast and returns without throwing: 11 stops
        // here, 10 goes on.
        if (isTestMode() && orderBean.getTradeMoney() > 10) {
            Toast.makeText(context, "测试模式下金额不能大于10分", Toast.LENGTH_LONG).show();
            return;
        }

        // Overwrites any pay type the caller set; this value is also part of the signature.
        orderBean.setPayTypeId("wechat_app");
        Intent intent = new Intent(context, EvtaTraPayActivity.class);
        intent.putExtra("order", orderBean);
        // When payData is null, the activity asks the merchant API for the order; otherwise it
        // sends payData straight to the gateway.
        intent.putExtra("paydata", payData);
        context.startActivity(intent);
    }
}
