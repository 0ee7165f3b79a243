package com.evtatra.paylib;

import static com.evtatra.paylib.testsupport.PayTestSupport.KEY;
import static com.evtatra.paylib.testsupport.PayTestSupport.MERCHANT;
import static com.evtatra.paylib.testsupport.PayTestSupport.appWithMetaData;
import static com.evtatra.paylib.testsupport.PayTestSupport.drainAsyncTasks;
import static com.evtatra.paylib.testsupport.PayTestSupport.order;
import static com.evtatra.paylib.testsupport.PayTestSupport.payScreen;
import static com.evtatra.paylib.testsupport.PayTestSupport.prepayAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.evtatra.paylib.models.OrderBean;
import com.evtatra.paylib.testsupport.PayServerTest;
import com.evtatra.paylib.testsupport.PayTestSupport;
import com.evtatra.paylib.util.NetworkUtil;
import com.evtatra.stubs.PayServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EvtaTraPayTest extends PayServerTest {

    public EvtaTraPayTest() {
        super(EvtaTraPay.class);
    }

    /** getInstance() as an app calls it, once its config and city are loaded */
    private EvtaTraPay loaded() throws InterruptedException {
        EvtaTraPay pay = EvtaTraPay.getInstance();
        drainAsyncTasks();
        return pay;
    }

    @Test
    public void cityInAShieldedAreaClosesWalletPayUnlessTestMode() throws Exception {
        serveWith("config.wxsdk_area", "上海,深圳市");
        EvtaTraPay pay = loaded();

        pay.startWeChatPay(app, order("S-1", 1));
        assertEquals("微信支付已关闭，请使用支付宝", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        pay.setTestMode(true);
        pay.startWeChatPay(app, order("S-2", 1));
        assertEquals(EvtaTraPayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void initReadsMetaDataAndTheSecondFormOverridesIt() {
        EvtaTraPay pay = EvtaTraPay.getInstance();
        pay.init(app);
        assertEquals(MERCHANT, pay.getMerId());
        assertEquals(KEY, pay.getAppKey());

        pay.init(app, 10002, "0123456789abcdef");
        assertEquals(10002, pay.getMerId());
        assertEquals("0123456789abcdef", pay.getAppKey());
    }

    @Test
    public void wechatOrderHandsTheTokenToTheWalletAndClosesOnReturn() throws Exception {
        EvtaTraPay pay = loaded();
        OrderBean order = order("W-1", 100);
        order.setTradeContent("12\" \\ 测试商品");
        pay.startWeChatPay(app, order);
        ActivityController<EvtaTraPayActivity> controller = payScreen(EvtaTraPayActivity.class);

        Uri wallet = shadowOf(app).getNextStartedActivity().getData();
        assertEquals(settings.getProperty("wallet.appid"), pay.getWxAppid());
        assertEquals("weixin", wallet.getScheme());
        assertEquals(pay.getWxAppid(), wallet.getPathSegments().get(0));
        assertEquals(32, wallet.getQueryParameter("tokenId").length());

        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void payDataIsPreOrderedWithTheGatewayAndItsTokenHandedToTheWallet() throws Exception {
        EvtaTraPay pay = loaded();
        pay.setWxAppid("wx0123456789abcdef");
        pay.startWeChatPay(app, order("G-1", 100), "<xml><body>G-1</body></xml>");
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
        pay.startWeChatPay(app, order("G-2", 100), "<xml><body>");
        payScreen(EvtaTraPayActivity.class);
        assertEquals("请求下单失败：201-400", ShadowToast.getTextOfLatestToast());

        pay.setWxAppid(null);
        pay.startWeChatPay(app, order("G-3", 100), "<xml><body>G-3</body></xml>");
        payScreen(EvtaTraPayActivity.class);
        assertEquals("请求下单失败：202", ShadowToast.getTextOfLatestToast());

        pay.setWxAppid("wx0123456789abcdef");
        pay.startWeChatPay(app, order("G-4", 100), "<xml/>");
        EvtaTraPayActivity activity = Robolectric.buildActivity(EvtaTraPayActivity.class,
                shadowOf(app).getNextStartedActivity()).get();
        prepayAnswer(activity, "onPostExecute", Map.of("status", "0"));
        assertEquals("请求下单失败：203", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void testModeSetsThePayIpAndCapsTheAmount() throws Exception {
        EvtaTraPay pay = loaded();
        String deviceIp = NetworkUtil.getLocalIp();
        pay.setPayIp("10.1.2.3");
        assertEquals(deviceIp, pay.getPayIp());

        pay.setTestMode(true);
        pay.setPayIp("10.1.2.3");
        assertEquals("10.1.2.3", pay.getPayIp());
        pay.startWeChatPay(app, order("T-1", 11));
        assertEquals("测试模式下金额不能大于10分", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        pay.startWeChatPay(app, order("T-2", 10));
        payScreen(EvtaTraPayActivity.class);
        assertEquals("weixin", shadowOf(app).getNextStartedActivity().getScheme());

        pay.setTestMode(false);
        assertEquals(deviceIp, pay.getPayIp());
    }

    @Test
    public void startWeChatPayChecksThrowTheirMessages() throws Exception {
        EvtaTraPay pay = loaded();
        assertEquals("缺少支付所需的必要参数", assertThrows(RuntimeException.class,
                () -> pay.startWeChatPay(app, null)).getMessage());
        assertEquals("支付金额必须大于0", assertThrows(RuntimeException.class,
                () -> pay.startWeChatPay(app, order("E-1", 0))).getMessage());
        OrderBean noNotify = order("E-2", 1);
        noNotify.setNotifyUrl("");
        assertEquals("商户回调地址不能为空", assertThrows(RuntimeException.class,
                () -> pay.startWeChatPay(app, noNotify)).getMessage());

        PayTestSupport.reset(EvtaTraPay.class);
        appWithMetaData(0, KEY);
        assertEquals("缺失商户号，请确认配置正确", assertThrows(RuntimeException.class,
                () -> EvtaTraPay.getInstance().startWeChatPay(app, order("E-3", 1))).getMessage());
        PayTestSupport.reset(EvtaTraPay.class);
        appWithMetaData(MERCHANT, null);
        assertEquals("缺失商户号密钥，请确认配置正确", assertThrows(RuntimeException.class,
                () -> EvtaTraPay.getInstance().startWeChatPay(app, order("E-4", 1))).getMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedOrEmptyOrderAnswersFailWithTheirCodes() throws Exception {
        EvtaTraPay pay = loaded();
        pay.init(app, 99999, KEY);
        pay.startWeChatPay(app, order("E-5", 100));
        EvtaTraPayActivity activity = payScreen(EvtaTraPayActivity.class).get();
        assertEquals("请求支付失败：" + (100 + PayServer.ERROR_UNKNOWN_MERCHANT), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        activity.new GetOrderTask().onPostExecute("");
        assertEquals("请求支付失败：100", ShadowToast.getTextOfLatestToast());
    }
}
