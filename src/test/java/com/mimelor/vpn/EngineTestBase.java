/*
 * Shared base for the Robolectric tests. Each test gets the application and a bridge on it, and
 * stopEverything resets the bridge's static state afterwards. The helpers read the engine's log
 * tag and wait on the bridge's threads while pumping the main looper. holdLogLine can hold a
 * thread at a chosen log line so that a test can force a race.
 */
package com.mimelor.vpn;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the app, its bridge, the intents it asked Android to run, and
 * what reached the engine stand-in. The bridge, the engine and the network callback keep static
 * state across tests, so each test leaves them stopped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh bridge.
     */
    protected final CmfVpnBridge bridge = new CmfVpnBridge(app);

    @After
    public void stopEverything() {
        // Clears the static state that a test may have left behind: the network callback, the
        // engine and the running flag.
        CmfVpnBridge.unregisterNetworkCallback();
        CmfVpnBridge.nativeStop();
        CmfVpnBridge.setServiceRunning(false);
        // Drops any stream that holdLogLine installed, so that its sleep cannot hold up the next
        // test.
        ShadowLog.stream = null;
    }

    /**
     * Holds up, for the given time, the first thread that logs a line containing the text (the
     * host prints a line before it records it), and counts the latch down when it gets there.
     */
    protected static CountDownLatch holdLogLine(String text, long millis) {
        CountDownLatch reached = new CountDownLatch(1);
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // Only the first matching line is held; every other line passes straight through,
                // and nothing is printed at all.
                if (!line.contains(text) || reached.getCount() == 0) return;
                // The latch is counted down before the sleep, so the waiting test learns the
                // thread has arrived while it is still held.
                reached.countDown();
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the held thread can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        };
        return reached;
    }

    /** The next service the app asked the host to start. */
    protected Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    /** The engine stand-in's log lines, oldest first. */
    protected static List<String> engineLog() {
        return ShadowLog.getLogsForTag("CmfVpnNative").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    protected static String lastEngineLine() {
        List<String> log = engineLog();
        // Gives the empty string when nothing has been logged yet.
        return log.isEmpty() ? "" : log.get(log.size() - 1);
    }

    protected static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on the bridge's own threads, running the main looper meanwhile. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Fails the test once five seconds pass without the condition holding.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
