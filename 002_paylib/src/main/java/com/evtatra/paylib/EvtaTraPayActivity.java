/*
 * Runs one payment for an order passed in the launching intent, using three background tasks that
 * share the progress dialog and the activity's state. Without prebuilt pay data, GetOrderTask
 * posts a signed order to the pay API. It then opens a web pay screen for "alipay_wap" or hands a
 * token to PayPlugin for "wechat_app". With pay data, GetPrepayIdTask posts it to the gateway and
 * hands the returned token to PayPlugin. The flags payLaunched and webPayStarted tell onResume
 * whether to close the screen or start QueryOrderTask. The outcome reaches EvtaTraPay.onCallback.
 */
package com.evtatra.paylib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.evtatra.paylib.util.HttpClient;
import com.evtatra.paylib.util.Logger;
import com.evtatra.paylib.util.NetworkUtil;
import com.evtatra.paylib.models.OrderBean;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.switfpass.pay.service.GetPrepayIdResult;
import com.switfpass.pay.utils.XmlUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each launch handles exactly one order: onCreate picks one task, and every end path calls finish,
 * so nothing is reused across orders.
 */
public class EvtaTraPayActivity extends Activity {

    /**
     * Shared by all three tasks: each onPreExecute dismisses and re-shows it with its own message,
     * and finish dismisses it. It stays null when onCreate returns early for a blocked region, so
     * every use checks for null first.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only after a token has been handed to PayPlugin; onResume then finishes the activity,
     * and CloseRunnable reports failure 204 if it is still set when it fires.
     */
    private boolean payLaunched = false;
    /**
     * Set after the web pay activity starts; each onResume while it is true starts a status query,
     * and the first query error 15 clears it so at most one delayed re-query follows.
     */
    private boolean webPayStarted = false;
    private WebView webView = null;
    private OrderBean orderBean = null;
    /**
     * When non-empty, the order request is skipped and this string is posted unchanged to the
     * prepay gateway.
     */
    private String payData = null;
    private CloseRunnable closeRunnable = null;
    private QueryRunnable queryRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry the order under the "order" key; "paydata" is optional.
        orderBean = getIntent().getParcelableExtra("order");
        payData = getIntent().getStringExtra("paydata");

        // A missing order throws instead of reporting PAY_FAIL, so a caller that leaves out the
        // extra crashes the activity.
        if (null == orderBean) {
            throw new RuntimeException("缺失支付订单对象");
        }

        // While the region is blocked, every pay type except "alipay_wap" is rejected before any
        // network call, and the failure is reported through showErrorAndFinish.
        if (EvtaTraPay.getInstance().isShielded() && !orderBean.getPayTypeId().equals("alipay_wap")) {
            Logger.error("GetOrderTask", "当前区域无法使用 ==> 106");
            showErrorAndFinish("微信支付已关闭，请使用支付宝");
            return;
        }

