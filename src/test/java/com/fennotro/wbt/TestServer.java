package com.fennotro.wbt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import songserver.SongServer;

/** Starts the server stand-in (stubs/) once per test JVM and points the app at it. */
final class TestServer {
    static synchronized void start() throws IOException {
        if (System.getProperty("wbt.server") != null) return;
        HttpServer server = SongServer.start(0, new File("stubs/data"));
        System.setProperty("wbt.server", "http://localhost:" + server.getAddress().getPort());
    }

    /** Runs the main looper until the condition holds: server answers arrive from background threads. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private TestServer() {}
}
