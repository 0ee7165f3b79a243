/*
 * Shared helpers for the pay tests. serve and appWithMetaData set up the server and the manifest
 * values. waitFor and drainAsyncTasks pump the Robolectric main looper while real worker threads
 * finish. payScreen and webViewOf reach into the started screens, and reset and prepayAnswer use
 * reflection on members the tests cannot call directly.
 */
package com.evtatra.paylib.testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evtatra.paylib.models.OrderBean;
import com.evtatra.stubs.PayServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the three parts' tests share: the replacement server, the app's meta-data, waiting on AsyncTasks. */
public final class PayTestSupport {
    public static final int MERCHANT = 10001;
    public static final String KEY = "a1b2c3d4e5f6a7b8";

    private PayTestSupport() {
    }

    /** Starts a replacement server with these settings and points this JVM at it */
    public static PayServer serve(Properties settings) throws Exception {
        // Started first, then this JVM is pointed at it; the running server is returned so tests
        // can stop it or mark orders paid.
        PayServer server = new PayServer(settings).start();
        server.pointThisJvmHere();
        return server;
    }

    /** The app's meta-data, as a merchant's manifest gives it */
    public static Application appWithMetaData(int merchantId, String key) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // A new Bundle replaces any earlier one, so keys from a previous call never carry over.
        info.metaData = new Bundle();
        info.metaData.putInt("EVTATRA_MERID", merchantId);
        // A null key is left out rather than stored, so the library finds no key at all.
        if (null != key) {
            info.metaData.putString("EVTATRA_KEY", key);
        }
        return app;
    }

    /** Runs the main looper until done holds: AsyncTasks work on real threads and post back to it */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds with a 10 ms sleep each, about 20 seconds plus idle time, before it
        // fails with "timed out". The condition is checked after each idle, so work already posted
        // counts.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Waits until the AsyncTasks queued so far have run, and their answers reached the main looper */
    public static void drainAsyncTasks() throws InterruptedException {
        CountDownLatch queued = new CountDownLatch(1);
        // The serial executor runs one task at a time in queue order, so this countdown runs only
        // after the tasks queued before it have finished and posted their results; waitFor's idle
        // then delivers those results. Tasks sent to another executor are not covered.
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        waitFor(() -> queued.getCount() == 0);
    }

    /** Starts the part's pay screen as its EvtaTraPay asked for it, and waits until it hands the payer on or closes */
    public static <A extends Activity> ActivityController<A> payScreen(Class<A> screen) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes the intent, so the caller's next call sees whatever the
        // screen itself starts.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(screen, started).setup();
        // peek leaves the hand-off intent in place for the test to read.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || controller.get().isFinishing());
        return controller;
    }

    /** Hands a pay screen's private pre-order task a parsed gateway answer */
    public static void prepayAnswer(Activity screen, String handler, Map<String, String> answer) throws ReflectiveOperationException {
        // The task is an inner class, so its constructor takes the enclosing screen as its only
        // parameter, and the named handler takes the parsed answer as a Map.
        Class<?> task = Class.forName(screen.getClass().getName() + "$GetPrepayIdTask");
        Constructor<?> constructor = task.getDeclaredConstructor(screen.getClass());
        constructor.setAccessible(true);
        Method handle = task.getDeclaredMethod(handler, Map.class);
        handle.setAccessible(true);
        handle.invoke(constructor.newInstance(screen), answer);
    }

    /** The WebView of a web pay screen */
    public static WebView webViewOf(Activity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Expects the content view's first child to be a ViewGroup that holds the WebView as its
        // first child.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Drops a part's EvtaTraPay singleton, so that the next getInstance() makes a fresh one */
    public static void reset(Class<?> payClass) throws ReflectiveOperationException {
        Field instance = payClass.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Pay type and pay type id stay unset; the notify URL is filled so that startPay's checks pass
     * for a positive amount.
     */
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
            // Each report becomes one line made of the code, a space and the message, the form the
            // tests compare against.
            list.add(result + " " + msg);
        }
    }
}
