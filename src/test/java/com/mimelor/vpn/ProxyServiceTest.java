/*
 * Starts the proxy through the bridge, then plays the host by building ProxyForegroundService from
 * the intent the bridge sent. It checks the engine log, the bridge's state and the locks. It
 * covers a normal start and stop, a stop that arrives before the queued start has run, power mode
 * changes while the service runs, and a start refused for an empty password.
 */
package com.mimelor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The proxy mode (ProxyForegroundService), started and stopped by the bridge. */
public class ProxyServiceTest extends EngineTestBase {

    /** Runs the service that the bridge asked the host to start. */
    private ServiceController<ProxyForegroundService> hostStartsProxy() {
        Intent intent = nextStartedService();
        // Fails early if the bridge asked for some other service.
        assertEquals(ProxyForegroundService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(ProxyForegroundService.class, intent).create().startCommand(0, 1);
    }

    private int heldWifiLocks() {
        return shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount();
    }

    @Test
    public void startRunsTheEngineInProxyModeAndStopStopsIt() {
        assertTrue(bridge.startProxyService("secret", 1, "auto"));
        ServiceController<ProxyForegroundService> service = hostStartsProxy();
        await("engine", bridge::isNativeEngineRunning);

        assertTrue(lastEngineLine(), lastEngineLine().startsWith("nativeStartProxy: engine "));
        // tunFd=-1 shows proxy mode runs without a tunnel, while dnsMode 1 and profile auto come
        // from the start call.
        assertTrue(lastEngineLine(), lastEngineLine().contains("profile=auto dnsMode=1 tunFd=-1"));
        assertTrue(bridge.isServiceRunning());
        assertEquals("up", bridge.getLinkStatus());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        bridge.stopProxyService();
        // The bridge asks the host to stop the service; destroy then plays the system carrying
        // that out.
        assertEquals(ProxyForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        await("engine stop", () -> !bridge.isNativeEngineRunning());
        assertFalse(bridge.isServiceRunning());
    }

    @Test
    public void stopBeforeTheEngineHasStartedStopsItOnceStarted() throws Exception {
        // The lifecycle thread is still busy with earlier work when the proxy starts and stops.
        CountDownLatch busy = new CountDownLatch(1);
        // A task that blocks on the latch keeps the lifecycle thread busy, so the service's start
        // task waits behind it.
        CmfVpnBridge.runNativeLifecycle(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        bridge.startProxyService("secret", 0, "auto");
        ServiceController<ProxyForegroundService> service = hostStartsProxy();
        bridge.stopProxyService();
        // onDestroy queues its stop behind the pending start, so once the latch opens the start
        // runs first and the stop then finds the engine id.
        service.destroy();
        busy.countDown();

        CountDownLatch done = new CountDownLatch(1);
        // A no-op queued last: when it runs, every task queued before it has finished.
        CmfVpnBridge.runNativeLifecycle(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The last engine line ends in stopped, showing the engine started and was then stopped by
        // onDestroy's task.
        assertTrue(lastEngineLine(), lastEngineLine().endsWith(" stopped"));
        assertFalse(bridge.isNativeEngineRunning());
        assertFalse(bridge.isServiceRunning());
    }

    @Test
    public void powerModeGovernsTheLocks() {
        bridge.startProxyService("secret", 0, "auto");
        ServiceController<ProxyForegroundService> service = hostStartsProxy();
        try {
            // The power mode is 1 at start, since tests that change it put it back to 1, so only
            // the wake lock is held.
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals(0, heldWifiLocks());

            // Changing the mode while the service runs updates the locks at once.
            CmfVpnBridge.setPowerMode(0);
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals(0, heldWifiLocks());

            CmfVpnBridge.setPowerMode(2);
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals(1, heldWifiLocks());

            service.destroy();
            // onDestroy calls holdLocks(0), which releases both locks.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals(0, heldWifiLocks());
        } finally {
            CmfVpnBridge.setPowerMode(1);
        }
    }

    @Test
    public void emptyPasswordReportsNotRunning() {
        bridge.startProxyService("", 0, "auto");
        ServiceController<ProxyForegroundService> service = hostStartsProxy();
        // The refusal makes the service stop itself, so the wait ends on stopSelf.
        await("refusal", () -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(bridge.isServiceRunning());
        assertEquals("nativeStartProxy: refused, empty password", lastEngineLine());
        service.destroy();
    }
}
