/*
 * Checks the consent path from CmfVpnBridge.startVpnService to CmfVpnService. The bridge launches
 * VpnPrepareActivity, and the test builds that activity from the launched intent. Robolectric's
 * VpnService shadow decides whether a consent screen is started for a result. When consent is
 * granted, or was already given, the service must start with the bridge's password and DNS mode
 * and profile selection "auto". The running flag must be set, the battery exemption requested and
 * the activity finished. On denial no service may start and the flag must be cleared.
 */
package com.mimelor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** Starting the VPN: the bridge launches VpnPrepareActivity, which asks for consent. */
public class VpnConsentTest extends EngineTestBase {

    /** The bridge's startVpnService, and the host launching the activity it asked for. */
    private VpnPrepareActivity startVpn() {
        assertTrue(bridge.startVpnService("secret", 2, null));
        // The bridge starts the activity from the application context, so the application's shadow
        // records it.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnPrepareActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(VpnPrepareActivity.class, launch).setup().get();
    }

    private void assertStartsTheTunnel(VpnPrepareActivity prepare) {
        Intent service = nextStartedService();
        assertEquals(CmfVpnService.class.getName(), service.getComponent().getClassName());
        assertEquals("secret", service.getStringExtra("password"));
        assertEquals(2, service.getIntExtra("dns_mode", -1));
        assertEquals("auto", service.getStringExtra("profile_selection"));
        assertTrue(bridge.isServiceRunning());
        // The exemption request is expected only after the service has started, and it comes from
        // the prepare activity itself.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(prepare).getNextStartedActivity().getAction());
        assertTrue(prepare.isFinishing());
    }

    @Test
    public void consentGrantedStartsTheService() {
        VpnPrepareActivity prepare = startVpn();
        ShadowActivity.IntentForResult consent = shadowOf(prepare).getNextStartedActivityForResult();
        // Until the consent result comes back, no service may have been started.
        assertNull(nextStartedService());

        shadowOf(prepare).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertStartsTheTunnel(prepare);
    }

    @Test
    public void consentDeniedReportsNotRunning() {
        // The flag is preset to true, so the denied case proves that the flag is cleared, not
        // merely left unset.
        CmfVpnBridge.setServiceRunning(true);
        VpnPrepareActivity prepare = startVpn();
        shadowOf(prepare).receiveResult(
                shadowOf(prepare).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertNull(nextStartedService());
        assertFalse(bridge.isServiceRunning());
        assertTrue(prepare.isFinishing());
    }

    @Test
    public void alreadyConsentedStartsTheServiceAtOnce() {
        // A null prepare result makes VpnService.prepare report that the app is already allowed.
        ShadowVpnService.setPrepareResult(null);
        // No consent screen: the first activity it starts is the battery exemption's.
        assertStartsTheTunnel(startVpn());
    }
}
