package com.garlelor.andronewsapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the Robolectric tests: runs the news server stand-in on the port the JVM's HTTP proxy
 * points at, and helps wait for background work and record listener calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NewsServerTest {
    protected static NewsServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = NewsServer.start(Integer.getInteger("http.proxyPort"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A listener that records the first argument of each call by method name (true when none). */
    public static <T> T recorder(Class<T> type, Map<String, Object> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
                    }
                    Object value = args == null ? Boolean.TRUE : args[args.length - 1];
                    calls.put(method.getName(), value == null ? "" : value);
                    return null;
                }));
    }

    public static Map<String, Object> calls() {
        return new ConcurrentHashMap<>();
    }
}