        // Not cancellable by back press or outside touch, so the user cannot dismiss it while a
        // request is running.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在请求支付......");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // The choice rests only on payData: when it is empty, the order is fetched from the pay
        // API first.
        if (TextUtils.isEmpty(payData)) {
            new GetOrderTask().execute(orderBean);
        } else {
            new GetPrepayIdTask().execute(payData);
        }
    }

    /**
     * 获取订单
     */
    class GetOrderTask extends AsyncTask<OrderBean, Void, String> {

        /**
         * Runs on the UI thread before the request; a dialog still showing from earlier is
         * dismissed and shown again.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (null != progressDialog) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog.show();
            }
        }

        /**
         * Runs on the worker thread. It fills null string fields of the bean with "" in place, and
         * the bean is the activity's orderBean, so the later equals calls on getPayTypeId never
         * see null. The JSON and the signature also never contain the text "null".
         */
        protected String requestOrder(OrderBean... params) {
            if (null == params || params.length == 0 || null == params[0]) {
                return null;
            }

            Logger.info("GetOrderTask", "请求订单 ==> " + params[0].toString());

            OrderBean bean = params[0];
            if (null == bean.getPayTypeId()) {
                bean.setPayTypeId("");
            }
            if (null == bean.getMchTradeNo()) {
                bean.setMchTradeNo("");
            }
            if (null == bean.getTradeContent()) {
                bean.setTradeContent("");
            }
            if (null == bean.getTradeAttach()) {
                bean.setTradeAttach("");
            }
            if (null == bean.getNotifyUrl()) {
                bean.setNotifyUrl("");
            }
            if (null == bean.getRedirectUrl()) {
                bean.setRedirectUrl("");
            }

            String ip = EvtaTraPay.getInstance().getPayIp();
            if (null == ip) {
                ip = "";
            }

            // The JSON is built by hand. MchId and TradeMoney are written unquoted as numbers, and
            // every string field goes through NetworkUtil.escapeJson. The signature, by contrast,
            // is computed from the raw unescaped values.
            StringBuffer buffer = new StringBuffer();
            buffer.append("{");
            buffer.append("\"MchId\":").append(EvtaTraPay.getInstance().getMerId());
            buffer.append(",\"PayTypeId\":\"").append(NetworkUtil.escapeJson(bean.getPayTypeId())).append("\"");
            buffer.append(",\"MchTradeNo\":\"").append(NetworkUtil.escapeJson(bean.getMchTradeNo())).append("\"");
            buffer.append(",\"TradeContent\":\"").append(NetworkUtil.escapeJson(bean.getTradeContent())).append("\"");
            buffer.append(",\"TradeAttach\":\"").append(NetworkUtil.escapeJson(bean.getTradeAttach())).append("\"");
            buffer.append(",\"TradeMoney\":").append(bean.getTradeMoney());
            buffer.append(",\"Ip\":\"").append(NetworkUtil.escapeJson(ip)).append("\"");
            buffer.append(",\"NotifyUrl\":\"").append(NetworkUtil.escapeJson(bean.getNotifyUrl())).append("\"");
            buffer.append(",\"RedirectUrl\":\"").append(NetworkUtil.escapeJson(bean.getRedirectUrl())).append("\"");
            // RedirectUrl is sent in the body but is not part of the signed string; ip is used
            // after null has been replaced with "".
            buffer.append(",\"Sign\":\"").append(buildPaySign(bean, ip)).append("\"");
            buffer.append("}");

            String requestData = buffer.toString();

            String url = "http://api.payservice.example/PayApi/Index";
            // Only "wechat_app" orders add the app's package name as the pid query parameter.
            if (bean.getPayTypeId().equals("wechat_app")) {
                url = url + "?pid=" + EvtaTraPay.getInstance().getPackegeName();
            }

            return HttpClient.post(url, requestData).getBody();
        }

        /**
         * Runs on the UI thread with the response body. Failures are reported as codes 100 and up
         * through showErrorAndFinish, and success is routed by the order's pay type.
         */
        protected void handleOrderResponse(String resultData) {
            super.onPostExecute(resultData);
            Logger.info("GetOrderTask", "请求订单响应 ==> " + resultData);
            // Skipped once the activity is finishing, because finish already dismisses the dialog.
            if (!isFinishing() && null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A null or empty body means the request produced nothing usable, and it is reported
            // as code 100.
            if (TextUtils.isEmpty(resultData)) {
                Logger.error("GetOrderTask", "返回支付数据错误 ==> 100");
                showErrorAndFinish("请求支付失败：100");
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(resultData);
                if (jsonObject.isNull("Error")) {
                    Logger.error("GetOrderTask", "返回支付数据错误 ==> 101");
                    showErrorAndFinish("请求支付失败：101");
                    return;
                }
                // Error 1 means success; any other value becomes 100 plus the value, so Error 5
                // shows "105". A non-numeric Error makes getInt throw, and the catch reports 101.
                int error = jsonObject.getInt("Error");
                if (1 != error) {
                    int code = 100 + error;
                    Logger.error("GetOrderTask", "返回支付数据错误 ==> " + code);
                    showErrorAndFinish("请求支付失败：" + code);
                    return;
                }
                // PayWay and Message are both optional here; isNull is true for a missing key as
                // well as for JSON null, and either case leaves the local null.
                String payWay = null;
                if (!jsonObject.isNull("PayWay")) {
                    payWay = jsonObject.getString("PayWay");
                }
                String data = null;
                if (!jsonObject.isNull("Message")) {
                    data = jsonObject.getString("Message");
                }
                if (null == orderBean) {
                    Logger.error("GetOrderTask", "支付订单对象为空 ==> 3");
                    showErrorAndFinish("请求支付失败：3");
                    return;
                }
                // For web pay, Message must be a non-empty link starting with "http" in any letter
                // case. It is passed as "pay_url", and setting webPayStarted makes the next
                // onResume, after that screen returns, query the order status.
                if (orderBean.getPayTypeId().equals("alipay_wap")) {
                    if (TextUtils.isEmpty(data)) {
                        Logger.error("GetOrderTask", "返回支付数据为空 ==> 101");
                        showErrorAndFinish("请求支付失败：101");
                        return;
                    }
                    if (!data.toLowerCase().startsWith("http")) {
                        Logger.error("GetOrderTask", "返回支付连接错误 ==> 101");
                        showErrorAndFinish("请求支付失败：101");
                        return;
                    }
                    Intent intent = new Intent(EvtaTraPayActivity.this, EvtaTraWebPayActivity.class);
                    intent.putExtra("pay_url", data);
                    startActivity(intent);
                    webPayStarted = true;
                } else if (orderBean.getPayTypeId().equals("wechat_wap")) {
                    // 此支付类型无需在客户端处理
                } else if (orderBean.getPayTypeId().equals("wechat_app")) {
                    // For "wechat_app", Message holds the token handed to PayPlugin, so it is
                    // required.
                    if (TextUtils.isEmpty(data)) {
                        Logger.error("GetOrderTask", "返回支付数据为空 ==> 101");
                        showErrorAndFinish("请求支付失败：101");
                        return;
                    }
                    // A PayWay starting with "wx" is stored as the app id unchanged. Any other
                    // PayWay longer than 18 characters keeps only its last 18, so a 25-character
                    // value keeps characters 7 to 24. An empty PayWay leaves the previously stored
                    // app id in place.
                    if (!TextUtils.isEmpty(payWay)) {
                        if (payWay.startsWith("wx")) {
                            EvtaTraPay.getInstance().setWxAppid(payWay);
                        } else {
                            if (payWay.length() > 18) {
                                EvtaTraPay.getInstance().setWxAppid(payWay.substring(payWay.length() - 18));
                            } else {
                                EvtaTraPay.getInstance().setWxAppid(payWay);
                            }
                        }
                    }
                    // The id may come from this response or from earlier state in EvtaTraPay; with
                    // neither, the order fails with 202.
                    if (TextUtils.isEmpty(EvtaTraPay.getInstance().getWxAppid())) {
                        Logger.error("GetOrderTask", "无法获取appid ==> 202");
                        showErrorAndFinish("请求支付失败：202");
                        return;
                    }

                    RequestMsg msg = new RequestMsg();
                    msg.setTokenId(data);
                    msg.setTradeType(MainApplication.WX_APP_TYPE);
                    msg.setAppId(EvtaTraPay.getInstance().getWxAppid());

                    // The region block is checked again after the server reply, just before
                    // PayPlugin is called.
                    if (EvtaTraPay.getInstance().isShielded()) {
                        Logger.error("GetOrderTask", "当前区域无法使用 ==> 106");
                        showErrorAndFinish("微信支付已关闭，请使用支付宝");
                        return;
                    }

                    // After the handoff, payLaunched makes onResume close this screen. The 10000
                    // ms CloseRunnable reports failure 204 unless onPause removes it first, which
                    // happens when another screen covers this one.
                    PayPlugin.unifiedAppPay(EvtaTraPayActivity.this, msg);
                    Logger.info("GetPrepayIdTask", "正在拉起支付......");
                    payLaunched = true;

                    closeRunnable = new CloseRunnable();
                    getWindow().getDecorView().postDelayed(closeRunnable, 10000);
                } else {
                    Logger.error("GetOrderTask", "支付类型错误 ==> 113");
                    showErrorAndFinish("请求支付失败：113");
                }
            } catch (JSONException e) {
                Logger.error("GetOrderTask", "解析支付数据出错 ==> " + e.getMessage());
                e.printStackTrace();
                showErrorAndFinish("请求支付失败：101");
            }
        }

        /**
         * Cancellation finishes the activity without calling onCallback.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            finish();
        }

        /**
         * The one-argument onCancelled exists only from API 11, hence the annotation on this
         * helper.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void cancelAndFinish(String result) {
            super.onCancelled(result);
            finish();
        }

        @Override
        protected void onCancelled(String s) {
            cancelAndFinish(s);
        }

        @Override
        protected void onPostExecute(String s) {
            handleOrderResponse(s);
        }

        /**
         * Delegates to requestOrder so that the worker-thread logic can be read apart from the
         * AsyncTask callbacks.
         */
        @Override
        protected String doInBackground(OrderBean... params) {
            return requestOrder(params);
        }
    }

    /**
     * 某些支付类型，需要二次确认的支付，在这里产生
     */
    class QueryOrderTask extends AsyncTask<OrderBean, Void, String> {

        /**
         * Reuses the shared dialog with a status-check message in place of the request message.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (null != progressDialog) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog.setMessage("正在确认支付结果......");
                progressDialog.show();
            }
        }

        /**
         * Runs on the worker thread and sends only MchId, PayTypeId and MchTradeNo, signed by
         * buildQuerySign. Null fields are filled with "" on orderBean, as in requestOrder.
         */
        protected String queryOrder(OrderBean... params) {
            if (null == params || params.length == 0 || null == params[0]) {
                return null;
            }

            Logger.info("QueryOrderTask", "查询订单 ==> " + params[0].toString());

            OrderBean bean = params[0];
            if (null == bean.getPayTypeId()) {
                bean.setPayTypeId("");
            }
            if (null == bean.getMchTradeNo()) {
                bean.setMchTradeNo("");
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append("{");
            buffer.append("\"MchId\":").append(EvtaTraPay.getInstance().getMerId());
            buffer.append(",\"PayTypeId\":\"").append(NetworkUtil.escapeJson(bean.getPayTypeId())).append("\"");
            buffer.append(",\"MchTradeNo\":\"").append(NetworkUtil.escapeJson(bean.getMchTradeNo())).append("\"");
            buffer.append(",\"Sign\":\"").append(buildQuerySign(bean)).append("\"");
            buffer.append("}");

            String requestData = buffer.toString();

            // Status queries go to a different host from order requests.
            String url = "http://notify.payservice.example/PayApi/Search";

            return HttpClient.post(url, requestData).getBody();
        }

        /**
         * Runs on the UI thread. Failure codes are 300 plus the server's Error, and success needs
         * the reply to name this merchant and this order.
         */
        protected void handleQueryResponse(String resultData) {
            super.onPostExecute(resultData);
            Logger.info("QueryOrderTask", "查询订单响应 ==> " + resultData);
            if (!isFinishing() && null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // A null or empty body is reported as 300.
            if (TextUtils.isEmpty(resultData)) {
                Logger.error("QueryOrderTask", "返回查询数据错误 ==> 300");
                showErrorAndFinish("请求支付失败：300");
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(resultData);
                if (jsonObject.isNull("Error")) {
                    Logger.error("QueryOrderTask", "返回支付数据错误 ==> 301");
                    showErrorAndFinish("请求支付失败：301");
                    return;
                }
                int error = jsonObject.getInt("Error");
                if (1 != error) {
                    // Error 15 right after web pay gets one retry: the flag is cleared, and
                    // QueryRunnable queries again after EvtaTraPay.getDelayQueryMillis(). A second
                    // 15 then fails as 315, and the cleared flag also stops later onResume calls
                    // from querying.
                    if (15 == error && webPayStarted) {
                        webPayStarted = false;
                        queryRunnable = new QueryRunnable();
                        getWindow().getDecorView().postDelayed(queryRunnable, EvtaTraPay.getDelayQueryMillis());
                        return;
                    }
                    // Any other error fails at once, so Error 4 shows "304".
                    int code = 300 + error;
                    Logger.error("QueryOrderTask", "返回支付数据错误 ==> " + code);
                    showErrorAndFinish("请求支付失败：" + code);
                    return;
                }
                // mchId starts at -1, so a reply without MchId fails the match below unless
                // getMerId() itself returns -1.
                int mchId = -1;
                String mchNo = null;
                if (!jsonObject.isNull("MchId")) {
                    mchId = jsonObject.getInt("MchId");
                }
                if (!jsonObject.isNull("MchTradeNo")) {
                    mchNo = jsonObject.getString("MchTradeNo");
                }
                if (null == orderBean) {
                    Logger.error("QueryOrderTask", "查询订单对象为空 ==> 3");
                    showErrorAndFinish("请求支付失败：3");
                    return;
                }
                if (TextUtils.isEmpty(mchNo)) {
                    Logger.error("QueryOrderTask", "返回查询数据为空 ==> 301");
                    showErrorAndFinish("请求支付失败：301");
                    return;
                }
                // The reply must echo both this merchant's id and this order's trade number; an
                // answer for any other order is treated as failure 301.
                if (mchId != EvtaTraPay.getInstance().getMerId() || !mchNo.equals(orderBean.getMchTradeNo())) {
                    Logger.error("QueryOrderTask", "返回查询数据不匹配 ==> 301");
                    showErrorAndFinish("请求支付失败：301");
                    return;
                }
                // As in showErrorAndFinish, the activity finishes before the callback fires.
                finish();
                EvtaTraPay.getInstance().onCallback(EvtaTraPay.PAY_SUCCESS, "支付成功");
            } catch (JSONException e) {
                Logger.error("QueryOrderTask", "解析支付数据出错 ==> " + e.getMessage());
                e.printStackTrace();
                showErrorAndFinish("请求支付失败：301");
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            finish();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void cancelAndFinish(String result) {
            super.onCancelled(result);
            finish();
        }

        @Override
        protected void onCancelled(String s) {
            cancelAndFinish(s);
        }

        @Override
        protected void onPostExecute(String s) {
            handleQueryResponse(s);
        }

        @Override
        protected String doInBackground(OrderBean... params) {
            return queryOrder(params);
        }
    }

    /**
     * The common failure exit for GetOrderTask, QueryOrderTask, CloseRunnable and startQuery. It
     * shows the message, finishes, then reports PAY_FAIL with the same text. GetPrepayIdTask
     * failures only show a toast and finish.
     */
    private void showErrorAndFinish(String msg) {
        Toast.makeText(EvtaTraPayActivity.this, msg, Toast.LENGTH_LONG).show();
        finish();
        EvtaTraPay.getInstance().onCallback(EvtaTraPay.PAY_FAIL, msg);
    }

    /**
     * 拼凑支付接口参数签名
     */
    private String buildPaySign(OrderBean order, String ip) {
        // The fields are joined with no separators, in this fixed order: merchant id, pay type,
        // trade number, content, attach, money, ip, notify URL, app key. The result goes through
        // NetworkUtil.digest, so changing the order or the field set changes every signature.
        if (null == order) {
            return null;
        }
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(EvtaTraPay.getInstance().getMerId())
                .append(order.getPayTypeId())
                .append(order.getMchTradeNo())
                .append(order.getTradeContent())
                .append(order.getTradeAttach())
                .append(order.getTradeMoney())
                .append(ip)
                .append(order.getNotifyUrl())
                .append(EvtaTraPay.getInstance().getAppKey());

        return NetworkUtil.digest(strBuilder.toString());
    }

    /**
     * 拼凑查询接口参数签名
     */
    private String buildQuerySign(OrderBean order) {
        // Signs the merchant id, pay type, trade number and app key, joined with no separators in
        // that order, to match the fields that queryOrder sends.
        if (null == order) {
            return null;
        }
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(EvtaTraPay.getInstance().getMerId())
                .append(order.getPayTypeId())
                .append(order.getMchTradeNo())
                .append(EvtaTraPay.getInstance().getAppKey());

        return NetworkUtil.digest(strBuilder.toString());
    }

    /**
     * Handles caller-supplied pay data. The data is posted unchanged, the XML reply is parsed into
     * a map, and the token is handed to PayPlugin with the app id that EvtaTraPay already holds.
     */
    private class GetPrepayIdTask extends AsyncTask<String, Void, Map<String, String>> {

        @Override
        protected void onPreExecute() {
            if (null != progressDialog) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog.setMessage("正在下单......");
                progressDialog.show();
            }
        }

        /**
         * Runs on the worker thread; an empty reply or an XML parse failure returns null, and
         * handlePrepayResult reports null as error tag 200.
         */
        protected Map<String, String> requestPrepayId(String... params) {
            if (null == params || params.length == 0 || null == params[0]) {
                return null;
            }

            Logger.info("GetPrepayIdTask", "请求预下单 ==> " + params[0].toString());

            String paramData = params[0];

            String url = "https://pay.swiftpass.cn/pay/gateway";

            GetPrepayIdResult res = new GetPrepayIdResult();
            String result = HttpClient.post(url, paramData).getBody();
            if (TextUtils.isEmpty(result)) {
                return null;
            }
            res.parseFrom(result);

            Map<String, String> resultData = null;
            try {
                resultData = XmlUtils.parse(result);
            } catch (Exception e) {
                Logger.error("GetOrderTask", "解析预下单XML出错 ==> " + e.getMessage());
                e.printStackTrace();
            }

            return resultData;
        }

        /**
         * The error tag tracks the furthest check passed. A null map gives "200" and a missing
         * status gives "201". A status other than "0", for example "3", gives "201-3". A missing
         * token gives "203", and a missing app id gives "202".
         */
        protected void handlePrepayResult(Map<String, String> resultData) {
            if (!isFinishing() && null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String errorTag = "200";

            if (null != resultData) {
                String statusCode = resultData.get("status");
                if (!TextUtils.isEmpty(statusCode)) {
                    if (statusCode.equalsIgnoreCase("0")) {
                        String tokenId = resultData.get("token_id");
                        Logger.info("GetPrepayIdTask", "预下单Token ==> " + tokenId);

                        if (!TextUtils.isEmpty(tokenId)) {
                            // This path never sets the app id, so it relies on a value stored in
                            // EvtaTraPay beforehand.
                            if (!TextUtils.isEmpty(EvtaTraPay.getInstance().getWxAppid())) {
                                RequestMsg msg = new RequestMsg();
                                msg.setTokenId(tokenId);
                                msg.setTradeType(MainApplication.WX_APP_TYPE);
                                msg.setAppId(EvtaTraPay.getInstance().getWxAppid());

                                // Here a blocked region only shows a toast and finishes; no
                                // PAY_FAIL callback is made.
                                if (EvtaTraPay.getInstance().isShielded()) {
                                    Toast.makeText(EvtaTraPayActivity.this,
                                            "微信支付已关闭，请使用支付宝", Toast.LENGTH_LONG).show();
                                    Logger.error("onCreate", "请求下单失败 ==> 106");
                                    finish();
                                    return;
                                }

                                // payLaunched makes the next onResume finish the activity; no
                                // CloseRunnable is posted on this path, so the 10-second 204
                                // timeout does not apply.
                                PayPlugin.unifiedAppPay(EvtaTraPayActivity.this, msg);
                                Logger.info("GetPrepayIdTask", "正在拉起支付......");
                                payLaunched = true;
                                return;
                            } else {
                                errorTag = "202";
                            }
                        } else {
                            errorTag = "203";
                        }
                    } else {
                        errorTag = "201-" + statusCode;
                    }
                } else {
                    errorTag = "201";
                }
            }

            // Every failure in this task shows the tag in a toast and finishes; onCallback is not
            // called.
            Toast.makeText(EvtaTraPayActivity.this,
                    "请求下单失败：" + errorTag, Toast.LENGTH_LONG).show();

            Logger.error("GetPrepayIdTask", "请求下单失败 ==> " + errorTag);

            finish();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            finish();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void cancelAndFinish(Map<String, String> result) {
            super.onCancelled(result);
            finish();
        }

        @Override
        protected void onCancelled(Map<String, String> result) {
            cancelAndFinish(result);
        }

        @Override
        protected void onPostExecute(Map<String, String> s) {
            handlePrepayResult(s);
        }

        @Override
        protected Map<String, String> doInBackground(String... params) {
            return requestPrepayId(params);
        }
    }

    /**
     * 开始查询是否支付成功
     */
    private void startQuery() {
        // Called from onResume after web pay and from QueryRunnable; a null orderBean fails with
        // code 3 instead of starting a task.
        if (null == orderBean) {
            Logger.error("QueryOrderTask", "查询订单对象为空 ==> 3");
            showErrorAndFinish("请求支付失败：3");
            return;
        }
        new QueryOrderTask().execute(orderBean);
    }

    @Override
    protected void onResume() {
        // Also runs on first start, when both flags are still false.
        super.onResume();
        // Coming back after PayPlugin was called is taken as the end of this screen's work: it
        // finishes here without calling onCallback.
        if (payLaunched) {
            finish();
        }
        // Each resume while the flag is set starts a new query; only QueryOrderTask clears the
        // flag, on Error 15.
        if (webPayStarted) {
            startQuery();
        }
    }

    @Override
    protected void onPause() {
        // When the pay screen covers this activity, the pause cancels the 204 timeout, so
        // CloseRunnable fires only if no other screen appeared within 10 seconds.
        super.onPause();
        if (null != closeRunnable) {
            getWindow().getDecorView().removeCallbacks(closeRunnable);
            closeRunnable = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Both pending runnables are removed so that neither fires against a destroyed activity.
        if (null != closeRunnable) {
            getWindow().getDecorView().removeCallbacks(closeRunnable);
            closeRunnable = null;
        }
        if (null != queryRunnable) {
            getWindow().getDecorView().removeCallbacks(queryRunnable);
            queryRunnable = null;
        }
        super.onDestroy();
    }

    /**
     * Fires 10 seconds after the PayPlugin handoff unless it is removed first; while payLaunched
     * is still set, it reports failure 204.
     */
    private class CloseRunnable implements Runnable {

        @Override
        public void run() {
            if (payLaunched) {
                showErrorAndFinish("请求支付失败：204");
            }
        }
    }

    /**
     * Posted once after a first Error 15 to run the delayed second status query.
     */
    private class QueryRunnable implements Runnable {

        @Override
        public void run() {
            startQuery();
        }
    }

    @Override
    public void finish() {
        // Every exit goes through here, so the dialog is never left showing on a finishing
        // activity.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.finish();
    }
}
