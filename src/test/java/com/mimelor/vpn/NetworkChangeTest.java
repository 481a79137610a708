/*
 * Registers the bridge's network callback with Robolectric's connectivity manager and drives it by
 * hand. After 1.6 seconds of main-looper time it counts the nativeNetworkChanged lines in the
 * engine log. The first network seen sets no reconnect, a burst of changes gives one, and
 * repeating the current network gives none. Unregistering drops a pending reconnect, and full VPN
 * mode skips VPN networks.
 */
package com.mimelor.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

/** The debounced default-network watch that tells the engine to reconnect. */
public class NetworkChangeTest extends EngineTestBase {

    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);

    private ConnectivityManager.NetworkCallback register(boolean fullVpnMode) {
        CmfVpnBridge.registerNetworkCallback(app, fullVpnMode);
        // Takes the first callback registered; stopEverything unregisters after each test.
        return shadowOf(cm).getNetworkCallbacks().iterator().next();
    }

    private static long reconnectsAfterDebounce() {
        // The count covers the whole log, so tests compare it with a baseline taken earlier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return engineLog().stream().filter(line -> line.startsWith("nativeNetworkChanged")).count();
    }

    @Test
    public void onlyAChangedNetworkReconnectsOnceAfterTheDebounce() {
        ConnectivityManager.NetworkCallback callback = register(false);
        long before = reconnectsAfterDebounce();

        callback.onAvailable(ShadowNetwork.newInstance(1));
        // The first network only becomes the known one, so there is no reconnect.
        assertEquals(before, reconnectsAfterDebounce());

        callback.onAvailable(ShadowNetwork.newInstance(2));
        callback.onAvailable(ShadowNetwork.newInstance(3));
        // Changes to 2 and then 3 within one window merge into a single reconnect, giving before +
        // 1.
        assertEquals(before + 1, reconnectsAfterDebounce());

        callback.onAvailable(ShadowNetwork.newInstance(3));
        assertEquals(before + 1, reconnectsAfterDebounce());

        callback.onAvailable(ShadowNetwork.newInstance(4));
        CmfVpnBridge.unregisterNetworkCallback();
        // Unregistering before the delay runs out drops the pending reconnect for network 4.
        assertEquals(before + 1, reconnectsAfterDebounce());
    }

    @Test
    public void fullVpnModeIgnoresVpnNetworks() {
        Network vpn = ShadowNetwork.newInstance(9);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        ConnectivityManager.NetworkCallback callback = register(true);
        long before = reconnectsAfterDebounce();

        callback.onAvailable(ShadowNetwork.newInstance(1));
        callback.onAvailable(vpn);
        callback.onCapabilitiesChanged(vpn, caps);
        assertEquals(before, reconnectsAfterDebounce());

        callback.onAvailable(ShadowNetwork.newInstance(1));
        // Network 1 again is no change, because the VPN network in between was skipped and never
        // became current.
        assertEquals(before, reconnectsAfterDebounce());
    }
}
