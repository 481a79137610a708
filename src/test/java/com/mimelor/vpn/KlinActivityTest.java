/*
 * Launches KlinActivity through Robolectric. It checks that the activity is ui() until destroyed
 * and that a screen extra, from the first intent or a later one, becomes the pending screen
 * exactly once. It also checks that a VIEW link reaches the engine and opens the voucher screen.
 */
package com.mimelor.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** App start: the launcher activity, its screen hints and voucher links. */
public class KlinActivityTest extends EngineTestBase {

    @Test
    public void screenExtraBecomesThePendingScreenOnce() {
        Intent launch = new Intent(app, KlinActivity.class).putExtra("cmf_screen", "inbox");
        ActivityController<KlinActivity> activity = Robolectric.buildActivity(KlinActivity.class, launch).setup();

        assertSame(activity.get(), KlinActivity.ui());
        assertEquals("inbox", CmfVpnBridge.takePendingScreen());
        assertEquals("", CmfVpnBridge.takePendingScreen());

        // newIntent goes through onNewIntent, so the second screen extra is picked up without a
        // new activity.
        activity.newIntent(new Intent(app, KlinActivity.class).putExtra("cmf_screen", "settings"));
        assertEquals("settings", CmfVpnBridge.takePendingScreen());

        activity.destroy();
        // destroy clears ui() because this instance was the current one.
        assertNull(KlinActivity.ui());
    }

    @Test
    public void voucherLinkIsOfferedToTheEngine() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("klinvpn://voucher/ABC"));
        ActivityController<KlinActivity> activity = Robolectric.buildActivity(KlinActivity.class, view).setup();

        assertEquals("voucher", CmfVpnBridge.takePendingScreen());
        // The engine's log line shows the link as the value, with an empty error.
        assertEquals("nativeVoucherQrResult: value=klinvpn://voucher/ABC error=", lastEngineLine());
        // The engine took it, so nothing stays pending.
        assertEquals("", CmfVpnBridge.takePendingVoucherUrl());
        activity.destroy();
    }
}
