/*
 * Runs this module's EvtaTraPay under Robolectric against the replacement server. Here getInstance
 * itself loads the config and the city in AsyncTasks, so tests drain those tasks instead of
 * calling init, and init only reads the merchant id and key. Covered flows: area shielding of
 * TYPE_WECHAT, order placement and query for TYPE_ALIPAY, wallet hand-off with a token,
 * pre-ordering raw pay data with a gateway, wallet answers passed to onWxResult, and test mode's
 * IP override and amount cap. Reports are compared through the PAY_SUCCESS, PAY_FAIL and
 * PAY_CANCLE constants.
 */
package com.evtatra.paylib;

import static com.evtatra.paylib.testsupport.PayTestSupport.KEY;
import static com.evtatra.paylib.testsupport.PayTestSupport.MERCHANT;
import static com.evtatra.paylib.testsupport.PayTestSupport.appWithMetaData;
import static com.evtatra.paylib.testsupport.PayTestSupport.drainAsyncTasks;
import static com.evtatra.paylib.testsupport.PayTestSupport.order;
import static com.evtatra.paylib.testsupport.PayTestSupport.payScreen;
import static com.evtatra.paylib.testsupport.PayTestSupport.prepayAnswer;
import static com.evtatra.paylib.testsupport.PayTestSupport.waitFor;
import static com.evtatra.paylib.testsupport.PayTestSupport.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtatra.paylib.models.OrderBean;
import com.evtatra.paylib.testsupport.PayServerTest;
import com.evtatra.paylib.testsupport.PayTestSupport;
import com.evtatra.paylib.util.NetworkUtil;
import com.evtatra.stubs.PayServer;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EvtaTraPayTest extends PayServerTest {
    private final PayTestSupport.Results results = new PayTestSupport.Results();

    public EvtaTraPayTest() {
        super(EvtaTraPay.class);
    }

    /** getInstance() as an app calls it, once its config and city are loaded */
    private EvtaTraPay loaded() throws InterruptedException {
        EvtaTraPay pay = EvtaTraPay.getInstance();
        // No init here: startPay works from the loaded config and the meta-data alone.
        drainAsyncTasks();
        return pay;
    }

    @Test
    public void cityInAShieldedAreaClosesWalletPayUnlessTestMode() throws Exception {
        // The server is restarted with the area list before getInstance, because loading reads the
        // served config.
        serveWith("config.wxsdk_area", "广东深圳,北京");
        EvtaTraPay pay = loaded();

        pay.startPay(app, EvtaTraPay.TYPE_WECHAT, order("S-1", 1), results::add);
        // The refusal is synchronous: PAY_FAIL with the closed message, and no screen is started.
        assertEquals(EvtaTraPay.PAY_FAIL + " 微信支付已关闭，请使用支付宝", results.list.get(0));
        assertNull(shadowOf(app).getNextStartedActivity());

        // TYPE_ALIPAY is not shielded and still reaches the web pay screen.
        pay.startPay(app, EvtaTraPay.TYPE_ALIPAY, order("S-0", 1), results::add);
        payScreen(EvtaTraPayActivity.class);
        assertEquals(EvtaTraWebPayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Test mode lifts the area shield, so TYPE_WECHAT now starts the pay screen.
        pay.setTestMode(true);
        pay.startPay(app, EvtaTraPay.TYPE_WECHAT, order("S-2", 1), results::add);
        assertEquals(EvtaTraPayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void initReadsMetaDataAndTheSecondFormOverridesIt() {
        // No draining is needed, because init reads the merchant id, key and package name
        // synchronously.
        EvtaTraPay pay = EvtaTraPay.getInstance();
        pay.init(app);
        assertEquals(MERCHANT, pay.getMerId());
        assertEquals(KEY, pay.getAppKey());
        assertEquals(app.getPackageName(), pay.getPackegeName());

        // The three-argument form overrides the meta-data values.
        pay.init(app, 10002, "0123456789abcdef");
        assertEquals(10002, pay.getMerId());
        assertEquals("0123456789abcdef", pay.getAppKey());
    }

    @Test
    public void alipayIsPlacedOpenedAndConfirmedOncePaid() throws Exception {
        loaded().startPay(app, EvtaTraPay.TYPE_ALIPAY, order("A-1", 100), results::add);
        ActivityController<EvtaTraPayActivity> controller = payScreen(EvtaTraPayActivity.class);

        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(EvtaTraWebPayActivity.class.getName(), web.getComponent().getClassName());
        // KEY_PAY_URL carries the order's pay URL, which ends in the merchant id and trade number.
        assertTrue(web.getStringExtra(EvtaTraWebPayActivity.KEY_PAY_URL).endsWith("/pay/10001/A-1"));

        // Marking the order paid and then cycling pause and resume makes the returning screen
        // query the order and report PAY_SUCCESS.
        server.markPaid(MERCHANT, "A-1");
        controller.pause().resume();
        waitFor(() -> !results.list.isEmpty());
        assertEquals(EvtaTraPay.PAY_SUCCESS + " 支付成功", results.list.get(0));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void unpaidOrderIsAskedOnceMoreThenFails() throws Exception {
        loaded().startPay(app, EvtaTraPay.TYPE_ALIPAY, order("A-2", 100), results::add);
        ActivityController<EvtaTraPayActivity> controller = payScreen(EvtaTraPayActivity.class);

        // The first query finds the order unpaid and reports nothing; only the second, after
        // getDelayQueryMillis of main-looper time, reports PAY_FAIL with code 315.
        controller.pause().resume();
        drainAsyncTasks();
        assertTrue(results.list.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EvtaTraPay.getDelayQueryMillis()));
        waitFor(() -> !results.list.isEmpty());
        assertEquals(EvtaTraPay.PAY_FAIL + " 请求支付失败：315", results.list.get(0));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void wechatOrderHandsTheTokenToTheWalletAndClosesOnReturn() throws Exception {
        EvtaTraPay pay = loaded();
        pay.startPay(app, EvtaTraPay.TYPE_WECHAT, order("W-1", 100), results::add);
        ActivityController<EvtaTraPayActivity> controller = payScreen(EvtaTraPayActivity.class);

        // The wallet URI uses the weixin scheme, has the app id from the served settings as its
        // first path segment, and carries a 32-character tokenId.
        Uri wallet = shadowOf(app).getNextStartedActivity().getData();
        assertEquals(settings.getProperty("wallet.appid"), pay.getWxAppid());
        assertEquals("weixin", wallet.getScheme());
        assertEquals(pay.getWxAppid(), wallet.getPathSegments().get(0));
        assertEquals(32, wallet.getQueryParameter("tokenId").length());

        // For TYPE_WECHAT the returning screen just closes and reports nothing; the outcome comes
        // through onWxResult instead.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        assertTrue(results.list.isEmpty());
    }

    @Test
    public void wechatPayNotLeftForTenSecondsFails() throws Exception {
        loaded().startPay(app, EvtaTraPay.TYPE_WECHAT, order("W-2", 100), results::add);
        ActivityController<EvtaTraPayActivity> controller = payScreen(EvtaTraPayActivity.class);

        // The screen is never paused, so the payer never left for the wallet. After 9 s nothing is
        // reported; at 10 s of main-looper time the screen reports code 204 and closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(results.list.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(EvtaTraPay.PAY_FAIL + " 请求支付失败：204", results.list.get(0));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void payDataIsPreOrderedWithTheGatewayAndItsTokenHandedToTheWallet() throws Exception {
        EvtaTraPay pay = loaded();
        // An app id set here overrides the served one in the wallet URI.
        pay.setWxAppid("wx0123456789abcdef");
        // This overload takes raw XML pay data, which is pre-ordered with the gateway before the
        // token goes to the wallet.
        pay.startPay(app, EvtaTraPay.TYPE_WECHAT, order("G-1", 100), "<xml><body>G-1</body></xml>", results::add);
        ActivityController<EvtaTraPayActivity> controller = payScreen(EvtaTraPayActivity.class);

        Uri wallet = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("wx0123456789abcdef", wallet.getPathSegments().get(0));
        assertEquals(32, wallet.getQueryParameter("tokenId").length());
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void gatewayRefusalAndMissingAppIdOrTokenFail() throws Exception {
        EvtaTraPay pay = loaded();
        pay.setWxAppid("wx0123456789abcdef");
        // An unterminated XML body: the gateway's refusal shows as a toast, 201 followed by 400,
        // and not as a callback report.
        pay.startPay(app, EvtaTraPay.TYPE_WECHAT, order("G-2", 100), "<xml><body>", results::add);
        payScreen(EvtaTraPayActivity.class);
        assertEquals("请求下单失败：201-400", ShadowToast.getTextOfLatestToast());

        // With no app id the pre-order fails with 202, shown as a toast.
        pay.setWxAppid(null);
        pay.startPay(app, EvtaTraPay.TYPE_WECHAT, order("G-3", 100), "<xml><body>G-3</body></xml>", results::add);
        payScreen(EvtaTraPayActivity.class);
        assertEquals("请求下单失败：202", ShadowToast.getTextOfLatestToast());

        pay.setWxAppid("wx0123456789abcdef");
        pay.startPay(app, EvtaTraPay.TYPE_WECHAT, order("G-4", 100), "<xml/>", results::add);
        // The screen is only built, not created, so its own pre-order task never runs. The handler
        // then gets a status-0 answer with no token, shows 203 and closes the screen.
        EvtaTraPayActivity activity = Robolectric.buildActivity(EvtaTraPayActivity.class,
                shadowOf(app).getNextStartedActivity()).get();
        prepayAnswer(activity, "handlePrepayResult", Map.of("status", "0"));
        assertEquals("请求下单失败：203", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void walletAnswerReachesTheCallbackAndClosesTheScreen() throws Exception {
        EvtaTraPay pay = loaded();
        pay.startPay(app, EvtaTraPay.TYPE_ALIPAY, order("R-1", 1), results::add);
        // Each pair is a response type and an errCode. Only type 5 is acted on, and errCodes 0, -1
        // and -2 map to PAY_SUCCESS, PAY_FAIL and PAY_CANCLE.
        int[][] answers = {{5, 0}, {5, -1}, {5, -2}, {1, 0}};
        for (int[] answer : answers) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            pay.onWxResult(activity, new BaseResp() {
                {
                    errCode = answer[1];
                }

                @Override
                public int getType() {
                    return answer[0];
                }
            });
            // Only a handled answer finishes the activity that was passed in.
            assertEquals(answer[0] == 5, activity.isFinishing());
        }
        // The type 1 answer adds no report, so four answers give three lines.
        assertEquals(3, results.list.size());
        assertEquals(EvtaTraPay.PAY_SUCCESS + " 支付完成", results.list.get(0));
        assertEquals(EvtaTraPay.PAY_FAIL + " 支付失败", results.list.get(1));
        assertEquals(EvtaTraPay.PAY_CANCLE + " 用户取消", results.list.get(2));
    }

    @Test
    public void testModeSetsThePayIpAndCapsTheAmount() throws Exception {
        EvtaTraPay pay = loaded();
        String deviceIp = NetworkUtil.getLocalIp();
        // Outside test mode setPayIp has no effect, and the device's own IPv4 address is returned.
        pay.setPayIp("10.1.2.3");
        assertEquals(deviceIp, pay.getPayIp());

        pay.setTestMode(true);
        pay.setPayIp("10.1.2.3");
        assertEquals("10.1.2.3", pay.getPayIp());
        // In test mode an amount of 11 is refused synchronously with PAY_FAIL and no screen, while
        // 10 below is accepted, so 10 is the highest allowed amount.
        pay.startPay(app, EvtaTraPay.TYPE_ALIPAY, order("T-1", 11), results::add);
        assertEquals(EvtaTraPay.PAY_FAIL + " 测试模式下金额不能大于10分", results.list.get(0));
        assertNull(shadowOf(app).getNextStartedActivity());

        pay.startPay(app, EvtaTraPay.TYPE_ALIPAY, order("T-2", 10), results::add);
        payScreen(EvtaTraPayActivity.class);
        assertEquals(EvtaTraWebPayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Leaving test mode returns getPayIp to the device's address.
        pay.setTestMode(false);
        assertEquals(deviceIp, pay.getPayIp());
    }

    @Test
    public void webPayLoadsThePayUrlClosesOnFinishUrlsAndHandsOnAlipayLinks() {
        for (String finishUrl : new String[] {"js://page/finish", "http://fee.example/ok"}) {
            Intent intent = new Intent().putExtra(EvtaTraWebPayActivity.KEY_PAY_URL, "http://pay.service.example/pay/10001/A-4");
            EvtaTraWebPayActivity activity = Robolectric.buildActivity(EvtaTraWebPayActivity.class, intent).setup().get();
            WebView webView = webViewOf(activity);
            assertEquals("http://pay.service.example/pay/10001/A-4", shadowOf(webView).getLastLoadedUrl());
            WebViewClient client = shadowOf(webView).getWebViewClient();

            // An alipays link is handled by starting an intent and returning true, and the screen
            // stays open; ordinary pages return false.
            assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp?appId=20000067"));
            assertEquals("alipays", shadowOf(app).getNextStartedActivity().getScheme());
            assertFalse(client.shouldOverrideUrlLoading(webView, "http://pay.service.example/next"));
            assertFalse(activity.isFinishing());
            assertTrue(client.shouldOverrideUrlLoading(webView, finishUrl));
            assertTrue(finishUrl, activity.isFinishing());
        }
        // Without the pay URL extra the screen closes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(EvtaTraWebPayActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void startPayChecksThrowTheirMessages() throws Exception {
        EvtaTraPay pay = loaded();
        assertEquals("缺少支付所需的必要参数", assertThrows(RuntimeException.class,
                () -> pay.startPay(app, EvtaTraPay.TYPE_ALIPAY, null, results::add)).getMessage());
        assertEquals("支付金额必须大于0", assertThrows(RuntimeException.class,
                () -> pay.startPay(app, EvtaTraPay.TYPE_ALIPAY, order("E-1", 0), results::add)).getMessage());
        OrderBean noNotify = order("E-2", 1);
        noNotify.setNotifyUrl(null);
        assertEquals("商户回调地址不能为空", assertThrows(RuntimeException.class,
                () -> pay.startPay(app, EvtaTraPay.TYPE_ALIPAY, noNotify, results::add)).getMessage());

        PayTestSupport.reset(EvtaTraPay.class);
        // Each merchant check runs on a fresh singleton built from the new meta-data; a merchant
        // id of 0 counts as missing.
        appWithMetaData(0, KEY);
        assertEquals("缺失商户号，请确认配置正确", assertThrows(RuntimeException.class,
                () -> EvtaTraPay.getInstance().startPay(app, EvtaTraPay.TYPE_ALIPAY, order("E-3", 1), results::add)).getMessage());
        PayTestSupport.reset(EvtaTraPay.class);
        appWithMetaData(MERCHANT, null);
        assertEquals("缺失商户号密钥，请确认配置正确", assertThrows(RuntimeException.class,
                () -> EvtaTraPay.getInstance().startPay(app, EvtaTraPay.TYPE_ALIPAY, order("E-4", 1), results::add)).getMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedOrderAndAnswerForAnotherOrderFailWithTheirCodes() throws Exception {
        EvtaTraPay pay = loaded();
        // A key the server does not share: the refusal reaches the callback as 100 plus the
        // server's ERROR_BAD_SIGN, and no hand-off follows.
        pay.init(app, MERCHANT, "ffffffffffffffff");
        pay.startPay(app, EvtaTraPay.TYPE_ALIPAY, order("E-5", 100), results::add);
        EvtaTraPayActivity activity = payScreen(EvtaTraPayActivity.class).get();
        assertEquals(EvtaTraPay.PAY_FAIL + " 请求支付失败：" + (100 + PayServer.ERROR_BAD_SIGN), results.list.get(0));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Here the query handler takes the raw body; an answer about E-6, while this screen placed
        // E-5, reports 301.
        activity.new QueryOrderTask().handleQueryResponse("{\"Error\":1,\"MchId\":10001,\"MchTradeNo\":\"E-6\"}");
        assertEquals(EvtaTraPay.PAY_FAIL + " 请求支付失败：301", results.list.get(1));
    }
}
