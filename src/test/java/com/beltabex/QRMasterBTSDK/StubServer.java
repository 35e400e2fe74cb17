package com.beltabex.QRMasterBTSDK;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import lockservice.LockServiceStub;

/**
 * The lock-service stand-in of stubs/server, started once on a free port of this machine, with
 * the SDK pointed at it before NetworkApi is first built.
 */
public class StubServer {
    public static final String ACCOUNT = "AC0001";
    public static final String TOKEN = "7f3c2b9e41d04a5b";
    public static final String COMMUNITY = "C001";
    public static final String BUILD = "B01";

    private static LockServiceStub server;

    /**
     * The first call starts the stub and points BTSDKConfig at it; later calls return the same
     * instance.
     */
    public static synchronized LockServiceStub get() throws IOException {
        if (server == null) {
            server = new LockServiceStub(LockServiceStub.load(Files.newBufferedReader(
                    Paths.get("stubs/server/lockservice.properties"), StandardCharsets.UTF_8)));
            // start is given port 0 and returns the port the URL then uses.
            BTSDKConfig.getInstance().setServerUrl("http://127.0.0.1:" + server.start(0));
        }
        return server;
    }

    /**
     * Runs the main looper, with the clock of Android's loopers going on ten times as fast as real
     * time, until the condition holds, for at most 20 seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The wait is bounded by the wall clock, since idleFor moves only the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass moves looper time 100 ms against about 10 ms of real sleep, which gives
            // the tenfold speed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Real sleep lets background threads, such as io-scheduler work, make progress.
            Thread.sleep(10);
        }
    }
}
