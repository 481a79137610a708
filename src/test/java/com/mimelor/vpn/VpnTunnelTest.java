/*
 * Runs CmfVpnService under Robolectric, with ShadowVpnServiceBuilder standing in for the TUN
 * device, and checks what CmfVpnBridge reports. startService sends an intent with a password,
 * dns_mode 1 and profile "fast" through create and one start command. Engine state does not change
 * in step with these calls, so the tests poll with await. holdLogLine gives a latch that opens
 * when the named log line is reached; the race tests wait on it and then destroy the service at
 * that moment. Each test destroys its service at the end, so no tunnel or engine outlives it.
 */
package com.mimelor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.mimelor.vpn.stubs.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The VPN tunnel (CmfVpnService) and its start / stop through the bridge. */
public class VpnTunnelTest extends EngineTestBase {

    private ServiceController<CmfVpnService> startService(String password) {
        Intent intent = new Intent(app, CmfVpnService.class)
                .putExtra("password", password)
                .putExtra("dns_mode", 1)
                .putExtra("profile_selection", "fast");
        // startCommand takes flags 0 and start id 1.
        return Robolectric.buildService(CmfVpnService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void startBuildsTheInterfaceAndRunsTheEngineOnIt() throws Exception {
        ServiceController<CmfVpnService> service = startService("secret");
        await("engine", bridge::isNativeEngineRunning);
        await("running flag", bridge::isServiceRunning);

        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished();
        assertEquals(Arrays.asList("10.8.1.2/24"), tun.addresses());
        assertEquals(Arrays.asList("0.0.0.0/0"), tun.routes());
        assertEquals(Arrays.asList("1.1.1.1", "8.8.8.8"), tun.dnsServers());
        assertEquals(1280, tun.mtu());
        // The app's own package is excluded, so its own sockets bypass the tunnel.
        assertEquals(Arrays.asList(app.getPackageName()), tun.disallowedApplications());
        // Without the kill switch the interface must be non-blocking.
        assertFalse(tun.blocking());
        File configs = new File(app.getFilesDir(), "vpn_config");
        // Both relay profiles must be written into files/vpn_config before the engine is given
        // that directory.
        assertTrue(new File(configs, "relay-test-tcp.ovpn").length() > 0);
        assertTrue(new File(configs, "relay-test-udp.ovpn").length() > 0);
        // Ties the engine to the exact descriptor the builder handed out, not just to some open
        // interface.
        assertTrue(lastEngineLine(), lastEngineLine().contains("profile=fast dnsMode=1 tunFd="
                + tun.iface().getFd() + " config=" + configs.getAbsolutePath()));
        assertEquals("up", bridge.getLinkStatus());
        assertEquals("fast", bridge.getActiveProfileName());

        // Sends one 7-byte packet into the tunnel through the device's other end; 0x45 is an IPv4
        // first byte with a 20-byte header, and bytes 2 to 3 give a total length of 20.
        tun.peer().write(ByteBuffer.wrap(new byte[] {0x45, 0, 0, 20, 1, 2, 3}));
        await("traffic", () -> bridge.getTrafficStats().equals("7,0,1,0"));

        bridge.stopVpnService();
        // stopVpnService makes the service call stopSelf; Robolectric only records this, so the
        // test runs destroy itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        await("engine stop", () -> !bridge.isServiceRunning());
        assertEquals("down", bridge.getLinkStatus());
    }

    @Test
    public void killSwitchMakesTheInterfaceBlocking() {
        // The kill switch is static, so the finally block must reset it or later tests would build
        // blocking interfaces.
        CmfVpnBridge.setKillSwitch(true);
        try {
            ServiceController<CmfVpnService> service = startService("secret");
            assertTrue(ShadowVpnServiceBuilder.lastEstablished().blocking());
            service.destroy();
        } finally {
            CmfVpnBridge.setKillSwitch(false);
        }
    }

    @Test
    public void reconnectReestablishesTheInterfaceAndClosesTheOldOne() {
        ServiceController<CmfVpnService> service = startService("secret");
        ParcelFileDescriptor old = ShadowVpnServiceBuilder.lastEstablished().iface();

        int fd = CmfVpnService.onVpnConnected("10.9.0.5", 0, 0);

        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished();
        assertNotSame(old, tun.iface());
        assertEquals(tun.iface().getFd(), fd);
        assertEquals(Arrays.asList("10.9.0.5/24"), tun.addresses());
        assertEquals(1280, tun.mtu());
        // getFd on a closed ParcelFileDescriptor throws IllegalStateException, which shows that
        // the old interface was closed.
        assertThrows(IllegalStateException.class, old::getFd);
        service.destroy();
        // Once the service is destroyed, a reconnect builds nothing and returns -1.
        assertEquals(-1, CmfVpnService.onVpnConnected("10.9.0.5", 24, 1400));
    }

    @Test
    public void destroyWhileTheEngineStartsStopsTheEngine() throws Exception {
        CountDownLatch starting = holdLogLine("nativeStartVpn: engine", 300);
        ServiceController<CmfVpnService> service = startService("secret");
        assertTrue(starting.await(5, TimeUnit.SECONDS));

        // The engine is still starting here; destroy must stop it anyway, and the running flag
        // must stay false.
        service.destroy();

        await("engine stop", () -> !bridge.isNativeEngineRunning());
        assertFalse(bridge.isServiceRunning());
    }

    @Test
    public void destroyDuringAReconnectClosesTheNewInterface() throws Exception {
        ServiceController<CmfVpnService> service = startService("secret");
        CountDownLatch reconnecting = holdLogLine("kill-switch", 300);
        Thread reconnect = new Thread(() -> CmfVpnService.onVpnConnected("10.9.0.5", 24, 1400));
        reconnect.start();
        assertTrue(reconnecting.await(5, TimeUnit.SECONDS));

        // The reconnect thread is inside its rebuild when the service dies; join waits for it to
        // finish.
        service.destroy();
        reconnect.join();

        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished();
        // The new interface was still built with the new address, but destroy must have closed it.
        assertEquals(Arrays.asList("10.9.0.5/24"), tun.addresses());
        assertThrows(IllegalStateException.class, tun.iface()::getFd);
    }

    @Test
    public void emptyPasswordLeavesItNotRunning() {
        ServiceController<CmfVpnService> service = startService("");
        // An empty password makes the service stop itself and log a refusal, instead of starting
        // the engine.
        await("refusal", () -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(bridge.isServiceRunning());
        assertEquals("nativeStartVpn: refused, empty password", lastEngineLine());
        service.destroy();
    }

    @Test
    public void staleTunnelIsDroppedOnlyWhenTheEngineIsDown() {
        ServiceController<CmfVpnService> service = startService("secret");
        await("engine", bridge::isNativeEngineRunning);
        // While the engine runs, the tunnel is not stale and the service must keep running.
        bridge.dropStaleTunnel();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Stopping only the engine leaves a tunnel with nothing behind it, which the next
        // dropStaleTunnel stops.
        CmfVpnBridge.nativeStop();
        bridge.dropStaleTunnel();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void revocationIsNoticedOnceAndTearsDown() {
        ServiceController<CmfVpnService> service = startService("secret");
        ParcelFileDescriptor tun = ShadowVpnServiceBuilder.lastEstablished().iface();

        service.get().onRevoke();

        // The first take consumes the notice, so the second returns false.
        assertTrue(CmfVpnBridge.takeTunnelRevokedNotice());
        assertFalse(CmfVpnBridge.takeTunnelRevokedNotice());
        assertThrows(IllegalStateException.class, tun::getFd);
        service.destroy();
    }
}
