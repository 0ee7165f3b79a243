/*
 * Base for the pay tests. Before each test it drops the EvtaTraPay singleton, starts a server on
 * default settings and writes the merchant meta-data; after each test it waits out the AsyncTasks
 * and only then stops the server.
 */
package com.evtatra.paylib.testsupport;

import static com.evtatra.paylib.testsupport.PayTestSupport.KEY;
import static com.evtatra.paylib.testsupport.PayTestSupport.MERCHANT;

import android.app.Application;

import com.evtatra.stubs.PayServer;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;

/** A part's tests: a fresh EvtaTraPay, the replacement server with its settings, and the app's meta-data */
public abstract class PayServerTest {
    private final Class<?> payClass;
    protected Properties settings;
    protected PayServer server;
    protected Application app;

    protected PayServerTest(Class<?> payClass) {
        // Each subclass passes its own EvtaTraPay class, because reset clears that class's
        // singleton by reflection.
        this.payClass = payClass;
    }

    @Before
    public void startServer() throws Exception {
        PayTestSupport.reset(payClass);
        settings = PayServer.defaultSettings();
        server = PayTestSupport.serve(settings);
        app = PayTestSupport.appWithMetaData(MERCHANT, KEY);
    }

    /** A task's answer must reach this test's main looper, not the next test's */
    @After
    public void stopServer() throws InterruptedException {
        PayTestSupport.drainAsyncTasks();
        server.stop();
    }

    /** Restarts the server with one setting changed */
    protected void serveWith(String name, String value) throws Exception {
        // The settings object is kept and changed in place, so changes from several calls in one
        // test add up.
        server.stop();
        settings.setProperty(name, value);
        server = PayTestSupport.serve(settings);
    }
}
