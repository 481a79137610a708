/*
 * Checks bridge settings and launch paths: the clamped power mode, the start-on-boot flag, the app
 * locale switching the strings that appString returns, and screen requests that open KlinActivity.
 * It also covers two stops of a tunnel whose service vanished without its teardown.
 */
package com.mimelor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.mimelor.vpn.stubs.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Locale;

/** Settings, language, screens and the stop of a tunnel that an earlier session left open. */
public class BridgeSettingsTest extends EngineTestBase {

    @Test
    public void powerModeIsClampedAndStartOnBootIsKept() {
        try {
            // Values outside 0..2 clamp to the nearest end: -3 gives 0 and 7 gives 2.
            CmfVpnBridge.setPowerMode(-3);
            assertEquals(0, CmfVpnBridge.powerMode());
            CmfVpnBridge.setPowerMode(7);
            assertEquals(2, CmfVpnBridge.powerMode());
        } finally {
            // The mode is static, so it is put back to 1 to keep it from carrying into other
            // tests.
            CmfVpnBridge.setPowerMode(1);
        }
        assertFalse(CmfVpnBridge.startOnBootEnabled(app));
        CmfVpnBridge.setStartOnBoot(true);
        assertTrue(CmfVpnBridge.startOnBootEnabled(app));
        // A null context reports false instead of throwing.
        assertFalse(CmfVpnBridge.startOnBootEnabled(null));
    }

    @Test
    public void appLocaleChangesTheStrings() {
        Locale before = Locale.getDefault();
        try {
            CmfVpnBridge.applyAppLocale("pt_BR");
            assertEquals("O QR não tem texto", CmfVpnBridge.appString(R.string.qr_empty, ""));
            // An empty tag keeps the pt_BR strings applied before it, as the next assertion shows.
            CmfVpnBridge.applyAppLocale("");
            assertEquals("O QR não tem texto", CmfVpnBridge.appString(R.string.qr_empty, ""));
            CmfVpnBridge.applyAppLocale("en");
            assertEquals("The QR code has no text", CmfVpnBridge.appString(R.string.qr_empty, ""));
            CmfVpnBridge.applyAppLocale("ru");
            assertEquals("QR без текста", CmfVpnBridge.appString(R.string.qr_empty, ""));
        } finally {
            // The default locale is restored because applying an app locale may leave it changed
            // for later tests.
            Locale.setDefault(before);
        }
    }

    @Test
    public void screensOpenKlinActivityWithTheScreen() {
        bridge.bringToFront("servers");
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(KlinActivity.class.getName(), front.getComponent().getClassName());
        assertEquals("servers", front.getStringExtra("cmf_screen"));
        // The pending screen is handed out once; a second take returns the empty string.
        assertEquals("servers", CmfVpnBridge.takePendingScreen());
        assertEquals("", CmfVpnBridge.takePendingScreen());

        bridge.postInboxNotification("News", "Body", "inbox");
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1003);
        // The content intent of the posted notification carries the screen extra, just as
        // bringToFront does.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(KlinActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("inbox", open.getStringExtra("cmf_screen"));
    }

    @Test
    public void forceStopClosesAnInterfaceLeftOpenOnce() throws Exception {
        Robolectric.buildService(CmfVpnService.class,
                new Intent(app, CmfVpnService.class).putExtra("password", "secret")).create().startCommand(0, 1);
        // The descriptor is kept so that the stop's effect on it can be checked later.
        ParcelFileDescriptor left = ShadowVpnServiceBuilder.lastEstablished().iface();
        await("engine", bridge::isNativeEngineRunning);
        // The earlier session's service is gone without its teardown, as when its process died.
        Field instance = CmfVpnService.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Clearing the static by reflection leaves the bridge with no live service, even though
        // the interface is still open.
        instance.set(null, null);

        bridge.stopVpnService();
        // getFd throws IllegalStateException once a descriptor is closed, so this proves the stop
        // closed the leftover interface.
        assertThrows(IllegalStateException.class, left::getFd);
        bridge.stopVpnService();
        // The second stop finds nothing left over, so the warning appears exactly once.
        assertEquals(1, ShadowLog.getLogsForTag("CmfVpnService").stream()
                .filter(line -> line.msg.contains("left behind by an earlier session")).count());
    }
}
