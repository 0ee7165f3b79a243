package com.evtatra.paylib.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.evtatra.paylib.models.OrderBean;
import com.evtatra.stubs.PayServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the three parts' tests share: the replacement server, the app's meta-data, waiting on AsyncTasks. */
public final class PayTestSupport {
    public static final int MERCHANT = 10001;
    public static final String KEY = "a1b2c3d4e5f6a7b8";

    private PayTestSupport() {
    }

    /** Starts a replacement server with these settings and points this JVM at it */
    public static PayServer serve(Properties settings) throws Exception {
        PayServer server = new PayServer(settings).start();
        server.pointThisJvmHere();
        return server;
    }

    /** The app's meta-data, as a merchant's manifest gives it */
    public static Application appWithMetaData(int merchantId, String key) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putInt("EVTATRA_MERID", merchantId);
        if (null != key) {
            info.metaData.putString("EVTATRA_KEY", key);
        }
        return app;
    }

    /** Runs the main looper until done holds: AsyncTasks work on real threads and post back to it */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Drops a part's EvtaTraPay singleton, so that the next getInstance() makes a fresh one */
    public static void reset(Class<?> payClass) throws ReflectiveOperationException {
        java.lang.reflect.Field instance = payClass.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static OrderBean order(String tradeNo, int money) {
        OrderBean order = new OrderBean();
        order.setMchTradeNo(tradeNo);
        order.setTradeContent("测试商品");
        order.setTradeMoney(money);
        order.setNotifyUrl("http://merchant.example/notify");
        return order;
    }

    /** Collects what an FFLPayCallback is told */
    public static final class Results {
        public final List<String> list = new ArrayList<>();

        public void add(int result, String msg) {
            list.add(result + " " + msg);
        }
    }
}
