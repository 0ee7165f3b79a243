/*
 * Runs EvtaTraPay end to end under Robolectric against the replacement pay server. init takes the
 * merchant id and key from meta-data and fetches config; startPay checks the order and starts
 * EvtaTraPayActivity, which places the order, hands the payer to the web pay screen or the wallet
 * app, and on its next resume queries the order and reports to the FFLPayCallback. Results records
 * each report as the code, a space and the message. PayServerTest gives every test a fresh
 * singleton, server and meta-data, and because AsyncTasks run on real threads the tests wait
 * through waitFor and drainAsyncTasks instead of assuming an order.
 */
package com.evtatra.paylib;

import static com.evtatra.paylib.testsupport.PayTestSupport.KEY;
import static com.evtatra.paylib.testsupport.PayTestSupport.MERCHANT;
import static com.evtatra.paylib.testsupport.PayTestSupport.appWithMetaData;
import static com.evtatra.paylib.testsupport.PayTestSupport.drainAsyncTasks;
import static com.evtatra.paylib.testsupport.PayTestSupport.order;
import static com.evtatra.paylib.testsupport.PayTestSupport.payScreen;
import static com.evtatra.paylib.testsupport.PayTestSupport.waitFor;
import static com.evtatra.paylib.testsupport.PayTestSupport.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtatra.paylib.config.ApiConfig;
import com.evtatra.paylib.models.HttpResponse;
import com.evtatra.paylib.models.OrderBean;
import com.evtatra.paylib.testsupport.PayServerTest;
import com.evtatra.paylib.testsupport.PayTestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EvtaTraPayTest extends PayServerTest {
    /**
     * JUnit creates a new test instance for each test, so every test starts with an empty list.
     */
    private final PayTestSupport.Results results = new PayTestSupport.Results();

    public EvtaTraPayTest() {
        super(EvtaTraPay.class);
    }

    /**
     * init works asynchronously; waitFor keeps idling the main looper so that its posted results
     * land before isInitialized is checked.
     */
    private EvtaTraPay initialized() throws InterruptedException {
        EvtaTraPay pay = EvtaTraPay.getInstance();
        pay.init(app);
        waitFor(pay::isInitialized);
        return pay;
    }

    @Test
    public void initTakesMetaDataAndServedConfig() throws Exception {
        // Cleared first so the equality checks below can only pass if init stored the served
        // values.
        ApiConfig.Urls.baseUrl = null;
        ApiConfig.Urls.updateUrl = null;
        // A one-slot array, because the lambda cannot assign a captured local.
        boolean[] called = new boolean[1];
        EvtaTraPay pay = EvtaTraPay.getInstance();
        pay.setInitCallback(() -> called[0] = true);
        pay.init(app);
        waitFor(() -> pay.isInitialized() && "初始化完成".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(called[0]);
        assertEquals(settings.getProperty("config.wxsdk_url"), ApiConfig.Urls.baseUrl);
        assertEquals(settings.getProperty("config.api_url"), ApiConfig.Urls.updateUrl);
        assertEquals(MERCHANT, pay.getMerchantId());
        assertEquals(KEY, pay.getMerchantKey());
        drainAsyncTasks(); // the IP task's answer first: getClientIp() falls back to the device's own address
        assertEquals("127.0.0.1", pay.getClientIp());
        assertFalse(pay.isPayTypeShielded(EvtaTraPay.TYPE_WECHAT));

        // The three-argument init replaces the merchant id and key taken from meta-data.
        pay.init(app, 10002, "0123456789abcdef");
        assertEquals(10002, pay.getMerchantId());
        assertEquals("0123456789abcdef", pay.getMerchantKey());
    }

    @Test
    public void configComesOverTls() throws Exception {
        // Cleared so that only a fresh fetch can make the assertion pass; after the proxy change
        // below, that fetch can succeed only over TLS.
        ApiConfig.Urls.baseUrl = null;
        // plain HTTP now reaches only the tunnel, which answers it 405
        System.setProperty("http.proxyPort", String.valueOf(server.httpsProxyPort()));
        initialized();
        assertEquals(settings.getProperty("config.wxsdk_url"), ApiConfig.Urls.baseUrl);
    }

    @Test
    public void alipayIsPlacedOpenedAndConfirmedOncePaid() throws Exception {
        EvtaTraPay pay = initialized();
        OrderBean order = order("A-1", 100);
        // A double quote, a backslash and non-ASCII text in the description; the web pay screen is
        // reached only if the order request carrying them is accepted.
        order.setTradeContent("12\" \\ 测试商品");
        pay.startPay(app, EvtaTraPay.TYPE_ALIPAY, order, results::add);
        // Consumes the EvtaTraPayActivity intent and waits until that screen starts the next one
        // or finishes.
        ActivityController<EvtaTraPayActivity> controller = payScreen(EvtaTraPayActivity.class);

        // The next intent is the pay screen's hand-off: the web pay screen, with the pay type id
        // and a pay URL ending in the merchant id and trade number.
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(EvtaTraWebPayActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("alipay_code", web.getStringExtra("pay_type"));
        assertTrue(web.getStringExtra("pay_url"), web.getStringExtra("pay_url").endsWith("/pay/10001/A-1"));

        // Marking the order paid and then cycling pause and resume makes the returning screen
        // query the order. The answer is now paid, so the callback gets code 0 and the screen
        // closes.
        server.markPaid(MERCHANT, "A-1");
        controller.pause().resume();
        waitFor(() -> !results.list.isEmpty());
        assertEquals("0 支付成功", results.list.get(0));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void unpaidOrderIsAskedOnceMoreThenFails() throws Exception {
        EvtaTraPay pay = initialized();
        pay.startPay(app, EvtaTraPay.TYPE_ALIPAY, order("A-2", 100), results::add);
        ActivityController<EvtaTraPayActivity> controller = payScreen(EvtaTraPayActivity.class);

        // The first query on resume finds the order unpaid; draining its task shows that this
        // answer alone reports nothing.
        controller.pause().resume();
        drainAsyncTasks();
        assertTrue(results.list.isEmpty());
        // Advancing the main looper's clock by the query delay runs the second and last query, and
        // its unpaid answer is reported as code 15.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EvtaTraPay.getDelayQueryMillis()));
        waitFor(() -> !results.list.isEmpty());
        assertEquals("15 请求支付失败：15", results.list.get(0));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void wechatPayDataIsDecryptedAndWalletStarted() throws Exception {
        EvtaTraPay pay = initialized();
        pay.startPay(app, EvtaTraPay.TYPE_WECHAT, order("W-1", 100), results::add);
        ActivityController<EvtaTraPayActivity> controller = payScreen(EvtaTraPayActivity.class);

        // The hand-off targets the wallet app's package with a weixin URI. Its appid comes from
        // the server settings and its url parameter ends in the merchant id and trade number.
        Intent wallet = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", wallet.getPackage());
        assertEquals("weixin", wallet.getData().getScheme());
        assertEquals(settings.getProperty("wallet.appid"), wallet.getData().getQueryParameter("appid"));
        assertTrue(wallet.getData().getQueryParameter("url").endsWith("/pay/10001/W-1"));

        // Payment is confirmed as for TYPE_ALIPAY, by a query on the next resume.
        server.markPaid(MERCHANT, "W-1");
        controller.pause().resume();
        waitFor(() -> !results.list.isEmpty());
        assertEquals("0 支付成功", results.list.get(0));
    }

    @Test
    public void blockedDeviceGetsNoWalletPayButAlipay() throws Exception {
        // Set before init, so every read of ANDROID_ID the library makes returns this id from the
        // start.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "blocked-device-0001");
        EvtaTraPay pay = initialized();

        pay.startPay(app, EvtaTraPay.TYPE_WECHAT, order("W-2", 100), results::add);
        // Read without waiting: the refusal with code 102 happens inside startPay, before any
        // screen is started.
        assertEquals("102 微信支付已关闭，请使用支付宝", results.list.get(0));
        assertNull(shadowOf(app).getNextStartedActivity());

        pay.startPay(app, EvtaTraPay.TYPE_ALIPAY, order("A-3", 100), results::add);
        payScreen(EvtaTraPayActivity.class);
        assertEquals(EvtaTraWebPayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds the web pay screen directly from its two extras, without EvtaTraPay; setup runs
     * create, start and resume.
     */
    private static ActivityController<EvtaTraWebPayActivity> webPayScreen(String url) {
        Intent intent = new Intent().putExtra("pay_url", url).putExtra("pay_type", "alipay_code");
        return Robolectric.buildActivity(EvtaTraWebPayActivity.class, intent).setup();
    }

    @Test
    public void webPayLoadsThePayUrlAndClosesOnFinishUrls() {
        // Each finish URL gets a fresh screen. An ordinary page URL first returns false, so the
        // WebView loads it itself and the screen stays open; the finish URL then returns true and
        // closes the screen.
        for (String finishUrl : new String[] {"js://page/finish", "http://fee.merchant.example/ok", "http://api.paysdk.example/done"}) {
            EvtaTraWebPayActivity activity = webPayScreen("http://pay.service.example/pay/10001/A-4").get();
            WebView webView = webViewOf(activity);
            assertEquals("http://pay.service.example/pay/10001/A-4", shadowOf(webView).getLastLoadedUrl());
            WebViewClient client = shadowOf(webView).getWebViewClient();

            assertFalse(client.shouldOverrideUrlLoading(webView, "http://pay.service.example/next"));
            assertFalse(activity.isFinishing());
            assertTrue(client.shouldOverrideUrlLoading(webView, finishUrl));
            assertTrue(finishUrl, activity.isFinishing());
        }
        // Without a pay URL the screen closes as soon as it is set up.
        assertTrue(webPayScreen(null).get().isFinishing());
    }

    @Test
    public void webPayHandsWalletLinksToTheAppAndClosesOnReturn() {
        // A raw alipays link and an intent link naming that scheme must both leave as a browsable
        // intent with the alipays scheme.
        String[] links = {"alipays://platformapi/startapp?appId=20000067",
                "intent://platformapi/startapp#Intent;scheme=alipays;package=com.eg.android.AlipayGphone;end"};
        for (String link : links) {
            ActivityController<EvtaTraWebPayActivity> controller = webPayScreen("http://pay.service.example/pay/10001/A-5");
            WebView webView = webViewOf(controller.get());
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);

            Intent wallet = shadowOf(app).getNextStartedActivity();
            assertEquals("alipays", wallet.getScheme());
            assertTrue(wallet.hasCategory(Intent.CATEGORY_BROWSABLE));
            // Handing off does not close the screen; the next resume, when the payer comes back,
            // does.
            assertFalse(controller.get().isFinishing());
            controller.pause().resume();
            assertTrue(link, controller.get().isFinishing());
        }
    }

    @Test
    public void startPayChecksThrowTheirMessages() throws Exception {
        // Nothing calls init in this test, so the checks run on the singleton as the setup left
        // it.
        assertEquals("支付参数不能为null", assertThrows(RuntimeException.class,
                () -> EvtaTraPay.getInstance().startPay(app, EvtaTraPay.TYPE_ALIPAY, null, results::add)).getMessage());
        OrderBean noMoney = order("E-1", 0);
        assertEquals("支付金额必须大于0", assertThrows(RuntimeException.class,
                () -> EvtaTraPay.getInstance().startPay(app, EvtaTraPay.TYPE_ALIPAY, noMoney, results::add)).getMessage());
        OrderBean noNotify = order("E-2", 1);
        noNotify.setNotifyUrl("");
        assertEquals("商户回调地址不能为空", assertThrows(RuntimeException.class,
                () -> EvtaTraPay.getInstance().startPay(app, EvtaTraPay.TYPE_ALIPAY, noNotify, results::add)).getMessage());

        // Reset so that the next getInstance builds a singleton that sees the new meta-data; a
        // merchant id of 0 counts as missing.
        PayTestSupport.reset(EvtaTraPay.class);
        appWithMetaData(0, KEY);
        assertEquals("缺失商户号，请确认配置正确", assertThrows(RuntimeException.class,
                () -> EvtaTraPay.getInstance().startPay(app, EvtaTraPay.TYPE_ALIPAY, order("E-3", 1), results::add)).getMessage());
        PayTestSupport.reset(EvtaTraPay.class);
        // A null key leaves EVTATRA_KEY out of the meta-data entirely.
        appWithMetaData(MERCHANT, null);
        assertEquals("缺失商户密钥，请确认配置正确", assertThrows(RuntimeException.class,
                () -> EvtaTraPay.getInstance().startPay(app, EvtaTraPay.TYPE_ALIPAY, order("E-4", 1), results::add)).getMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void orderRefusedByTheServerReachesTheCallbackWithItsCode() throws Exception {
        EvtaTraPay pay = initialized();
        // A key different from the one the server was set up with, so the order is refused; its
        // code 3 reaches the callback unchanged and no hand-off follows.
        pay.init(app, MERCHANT, "ffffffffffffffff");
        pay.startPay(app, EvtaTraPay.TYPE_ALIPAY, order("E-5", 100), results::add);
        ActivityController<EvtaTraPayActivity> controller = payScreen(EvtaTraPayActivity.class);

        assertEquals("3 请求支付失败：3", results.list.get(0));
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void answersWithoutAnOrderOrForAnotherOrderFail() throws Exception {
        EvtaTraPay.getInstance().startPay(app, EvtaTraPay.TYPE_ALIPAY, order("E-6", 100), results::add);
        // The screen is only created, never resumed; the handlers below are fed hand-made answers
        // directly.
        EvtaTraPayActivity activity = Robolectric.buildActivity(EvtaTraPayActivity.class,
                shadowOf(app).getNextStartedActivity()).create().get();

        // An HTTP 502 with no body reports code 100, with the status in brackets.
        activity.new GetOrderTask().handleOrderResponse(answer(502, null));
        // A 200 whose body names a pay way but no order reports code 101.
        activity.new GetOrderTask().handleOrderResponse(answer(200, "{\"PayWay\":\"alipay_code\"}"));
        // A query answer about trade number E-7, while this screen placed E-6, reports code 201.
        activity.new QueryOrderTask().handleQueryResponse(answer(200, "{\"Error\":1,\"MchId\":10001,\"MchTradeNo\":\"E-7\"}"));

        assertEquals("100 请求支付失败：100(502)", results.list.get(0));
        assertEquals("101 请求支付失败：101", results.list.get(1));
        assertEquals("201 确认支付结果失败：201", results.list.get(2));
    }

    /**
     * Only status and body are set; everything else stays at its default.
     */
    private static HttpResponse answer(int status, String body) {
        HttpResponse response = new HttpResponse();
        response.setStatusCode(status);
        response.setBody(body);
        return response;
    }
}
