/*
 * Runs one payment for the order handed in through the launching intent: it checks the pay type
 * against the shield list, waits for SDK init if needed, then posts a signed order request on a
 * background task and routes the reply by pay type ID to a web pay screen or an external intent.
 * After a pay screen is launched, payLaunched makes the next onResume start a signed query task
 * that confirms the order before success is reported. Most outcomes end in finish() plus one
 * notifyPayResult call on the EvtaTraPay singleton. The order, the progress dialog and the posted
 * runnables are activity fields shared by both inner tasks.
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
import android.widget.Toast;

import com.evtatra.paylib.config.ApiConfig;
import com.evtatra.paylib.util.AesDecryptor;
import com.evtatra.paylib.util.DeviceInfo;
import com.evtatra.paylib.util.HttpClient;
import com.evtatra.paylib.util.Logger;
import com.evtatra.paylib.util.NetworkUtil;
import com.evtatra.paylib.callbacks.InitCallback;
import com.evtatra.paylib.models.HttpResponse;
import com.evtatra.paylib.models.OrderBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be started with a Parcelable OrderBean under the "order" extra; without it the activity
 * reports -3 and closes at once.
 */
public class EvtaTraPayActivity extends Activity {

	/**
	 * One dialog is reused by both tasks and by the delayed re-query; each user dismisses it
	 * before setting a new message and showing it again.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Read by onResume and CloseRunnable; when true, resuming closes the activity and
	 * CloseRunnable reports 106.
	 */
	private boolean finishOnResume = false;
	/**
	 * Set only after a pay screen or external intent was started, so that returning to this
	 * activity triggers a result query; cleared after the first "not yet paid" reply so that only
	 * one delayed re-query happens.
	 */
	private boolean payLaunched = false;
	private OrderBean order = null;
	/**
	 * Removed from the decor view in onPause and onDestroy so it never runs once the activity
	 * leaves the foreground.
	 */
	private CloseRunnable closeRunnable = null;
	/**
	 * Pending delayed re-query, kept so onDestroy can remove it before it starts a task on a
	 * destroyed activity.
	 */
	private QueryRunnable queryRunnable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Intent传递order对象
		order = getIntent().getParcelableExtra("order");
		if (null == order) {
			Logger.error("onCreate", "支付对象丢失 ==> -3");
			showErrorAndFinish(-3, "系统繁忙，请重新支付：-3");
			return;
		}
		// 检测被屏蔽的支付类型
		if (EvtaTraPay.getInstance().isPayTypeShielded(order.getPayType())) {
			Logger.error("onCreate", "用户或ip已被屏蔽 ==> 102");
			showErrorAndFinish(102, "微信支付已关闭，请使用支付宝");
			return;
		}

