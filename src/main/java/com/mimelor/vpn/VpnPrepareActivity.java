/*
 * Asks the user for VPN permission when the system requires it, then starts CmfVpnService in the
 * foreground with the password, DNS mode and profile selection from the launching intent. onCreate
 * either launches the consent dialog, whose answer returns in onActivityResult, or goes straight
 * to startTunnelAndFinish. Denial and start outcomes update CmfVpnBridge's running flag, and the
 * activity finishes once the outcome is known.
 */
package com.mimelor.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;

/**
 * Trampoline activity that requests VPN consent from the user (if needed)
 * and then starts the VPN service with the supplied password from its Intent.
 */
public class VpnPrepareActivity extends Activity {

    private static final String TAG = "CmfVpnPrepare";
    private static final int REQ_VPN = 9001;

    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_DNS_MODE = "dns_mode";
    public static final String EXTRA_PROFILE_SELECTION = "profile_selection";

    private String password;
    private int dnsMode;
    private String profileSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing intent falls back to an empty password, DNS mode 0 and profile "auto". A
        // missing extra still yields null from getStringExtra, and startTunnelAndFinish replaces
        // that null only for the profile.
        password = getIntent() != null ? getIntent().getStringExtra(EXTRA_PASSWORD) : "";
        dnsMode = getIntent() != null ? getIntent().getIntExtra(EXTRA_DNS_MODE, 0) : 0;
        profileSelection = getIntent() != null ? getIntent().getStringExtra(EXTRA_PROFILE_SELECTION) : "auto";

        try {
            // prepare returns null when this app already holds VPN consent, so the service can
            // start immediately.
            Intent consentIntent = VpnService.prepare(this);
            if (consentIntent != null) {
                Log.i(TAG, "Requesting VPN consent");
                startActivityForResult(consentIntent, REQ_VPN);
            } else {
                Log.i(TAG, "VPN already consented");
                startTunnelAndFinish();
            }
        } catch (Exception e) {
            Log.e(TAG, "VpnService.prepare failed", e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a non-OK result such as the user declining, clears the
        // running flag so the bridge does not report a tunnel that never started.
        if (requestCode == REQ_VPN && resultCode == Activity.RESULT_OK) {
            startTunnelAndFinish();
        } else {
            Log.w(TAG, "VPN consent denied (result=" + resultCode + ")");
            CmfVpnBridge.setServiceRunning(false);
            finish();
        }
    }

    private void startTunnelAndFinish() {
        try {
            Intent svcIntent = new Intent(this, CmfVpnService.class);
            svcIntent.putExtra(EXTRA_PASSWORD, password);
            svcIntent.putExtra(EXTRA_DNS_MODE, dnsMode);
            svcIntent.putExtra(EXTRA_PROFILE_SELECTION,
                    profileSelection == null ? "auto" : profileSelection);
            startForegroundService(svcIntent);
            CmfVpnBridge.setServiceRunning(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start CmfVpnService", e);
            CmfVpnBridge.setServiceRunning(false);
        }
        // The battery exemption request runs whether or not starting the service succeeded, just
        // before the trampoline closes itself.
        CmfVpnBridge.requestBatteryExemption(this);
        finish();
    }
}
