/*
 * Turns an order into a launched WeChat payment through PayPlugin and finishes itself on every
 * outcome. onCreate reads the order and optional pay data from the intent and takes one of two
 * paths. Without pay data, GetOrderTask posts a signed JSON order to the merchant API, which
 * returns a token and a value from which the wx appid is derived. With pay data, GetPrepayIdTask
 * posts it to the gateway and reads token_id from the XML reply. Both paths check shielding again
 * before calling unifiedAppPay and setting payLaunched. onResume then closes the activity when the
 * user comes back; any failure shows a coded toast and finishes.
 */
package com.evtatra.paylib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.evtatra.paylib.util.HttpClient;
import com.evtatra.paylib.util.NetworkUtil;
import com.evtatra.paylib.util.Logger;
import com.evtatra.paylib.models.OrderBean;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.switfpass.pay.service.GetPrepayIdResult;
import com.switfpass.pay.utils.XmlUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EvtaTraPayActivity extends Activity {

    private ProgressDialog progressDialog;
    /**
     * Set only after unifiedAppPay returns; onResume uses it to close the activity once the
     * payment screen gives back control.
     */
    private boolean payLaunched;
    private OrderBean order;
    private String payData;

    public EvtaTraPayActivity() {
        payLaunched = false;
        order = null;
        payData = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order arrives as a Parcelable; a missing one throws before any dialog is shown.
        order = getIntent().getParcelableExtra("order");
        payData = getIntent().getStringExtra("paydata");
        if (null == order) {
            throw new RuntimeException("缺失支付订单对象");
        }

        // Checked again because the background config task may have set shielding after
        // startWeChatPay ran.
        if (EvtaTraPay.getInstance().isShielded()) {
            Toast.makeText(this, "微信支付已关闭，请使用支付宝", Toast.LENGTH_LONG).show();
            Logger.error("onCreate", "请求支付失败 ==> 106");
            finish();
            return;
        }

        // Built before either task runs so that their onPreExecute can show it; the shielded early
        // return never creates it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在请求支付......");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // An empty string counts as no pay data, just like null.
        if (TextUtils.isEmpty(payData)) {
            new GetOrderTask().execute(order);
        } else {
            new GetPrepayIdTask().execute(payData);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume after onCreate sees false and keeps the activity; the resume after
        // the payment screen closes it.
        if (payLaunched) {
            finish();
        }
    }

    class GetOrderTask extends AsyncTask<OrderBean, Void, String> {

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

        @Override
        protected String doInBackground(OrderBean... orders) {
            // Returning null makes onPostExecute see an empty response and report code 100.
            if (null == orders || orders.length == 0 || null == orders[0]) {
                return null;
            }
            Logger.debug("GetOrderTask", "请求订单 ==> " + orders[0].toString());

            OrderBean order = orders[0];
            // Blanks replace nulls so both the JSON body and the sign string hold empty text
            // rather than the word null that StringBuffer.append would write.
            if (null == order.getPayTypeId()) {
                order.setPayTypeId("");
            }
            if (null == order.getMchTradeNo()) {
                order.setMchTradeNo("");
            }
            if (null == order.getTradeContent()) {
                order.setTradeContent("");
            }
            if (null == order.getTradeAttach()) {
                order.setTradeAttach("");
            }
            if (null == order.getNotifyUrl()) {
                order.setNotifyUrl("");
            }
            if (null == order.getRedirectUrl()) {
                order.setRedirectUrl("");
            }

            // The same IP string goes unescaped into the JSON and into sign, so both see identical
            // text.
            String payIp = EvtaTraPay.getInstance().getPayIp();
            if (null == payIp) {
                payIp = "";
            }

            // MchId and TradeMoney are written as bare numbers and the rest as quoted strings;
            // RedirectUrl is sent but not covered by Sign.
            StringBuffer buffer = new StringBuffer();
            buffer.append("{\"MchId\":")
                    .append(EvtaTraPay.getInstance().getMerId())
                    .append(",\"PayTypeId\":\"")
                    .append(NetworkUtil.escapeJson(order.getPayTypeId()))
                    .append("\",\"MchTradeNo\":\"")
                    .append(NetworkUtil.escapeJson(order.getMchTradeNo()))
                    .append("\",\"TradeContent\":\"")
                    .append(NetworkUtil.escapeJson(order.getTradeContent()))
                    .append("\",\"TradeAttach\":\"")
                    .append(NetworkUtil.escapeJson(order.getTradeAttach()))
                    .append("\",\"TradeMoney\":")
                    .append(order.getTradeMoney())
                    .append(",\"Ip\":\"")
                    .append(payIp)
                    .append("\",\"NotifyUrl\":\"")
                    .append(NetworkUtil.escapeJson(order.getNotifyUrl()))
                    .append("\",\"RedirectUrl\":\"")
                    .append(NetworkUtil.escapeJson(order.getRedirectUrl()))
                    .append("\",\"Sign\":\"")
                    .append(sign(order, payIp))
                    .append("\"}");
            return HttpClient.post("http://api.pay.example/PayApi/Index", buffer.toString()).getBody();
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            Logger.debug("GetOrderTask", "请求订单响应 ==> " + response);

            // Codes: 100 means no response, 101 a missing or unparseable field, 100+Error any
            // server Error other than 1, 106 shielded, 202 no appid. Example: Error 5 gives 105.
            int result = 100;
            if (!TextUtils.isEmpty(response)) {
                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.isNull("Error")) {
                        result = 101;
                    } else {
                        int error = jsonObject.getInt("Error");
                        if (1 != error) {
                            result = 100 + error;
                        } else {
                            // Examples: "wx12" is used as is; a 20-character value not starting
                            // with wx keeps its last 18 characters; "abc" is used as is.
                            if (!jsonObject.isNull("PayWay")) {
                                String payway = jsonObject.getString("PayWay");
                                if (!TextUtils.isEmpty(payway)) {
                                    if (payway.startsWith("wx")) {
                                        EvtaTraPay.getInstance().setWxAppid(payway);
                                    } else if (payway.length() > 18) {
                                        EvtaTraPay.getInstance().setWxAppid(payway.substring(payway.length() - 18));
                                    } else {
                                        EvtaTraPay.getInstance().setWxAppid(payway);
                                    }
                                }
                            }
                            // Message carries the token; a missing or empty one gives 101.
                            String tokenId = null;
                            if (!jsonObject.isNull("Message")) {
                                tokenId = jsonObject.getString("Message");
                            }
                            if (!TextUtils.isEmpty(tokenId)) {
                                // The appid may come from this response or from an earlier
                                // setWxAppid; when it is still empty the code is 202.
                                if (!TextUtils.isEmpty(EvtaTraPay.getInstance().getWxAppid())) {
                                    RequestMsg msg = new RequestMsg();
                                    msg.setTokenId(tokenId);
                                    msg.setTradeType(MainApplication.WX_APP_TYPE);
                                    msg.setAppId(EvtaTraPay.getInstance().getWxAppid());

                                    if (!EvtaTraPay.getInstance().isShielded()) {
                                        // The dialog is dismissed before the plugin takes over,
                                        // and the return skips the failure toast and finish below.
                                        progressDialog.dismiss();
                                        PayPlugin.unifiedAppPay(EvtaTraPayActivity.this, msg);
                                        Logger.debug("GetPrepayIdTask", "正在拉起支付......");
                                        payLaunched = true;
                                        return;
                                    } else {
                                        result = 106;
                                    }
                                } else {
                                    result = 202;
                                }
                            } else {
                                result = 101;
                            }
                        }
                    }
                } catch (JSONException e) {
                    result = 101;
                    Logger.error("GetOrderTask", "解析响应数据出错 ==> " + e.getMessage());
                    e.printStackTrace();
                }
            }

            // Dismissal is skipped on a finishing activity; every path that reaches this point is
            // a failure.
            if (!isFinishing() && null != progressDialog) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Only 106 gets the shielded message; every other code shows in the generic failure
            // toast.
            if (106 == result) {
                Toast.makeText(EvtaTraPayActivity.this, "微信支付已关闭，请使用支付宝", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(EvtaTraPayActivity.this, "请求支付失败：" + result, Toast.LENGTH_LONG).show();
            }
            Logger.error("GetOrderTask", "请求支付失败 ==> " + result);
            finish();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            finish();
        }

        /**
         * onCancelled(Result) exists from API 11; both overloads finish so a cancelled request
         * never leaves a blank activity.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void onCancelled(String response) {
            super.onCancelled(response);
            finish();
        }
    }

    /**
     * Returns null for a null order; doInBackground never passes one.
     */
    private String sign(final OrderBean order, final String ip) {
        if (null == order) {
            return null;
        }

        // 按下单字段顺序拼接后加上商户密钥计算签名
        StringBuffer sb = new StringBuffer();
        sb.append(EvtaTraPay.getInstance().getMerId())
                .append(order.getPayTypeId())
                .append(order.getMchTradeNo())
                .append(order.getTradeContent())
                .append(order.getTradeAttach())
                .append(order.getTradeMoney())
                .append(ip)
                .append(order.getNotifyUrl())
                .append(EvtaTraPay.getInstance().getAppKey());

        return NetworkUtil.digest(sb.toString());
    }

    /**
     * Sends caller-built pay data to the gateway unchanged and turns the XML reply into a
     * key-value map.
     */
    private class GetPrepayIdTask extends AsyncTask<String, Void, Map<String,String>> {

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

        @Override
        protected Map<String,String> doInBackground(String... request) {
            // A null result becomes code 200 in onPostExecute.
            if (null == request || request.length == 0 || null == request[0]) {
                return null;
            }

            Logger.debug("GetPrepayIdTask", "请求预下单 ==> " + request[0].toString());

            String sendMsg = request[0];
            GetPrepayIdResult prepayIdResult = new GetPrepayIdResult();
            String response = HttpClient.post("https://pay.swiftpass.cn/pay/gateway", sendMsg).getBody();
            if (!TextUtils.isEmpty(response)) {
                prepayIdResult.parseFrom(response);

                try {
                    // An XML parse error is logged and falls through to null, giving code 200.
                    return XmlUtils.parse(response);
                } catch (Exception e) {
                    Logger.error("GetOrderTask", "解析预下单XML出错 ==> " + e.getMessage());
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Map<String,String> resultData) {
            if (!isFinishing() && null != progressDialog) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Codes: 200 means no map, 201 no status, 201-<status> a non-zero status, 203 no
            // token_id, 202 no appid. Example: status "1" gives "201-1".
            String errStr = "200";
            if (null != resultData) {
                String status = resultData.get("status");
                if (!TextUtils.isEmpty(status)) {
                    if (status.equalsIgnoreCase("0")) {
                        String tokenId = resultData.get("token_id");
                        Logger.debug("GetPrepayIdTask", "预下单Token ==> " + tokenId);
                        if (!TextUtils.isEmpty(tokenId)) {
                            // This path never sets the appid itself; it depends on a value already
                            // stored in EvtaTraPay.
                            if (!TextUtils.isEmpty(EvtaTraPay.getInstance().getWxAppid())) {
                                RequestMsg msg = new RequestMsg();
                                msg.setTokenId(tokenId);
                                msg.setTradeType(MainApplication.WX_APP_TYPE);
                                msg.setAppId(EvtaTraPay.getInstance().getWxAppid());

                                // A shielded result shows its own toast and finishes here, so the
                                // generic failure toast below is not shown.
                                if (!EvtaTraPay.getInstance().isShielded()) {
                                    PayPlugin.unifiedAppPay(EvtaTraPayActivity.this, msg);
                                    Logger.debug("GetPrepayIdTask", "正在拉起支付......");
                                    payLaunched = true;
                                    return;
                                } else {
                                    Toast.makeText(EvtaTraPayActivity.this, "微信支付已关闭，请使用支付宝", Toast.LENGTH_LONG).show();
                                    Logger.error("onCreate", "请求下单失败 ==> 106");
                                    finish();
                                    return;
                                }
                            } else {
                                errStr = "202";
                            }
                        } else {
                            errStr = "203";
                        }
                    } else {
                        errStr = "201-" + status;
                    }
                } else {
                    errStr = "201";
                }
            }

            Toast.makeText(EvtaTraPayActivity.this, "请求下单失败：" + errStr, Toast.LENGTH_LONG).show();
            Logger.error("GetPrepayIdTask", "请求下单失败 ==> " + errStr);
            finish();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            finish();
        }

        /**
         * Same API 11 overload as in GetOrderTask; either cancel path finishes the activity.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void onCancelled(Map<String,String> resultData) {
            super.onCancelled(resultData);
            finish();
        }
    }

}