		// Not cancelable, so the user cannot dismiss the wait and leave while a request is in
		// flight.
		progressDialog = new ProgressDialog(EvtaTraPayActivity.this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		// While init is still running, the order request is deferred to InitCallback; otherwise it
		// starts at once.
		if (!EvtaTraPay.getInstance().isInitialized()) {
			if (null != progressDialog) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				progressDialog.setMessage("跳转支付中......");
				progressDialog.show();
			}

			// The work is posted with runOnUiThread because AsyncTask.execute and dialog calls
			// must run on the main thread, whatever thread invokes onFinishInit.
			EvtaTraPay.getInstance().setInitCallback(new InitCallback() {

				@Override
				public void onFinishInit() {
					EvtaTraPayActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The shield check is repeated here because the one in onCreate ran
							// before init had finished.
							if (EvtaTraPay.getInstance().isPayTypeShielded(order.getPayType())) {
								Logger.error("onCreate", "用户或ip已被屏蔽 ==> 102");
								showErrorAndFinish(102, "微信支付已关闭，请使用支付宝");
								return;
							}

							new GetOrderTask().execute(order);
						}
					});
				}
			});
		} else {
			new GetOrderTask().execute(order);
		}
	}

	/**
	 * Creates the order: builds a signed JSON body off the main thread, then on the main thread
	 * maps the reply to a pay screen, a retry or an error report.
	 */
	class GetOrderTask extends AsyncTask<OrderBean, Void, HttpResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (null != progressDialog) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				progressDialog.setMessage("跳转支付中......");
				progressDialog.show();
			}
		}

		@Override
		protected HttpResponse doInBackground(OrderBean... params) {
			if (null != params && params.length != 0 && null != params[0]) {
				Logger.debug("GetOrderTask", "请求订单 ==> " + params[0].toString());
				return requestOrder(params);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(HttpResponse response) {
			handleOrderResponse(response);
		}

		@Override
		protected void onCancelled(HttpResponse response) {
			finishOnCancelled(response);
		}

		/**
		 * Replaces null fields with empty strings in place; since onCreate passes the activity's
		 * own order, the field changes too, and the same blanks feed both the body and
		 * buildOrderSign, so a null field signs as an empty string.
		 */
		protected HttpResponse requestOrder(OrderBean... params) {
			OrderBean order = params[0];
			if (null == order.getPayTypeId())
				order.setPayTypeId("");
			if (null == order.getMchTradeNo())
				order.setMchTradeNo("");
			if (null == order.getTradeContent())
				order.setTradeContent("");
			if (null == order.getTradeAttach())
				order.setTradeAttach("");
			if (null == order.getNotifyUrl())
				order.setNotifyUrl("");
			if (null == order.getRedirectUrl())
				order.setRedirectUrl("");
			String clientIp = EvtaTraPay.getInstance().getClientIp();
			if (null == clientIp)
				clientIp = "";

			// The JSON is built by hand: MchId and TradeMoney are written unquoted as numbers, and
			// the order's text fields are quoted and escaped with NetworkUtil.escapeJson.
			StringBuffer postData = new StringBuffer();
			postData.append("{");
			postData.append("\"MchId\":");
			postData.append(EvtaTraPay.getInstance().getMerchantId());
			postData.append(",");
			postData.append("\"PayTypeId\":");
			postData.append("\"");
			postData.append(NetworkUtil.escapeJson(order.getPayTypeId()));
			postData.append("\"");
			postData.append(",");
			postData.append("\"MchTradeNo\":");
			postData.append("\"");
			postData.append(NetworkUtil.escapeJson(order.getMchTradeNo()));
			postData.append("\"");
			postData.append(",");
			postData.append("\"TradeContent\":");
			postData.append("\"");
			postData.append(NetworkUtil.escapeJson(order.getTradeContent()));
			postData.append("\"");
			postData.append(",");
			postData.append("\"TradeAttach\":");
			postData.append("\"");
			postData.append(NetworkUtil.escapeJson(order.getTradeAttach()));
			postData.append("\"");
			postData.append(",");
			postData.append("\"TradeMoney\":");
			postData.append(order.getTradeMoney());
			postData.append(",");
			postData.append("\"Ip\":");
			postData.append("\"");
			postData.append(clientIp);
			postData.append("\"");
			postData.append(",");
			postData.append("\"DeviceId\":");
			postData.append("\"");
			postData.append(EvtaTraPay.getInstance().getDeviceId());
			postData.append("\"");
			postData.append(",");
			postData.append("\"DeviceOS\":");
			postData.append(2);
			postData.append(",");
			postData.append("\"DeviceOSVer\":");
			postData.append("\"");
			postData.append(DeviceInfo.getOsVersion());
			postData.append("\"");
			postData.append(",");
			postData.append("\"DeviceModel\":");
			postData.append("\"");
			postData.append(DeviceInfo.getDeviceModel());
			postData.append("\"");
			postData.append(",");
			postData.append("\"Ver\":");
			postData.append("\"");
			postData.append("1.1.10");
			postData.append("\"");
			postData.append(",");
			postData.append("\"NotifyUrl\":");
			postData.append("\"");
			postData.append(NetworkUtil.escapeJson(order.getNotifyUrl()));
			postData.append("\"");
			postData.append(",");
			postData.append("\"RedirectUrl\":");
			postData.append("\"");
			postData.append(NetworkUtil.escapeJson(order.getRedirectUrl()));
			postData.append("\"");
			postData.append(",");
			postData.append("\"Sign\":");
			postData.append("\"");
			// Signs a subset of the body: merchant ID, pay type, trade no, content, attach, money,
			// client IP and notify URL, plus the merchant key; RedirectUrl and the device fields
			// are sent but not signed.
			postData.append(buildOrderSign(order, clientIp));
			postData.append("\"");
			postData.append("}");

			// Seconds since the epoch minus the merchant ID; for example 5000 s with merchant ID
			// 42 gives ts "4958", and rs below digests the string "495842".
			String ts = String.valueOf(System.currentTimeMillis() / 1000L - EvtaTraPay.getInstance().getMerchantId());
			// rs是ts字符串与商户号拼接后的校验值
			String requestUrl = ApiConfig.Urls.baseUrl + "/PayApi/Index?ts=" + ts + "&rs="
					+ NetworkUtil.digest(ts + EvtaTraPay.getInstance().getMerchantId());
			// Only the wechat_app pay type adds the host package name to the query string.
			if (order.getPayTypeId().equals("wechat_app")) {
				requestUrl += "&pid=" + EvtaTraPay.getInstance().getPackageName();
			}
			return HttpClient.post(requestUrl, postData.toString());
		}

		/**
		 * Runs on the main thread; Error == 1 means the order was created and Message carries the
		 * pay URL or payload, while any other code is either the one retried case or reported to
		 * the caller as the failure code.
		 */
		protected void handleOrderResponse(HttpResponse response) {
			super.onPostExecute(response);
			Logger.debug("GetOrderTask", "请求订单响应 ==> " + response);
			// An empty body is reported as 100 with the HTTP status appended, e.g. status 502
			// gives "100(502)".
			if (TextUtils.isEmpty(response.getBody())) {
				Logger.error("GetOrderTask", "返回支付数据错误 ==> 100(" + response.getStatusCode() + ")");
				showErrorAndFinish(100, "请求支付失败：100(" + response.getStatusCode() + ")");
				return;
			}
			try {
				JSONObject json = new JSONObject(response.getBody());
				// A reply without an Error field is treated as malformed and reported as 101.
				if (json.isNull("Error")) {
					Logger.error("GetOrderTask", "返回支付数据错误 ==> 101");
					showErrorAndFinish(101, "请求支付失败：101");
					return;
				}
				int code = json.getInt("Error");
				if (1 == code) {
					String payway = null;
					String url = null;
					if (!json.isNull("PayWay"))
						payway = json.getString("PayWay");
					if (!json.isNull("Message"))
						url = json.getString("Message");

					// The wap and code types hand the URL to EvtaTraWebPayActivity; this activity
					// stays beneath it, so its onResume queries the result when the user comes
					// back.
					if (order.getPayTypeId().equals("alipay_wap")) {
						if (TextUtils.isEmpty(url)) {
							Logger.error("GetOrderTask", "返回支付数据错误 ==> 101");
							showErrorAndFinish(101, "请求支付失败：101");
							return;
						}

						Intent intent = new Intent(EvtaTraPayActivity.this, EvtaTraWebPayActivity.class);
						intent.putExtra("pay_url", url);
						intent.putExtra("pay_type", order.getPayTypeId());
						startActivity(intent);
						payLaunched = true;
					} else if (order.getPayTypeId().equals("alipay_code")) {

						if (TextUtils.isEmpty(url)) {
							Logger.error("GetOrderTask", "返回支付数据错误 ==> 101");
							showErrorAndFinish(101, "请求支付失败：101");
							return;
						}

						Intent intent = new Intent(EvtaTraPayActivity.this, EvtaTraWebPayActivity.class);
						intent.putExtra("pay_url", url);
						intent.putExtra("pay_type", order.getPayTypeId());
						startActivity(intent);
						payLaunched = true;
					} else if (order.getPayTypeId().equals("alipay_app")) {

					} else if (order.getPayTypeId().equals("wechat_wap")) {
						if (TextUtils.isEmpty(url)) {
							Logger.error("GetOrderTask", "返回支付数据错误 ==> 101");
							showErrorAndFinish(101, "请求支付失败：101");
							return;
						}

						Intent intent = new Intent(EvtaTraPayActivity.this, EvtaTraWebPayActivity.class);
						intent.putExtra("pay_url", url);
						intent.putExtra("pay_type", order.getPayTypeId());
						startActivity(intent);
						payLaunched = true;
					} else if (order.getPayTypeId().equals("wechat_sdk")) {
						if (TextUtils.isEmpty(url)) {
							Logger.error("GetOrderTask", "返回支付数据错误 ==> 101");
							showErrorAndFinish(101, "请求支付失败：101");
							return;
						}

						// For this type Message is decrypted with the merchant key; the plain text
						// must be JSON holding both Url and WeixinOAAppId, otherwise 101 is
						// reported.
						String paydata = AesDecryptor.decrypt(url, EvtaTraPay.getInstance().getMerchantKey());
						if (TextUtils.isEmpty(paydata)) {
							Logger.error("GetOrderTask", "返回支付数据错误 ==> 101");
							showErrorAndFinish(101, "请求支付失败：101");
							return;
						}

						JSONObject jsonObj = new JSONObject(paydata);
						String payUrl = null;
						if (!jsonObj.isNull("Url"))
							payUrl = jsonObj.getString("Url");
						String appId = null;
						if (!jsonObj.isNull("WeixinOAAppId"))
							appId = jsonObj.getString("WeixinOAAppId");
						if (TextUtils.isEmpty(payUrl) || TextUtils.isEmpty(appId)) {
							Logger.error("GetOrderTask", "返回支付数据错误 ==> 101");
							showErrorAndFinish(101, "请求支付失败：101");
							return;
						}

						String jumpUrl = "intent://dl/businessWebview/link/?appid=" + appId + "&url=" + payUrl
								+ "#Intent;package=com.tencent.mm;scheme=weixin;i.translate_link_scene=1;end";

						try {
							// parseUri turns the intent: URI into an Intent; the component is
							// cleared and BROWSABLE added so resolution goes by package and
							// scheme, and any exception from parsing or starting it is reported as
							// PAY_FAIL.
							Intent intent = Intent.parseUri(jumpUrl, Intent.URI_INTENT_SCHEME);
							intent.addCategory("android.intent.category.BROWSABLE");
							intent.setComponent(null);
							startActivity(intent);
							payLaunched = true;
						} catch (Exception e) {
							showErrorAndFinish(EvtaTraPay.PAY_FAIL, "未安装微信客户端，无法支付");
						}

					} else if (order.getPayTypeId().equals("wechat_app")) {

					} else {
						// Any pay type ID not listed above is reported as 105.
						Logger.error("GetOrderTask", "支付类型错误 ==> 105");
						showErrorAndFinish(105, "请求支付失败：105");
						return;
					}
				} else {
					// 支付宝app支付不可用时改用wap支付重新下单
					if (order.getPayTypeId().equals("alipay_app") && code == 10) {

						// Changing the ID mutates the shared order, so the new task signs and
						// sends alipay_wap and later queries use it too; the retry happens at most
						// once because the new type no longer matches this branch.
						order.setPayTypeId("alipay_wap");
						new GetOrderTask().execute(order);
					} else {
						Logger.error("GetOrderTask", "返回支付数据错误 ==> " + code);
						showErrorAndFinish(code, "请求支付失败：" + code);
						return;
					}
				}
			} catch (JSONException e) {
				Logger.error("GetOrderTask", "解析支付数据出错 ==> " + e.getMessage());
				e.printStackTrace();
				showErrorAndFinish(101, "请求支付失败：101");
				return;
			}
		}

		/**
		 * Cancelling either task closes the activity through this method or finishOnCancelled
		 * without calling notifyPayResult.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			EvtaTraPayActivity.this.finish();
		}

		/**
		 * The one-argument onCancelled override delegates here; it calls the superclass version
		 * and then closes the activity.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected void finishOnCancelled(HttpResponse response) {
			super.onCancelled(response);
			EvtaTraPayActivity.this.finish();
		}
	}

	/**
	 * Confirms the payment: posts MchId, PayTypeId, MchTradeNo and a signature to the search
	 * endpoint, then on the main thread checks the reply against the local order.
	 */
	class QueryOrderTask extends AsyncTask<OrderBean, Void, HttpResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (null != progressDialog) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				progressDialog.setMessage("正在确认支付结果......");
				progressDialog.show();
			}
		}

		@Override
		protected HttpResponse doInBackground(OrderBean... params) {
			if (null != params && params.length != 0 && null != params[0]) {
				Logger.debug("QueryOrderTask", "查询订单 ==> " + params[0].toString());
				return requestQuery(params);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(HttpResponse response) {
			handleQueryResponse(response);
		}

		@Override
		protected void onCancelled(HttpResponse response) {
			finishOnCancelled(response);
		}

		/**
		 * Blanks null ID fields in place, as requestOrder does, before they are signed.
		 */
		protected HttpResponse requestQuery(OrderBean... params) {
			OrderBean order = params[0];
			if (null == order.getPayTypeId())
				order.setPayTypeId("");
			if (null == order.getMchTradeNo())
				order.setMchTradeNo("");

			StringBuffer postData = new StringBuffer();
			postData.append("{");
			postData.append("\"MchId\":");
			postData.append(EvtaTraPay.getInstance().getMerchantId());
			postData.append(",");
			postData.append("\"PayTypeId\":");
			postData.append("\"");
			postData.append(NetworkUtil.escapeJson(order.getPayTypeId()));
			postData.append("\"");
			postData.append(",");
			postData.append("\"MchTradeNo\":");
			postData.append("\"");
			postData.append(NetworkUtil.escapeJson(order.getMchTradeNo()));
			postData.append("\"");
			postData.append(",");
			postData.append("\"Sign\":");
			postData.append("\"");
			postData.append(buildQuerySign(order));
			postData.append("\"");
			postData.append("}");

			return HttpClient.post("http://notify.paysdk.example/PayApi/Search", postData.toString());
		}

		/**
		 * Error == 1 counts as paid only when the reply's MchId and MchTradeNo equal this merchant
		 * and this order; code 15 after a launch schedules one delayed retry; every other code is
		 * reported as it stands.
		 */
		protected void handleQueryResponse(HttpResponse response) {
			super.onPostExecute(response);
			Logger.debug("QueryOrderTask", "查询订单响应 ==> " + response);
			if (TextUtils.isEmpty(response.getBody())) {
				Logger.error("QueryOrderTask", "返回查询数据错误 ==> 200(" + response.getStatusCode() + ")");
				showErrorAndFinish(200, "确认支付结果失败：200(" + response.getStatusCode() + ")");
				return;
			}
			try {
				JSONObject json = new JSONObject(response.getBody());
				if (json.isNull("Error")) {
					Logger.error("QueryOrderTask", "返回支付数据错误 ==> 201");
					showErrorAndFinish(201, "确认支付结果失败：201");
					return;
				}

				int code = json.getInt("Error");
				if (1 == code) {

					// A reply lacking MchId is compared as -1 in the merchant check below.
					int mchId = -1;
					String tradeNo = null;
					if (!json.isNull("MchId"))
						mchId = json.getInt("MchId");
					if (!json.isNull("MchTradeNo"))
						tradeNo = json.getString("MchTradeNo");

					if (null == order) {
						Logger.error("queryOrder", "支付对象丢失 ==> -3");
						showErrorAndFinish(-3, "系统繁忙，请重新支付：-3");
						return;
					}

					// An empty trade no is reported as 201, as is any mismatch in merchant ID or
					// trade no.
					if (TextUtils.isEmpty(tradeNo)) {
						Logger.error("QueryOrderTask", "返回查询数据为空 ==> 201");
						showErrorAndFinish(201, "确认支付结果失败：201");
						return;
					} else if (!(mchId == EvtaTraPay.getInstance().getMerchantId()
							&& tradeNo.equals(order.getMchTradeNo()))) {
						Logger.error("QueryOrderTask", "返回查询数据不匹配 ==> 201");
						showErrorAndFinish(201, "确认支付结果失败：201");
						return;
					}

					// The activity is finished before the success callback, so the listener runs
					// with the pay screen already closing.
					finish();
					EvtaTraPay.getInstance().notifyPayResult(EvtaTraPay.PAY_SUCCESS, "支付成功");

				} else if (15 == code && payLaunched) {
					// 尚未支付时延迟再查询一次
					payLaunched = false;

					// payLaunched was cleared just before, so if the delayed query also gets 15 it
					// falls into the error branch; two "unpaid" replies in a row end with code 15
					// reported.
					queryRunnable = new QueryRunnable();

					if (null != progressDialog) {
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						progressDialog.setMessage("正在确认支付结果......");
						progressDialog.show();
					}

					// The delay comes from EvtaTraPay.getDelayQueryMillis(); posting on the decor
					// view runs the query on the main thread and lets onDestroy remove it.
					getWindow().getDecorView().postDelayed(queryRunnable, EvtaTraPay.getDelayQueryMillis());
				} else {
					Logger.error("QueryOrderTask", "返回支付数据错误 ==> " + code);
					showErrorAndFinish(code, "请求支付失败：" + code);
					return;
				}
			} catch (JSONException e) {
				Logger.error("QueryOrderTask", "解析支付数据出错 ==> " + e.getMessage());
				e.printStackTrace();
				showErrorAndFinish(201, "确认支付结果失败：201");
				return;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			EvtaTraPayActivity.this.finish();
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected void finishOnCancelled(HttpResponse response) {
			super.onCancelled(response);
			EvtaTraPayActivity.this.finish();
		}
	}

	/**
	 * Shared failure exit: dismisses the dialog, shows msg as a long toast, finishes, then passes
	 * callbackCode and msg to notifyPayResult, so the caller gets the same text the user saw.
	 */
	private void showErrorAndFinish(int callbackCode, String msg) {
		if (!this.isFinishing() && null != progressDialog) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}

		Toast.makeText(EvtaTraPayActivity.this, msg, Toast.LENGTH_LONG).show();
		finish();

		EvtaTraPay.getInstance().notifyPayResult(callbackCode, msg);
	}

	/**
	 * 根据订单属性结合预设的密钥生成校验值，作为Sign属性加入到Post请求的数据中
	 * 
	 * @return 返回校验字符串
	 */
	private String buildOrderSign(final OrderBean order, final String clientIp) {
		if (null == order) {
			return null;
		}

		// The int merchant ID followed by strings makes this plain string concatenation, e.g.
		// merchant ID 42 and pay type "x" start the input with "42x"; the merchant key always
		// comes last.
		return NetworkUtil.digest(EvtaTraPay.getInstance().getMerchantId() + order.getPayTypeId() + order.getMchTradeNo()
				+ order.getTradeContent() + order.getTradeAttach() + order.getTradeMoney() + clientIp
				+ order.getNotifyUrl() + EvtaTraPay.getInstance().getMerchantKey());
	}

	/**
	 * 根据订单属性结合预设的密钥生成校验值，作为Sign属性加入到Post请求的数据中
	 * 
	 * @return 返回校验字符串
	 */
	private String buildQuerySign(final OrderBean order) {
		if (null == order) {
			return null;
		}

		// Same scheme over fewer fields: merchant ID, pay type ID and trade no, then the merchant
		// key.
		return NetworkUtil.digest(EvtaTraPay.getInstance().getMerchantId() + order.getPayTypeId() + order.getMchTradeNo()
				+ EvtaTraPay.getInstance().getMerchantKey());
	}

	/**
	 * Shared entry for onResume and QueryRunnable; a lost order is reported as -3 instead of being
	 * queried.
	 */
	private void queryOrder() {
		if (null == order) {
			Logger.error("queryOrder", "支付对象丢失 ==> -3");
			showErrorAndFinish(-3, "系统繁忙，请重新支付：-3");
			return;
		}
		new QueryOrderTask().execute(order);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (finishOnResume) {
			finish();
		}
		// payLaunched stays true until a reply clears it or the activity ends, so every resume
		// after a launch starts another query.
		if (payLaunched) {
			queryOrder();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != closeRunnable) {
			getWindow().getDecorView().removeCallbacks(closeRunnable);
			closeRunnable = null;
		}
	}

	@Override
	protected void onDestroy() {
		if (null != closeRunnable) {
			getWindow().getDecorView().removeCallbacks(closeRunnable);
			closeRunnable = null;
		}

		// Removing the pending re-query here keeps queryOrder from starting a task after the
		// activity is destroyed.
		if (null != queryRunnable) {
			getWindow().getDecorView().removeCallbacks(queryRunnable);
			queryRunnable = null;
		}
		super.onDestroy();
	}

	/**
	 * Reports 106 only while finishOnResume is set, reading the flag and calling
	 * showErrorAndFinish through its activity field.
	 */
	private class CloseRunnable implements Runnable {

		EvtaTraPayActivity activity;

		@Override
		public void run() {
			if (activity.finishOnResume) {
				activity.showErrorAndFinish(106, "系统繁忙，请重新支付：106");
			}
		}
	}

	/**
	 * Posted by handleQueryResponse for the delayed re-query; it runs on the main thread and calls
	 * queryOrder.
	 */
	private class QueryRunnable implements Runnable {

		@Override
		public void run() {
			queryOrder();
		}
	}

	/**
	 * Every exit passes through here, so the dialog is dismissed before the window goes away, even
	 * on paths such as the success branch that do not dismiss it themselves.
	 */
	@Override
	public void finish() {
		if (null != progressDialog) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}
		super.finish();
	}
}
