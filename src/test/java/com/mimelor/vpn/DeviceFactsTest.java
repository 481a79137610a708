/*
 * Fills Robolectric's package and connectivity managers with made-up apps and networks, then
 * checks what the bridge reports. That covers installed launcher apps with icons cached as PNG
 * files, the list of other VPN apps, whether a VPN owned by another uid is active, and the empty
 * answers when there is nothing to act on. install registers an enabled package, and addComponent
 * gives it an activity or service with the intent filter that queries match on.
 */
package com.mimelor.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Process;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

/** What the bridge reports of the device: apps, other VPNs, and calls with nothing to act on. */
public class DeviceFactsTest extends EngineTestBase {

    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    /**
     * The label comes from nonLocalizedLabel, so the package needs no resources.
     */
    private ApplicationInfo install(String pkg, String label, int flags) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.flags = flags;
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        packages.installPackage(pi);
        return ai;
    }

    /**
     * When service is true, a service answering the action is registered; otherwise a launcher
     * activity is, which also needs CATEGORY_LAUNCHER to be found.
     */
    private void addComponent(String pkg, String label, int flags, String action, boolean service) {
        install(pkg, label, flags);
        // Every app gets one component, named pkg.Main.
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        if (service) {
            packages.addServiceIfNotPresent(cn);
            packages.addIntentFilterForService(cn, filter);
        } else {
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addActivityIfNotPresent(cn);
            packages.addIntentFilterForActivity(cn, filter);
        }
    }

    @Test
    public void installedAppsAreListedWithCachedIcons() throws Exception {
        addComponent("org.maps", "Maps", 0, Intent.ACTION_MAIN, false);

        // Each line holds the package, the label and the icon path, separated by tabs.
        String[] lines = bridge.listInstalledApps().split("\n");

        assertEquals(1, lines.length);
        String[] fields = lines[0].split("\t");
        assertEquals("org.maps", fields[0]);
        assertEquals("Maps", fields[1]);
        File icon = new File(fields[2]);
        assertEquals(new File(new File(app.getCacheDir(), "appicons"), "org.maps.png"), icon);
        byte[] head = Arrays.copyOf(Files.readAllBytes(icon.toPath()), 4);
        // The first four bytes match the start of the PNG signature, showing the icon was written
        // as a PNG.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    @Test
    public void vpnAppsComeFirstAtMostFourWithoutSystemApps() {
        // VpnService.SERVICE_INTERFACE is the action that VPN apps declare their service under.
        String action = VpnService.SERVICE_INTERFACE;
        addComponent("org.one", "One", 0, action, true);
        addComponent("org.two", "Two", 0, action, true);
        // FLAG_SYSTEM makes this a system app, which the list must leave out.
        addComponent("org.sys", "Sys VPN", ApplicationInfo.FLAG_SYSTEM, action, true);
        addComponent("org.vpnapp", "Tunnel", 0, action, true);
        addComponent("org.three", "Three", 0, action, true);
        addComponent("org.fast", "Fast VPN", 0, action, true);

        String[] labels = CmfVpnBridge.listVpnApps().split("\n");

        assertEquals(4, labels.length);
        // Of five non-system apps only four are listed. The ones labelled Tunnel and Fast VPN come
        // first, in either order.
        assertEquals(Set.of("Tunnel", "Fast VPN"), Set.of(labels[0], labels[1]));
        assertFalse(Arrays.asList(labels).contains("Sys VPN"));
    }

    @Test
    public void onlyAnotherOwnersVpnIsForeign() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        Network vpn = ShadowNetwork.newInstance(7);
        shadowOf(cm).addNetwork(vpn, null);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // A VPN owned by this app's own uid is not foreign.
        caps.setOwnerUid(Process.myUid());
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        assertFalse(CmfVpnBridge.isForeignVpnActive());

        // Any other owner uid, here one more than ours, makes it foreign.
        caps.setOwnerUid(Process.myUid() + 1);
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        assertTrue(CmfVpnBridge.isForeignVpnActive());
    }

    @Test
    public void callsWithNothingToActOn() {
        // With no running tunnel service there is nothing to protect the socket with, so the call
        // returns false.
        assertFalse(CmfVpnService.protectSocket(42));
        // An empty host name resolves to the empty string.
        assertEquals("", CmfVpnBridge.resolveOnUnderlyingNetwork(""));
    }
}
