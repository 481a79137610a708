/*
 * Drives the whole app through one start-to-stop pass. It launches KlinActivity, starts the tunnel
 * through the bridge, grants consent on the prepare activity and runs the service that was asked
 * for. It then writes packets into the tunnel, stops it, and does the same for the proxy. Each
 * phase waits on the bridge's state while pumping the main looper, and report prints the new
 * engine log lines along with the bridge's status.
 */
package com.mimelor.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mimelor.vpn.stubs.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's start, with Robolectric as its host: launches KlinActivity as the launcher does, then
 * makes the native side's calls on CmfVpnBridge, and plays Android wherever it would act (the VPN
 * consent, the activity and the services the app asks for, the main looper). Run it with
 * {@code mvn -q test -Dtest=AppHost -Dpassword=... -DdnsMode=... -Dprofile=...}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts the engine log lines already printed, so each report prints only the new ones.
     */
    private int printedEngineLines;
    private CmfVpnBridge bridge;

    @Test
    public void run() throws Exception {
        String password = System.getProperty("password", "secret");
        // Integer.getInteger gives 0 when the property is unset or is not a number.
        int dnsMode = Integer.getInteger("dnsMode", 0);
        String profile = System.getProperty("profile", "auto");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, KlinActivity.class);
        Activity activity = Robolectric.buildActivity(KlinActivity.class, launcher).setup().get();
        bridge = new CmfVpnBridge(activity);

        System.out.println("== startVpnService(password=" + password + ", dnsMode=" + dnsMode
                + ", profile=" + profile + ")");
        bridge.startVpnService(password, dnsMode, profile);
        // startVpnService first asks for VpnPrepareActivity, so the host builds that activity from
        // the intent it was sent, as Android would.
        Activity prepare = Robolectric.buildActivity(VpnPrepareActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Intent consent = shadowOf(prepare).getNextStartedActivityForResult().intent;
        System.out.println("host: the user grants the VPN consent");
        // Answering the consent request with RESULT_OK plays the user accepting; the next started
        // service is then taken to be CmfVpnService.
        shadowOf(prepare).receiveResult(consent, Activity.RESULT_OK, null);
        ServiceController<CmfVpnService> vpn = Robolectric.buildService(CmfVpnService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The wait ends on a running engine or on a service that stopped itself, such as after a
        // refused start. Either way it gives up after five seconds.
        waitFor(() -> bridge.isNativeEngineRunning() || shadowOf(vpn.get()).isStoppedBySelf());
        if (bridge.isNativeEngineRunning()) {
            ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished();
            System.out.println("host: interface " + tun.addresses() + " mtu " + tun.mtu()
                    + "; three packets go into the tunnel");
            for (int i = 1; i <= 3; i++) {
                // Packets of 20, 40 and 60 bytes. After the i-th write the stats are expected to
                // end in ",i,0", for example ",2,0" after the second.
                tun.peer().write(ByteBuffer.wrap(new byte[20 * i]));
                // Copied into an effectively final local so that the lambda can capture it.
                int packets = i;
                waitFor(() -> bridge.getTrafficStats().endsWith("," + packets + ",0"));
            }
        }
        report();

        System.out.println("== stopVpnService()");
        bridge.stopVpnService();
        // destroy plays the system carrying out the bridge's stop request.
        vpn.destroy();
        waitFor(() -> !bridge.isNativeEngineRunning());
        report();

        System.out.println("== startProxyService(password=" + password + ", dnsMode=" + dnsMode
                + ", profile=" + profile + ")");
        bridge.startProxyService(password, dnsMode, profile);
        ServiceController<ProxyForegroundService> proxy = Robolectric.buildService(
                ProxyForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> bridge.isNativeEngineRunning() || shadowOf(proxy.get()).isStoppedBySelf());
        report();

        System.out.println("== stopProxyService()");
        bridge.stopProxyService();
        proxy.destroy();
        waitFor(() -> !bridge.isNativeEngineRunning());
        report();
    }

    private void report() {
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("CmfVpnNative");
        // The loop advances the field itself, so the count carries over from one report to the
        // next.
        for (; printedEngineLines < log.size(); printedEngineLines++) {
            System.out.println("engine: " + log.get(printedEngineLines).msg);
        }
        System.out.println("isServiceRunning=" + bridge.isServiceRunning()
                + " linkStatus=" + bridge.getLinkStatus()
                + " activeProfile=" + bridge.getActiveProfileName()
                + " trafficStats=" + bridge.getTrafficStats());
    }

    /**
     * Unlike EngineTestBase.await, this never fails on a timeout; after five seconds it simply
     * returns and the run goes on.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // The main looper is idled on each turn so that posted work runs while the bridge's
            // threads make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
