/*
 * Base class for Robolectric tests that stands in for the system around the app's services. start
 * and settle route every started intent to one ServiceController per class and idle the main
 * looper. listen records local broadcasts, and await and until poll for a wanted result for up to
 * ten seconds. serve adds paths to a local HTTP server whose held responses wait on release.
 */
package com.tormeren.camila_cabello_piano_music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Plays Android's part for the tests: runs each service that the app starts (one instance per
 * class, as Android keeps it), hands out bound services' binders, and records local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received and not yet taken by await; they are filled on the main looper during
     * settle.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name, the same key start gets from an intent's component.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows with each start, giving every command a new start id.
     */
    private int startId;
    /**
     * Every intent routed through start, in order; tests read the last one.
     */
    protected final List<Intent> started = new ArrayList<>();
    private HttpServer server;
    // Lets the bodies that serve() holds back go on.
    protected final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startProcess() {
        // Each test is a new process: no receivers of an earlier test's services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void stopServer() {
        // The latch is opened before stopping, so handler threads still waiting in serve can
        // finish their bodies.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the body at a URL on this machine; with hold, all but its first byte wait for release. */
    protected String serve(String path, int status, String type, byte[] body, boolean hold) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port. The cached pool lets a held response wait
            // without blocking other requests.
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length goes in Content-Length even when the body is held, so the client
            // knows the total from the start.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // With hold, only the first byte is sent and flushed, so the client stays mid-body
                // until release opens.
                out.write(body, 0, hold ? 1 : body.length);
                out.flush();
                if (hold) {
                    release.await();
                    out.write(body, 1, body.length - 1);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    protected void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // FileDownloader's broadcasts carry CATEGORY_DEFAULT, and a filter matches only if it
        // lists every category of the intent; intents without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Service> T service(Class<T> type) {
        // The first request for a class creates its service and registers its onBind binder for
        // binds to that component; later requests reuse it.
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
            Intent bind = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    controller.get().onBind(bind));
        }
        return (T) controller.get();
    }

    protected void start(Intent intent) {
        try {
            // Makes sure the target service exists before its command arrives.
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        started.add(intent);
        services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs what the app started and delivers its broadcasts until one with one of these actions came. */
    protected Intent await(String... actions) {
        return until(() -> {
            for (Intent broadcast : broadcasts) {
                // The matching broadcast is removed, so awaiting the same action twice returns two
                // different broadcasts.
                if (Arrays.asList(actions).contains(broadcast.getAction())) {
                    broadcasts.remove(broadcast);
                    return broadcast;
                }
            }
            return null;
        }, "a broadcast " + Arrays.toString(actions));
    }

    /** Runs what the app started and delivers its broadcasts until found gives something. */
    protected <T> T until(Supplier<T> found, String what) {
        // Gives up after ten seconds, naming what was awaited and the broadcasts still recorded.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            settle();
            T result = found.get();
            if (result != null) {
                return result;
            }
            try {
                // Sleeps between rounds so download threads and the server can move on.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + what + " among " + broadcasts);
    }

    protected void settle() {
        // Loops until idling starts nothing new, since a broadcast handled on the main looper can
        // start another service.
        Intent started;
        do {
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric records binds there too; the app binds with no action and no extras.
                if (started.getAction() != null || started.getExtras() != null) {
                    start(started);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while ((started = shadowOf(app).peekNextStartedService()) != null);
    }
}
