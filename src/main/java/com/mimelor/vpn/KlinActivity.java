/*
 * Keeps a static handle to the live launcher activity and passes what each incoming intent carries
 * to CmfVpnBridge. onCreate publishes the instance before it handles the launch intent,
 * onNewIntent handles later intents the same way, and onDestroy withdraws the handle. Gallery
 * results go to VoucherQrHelper first.
 */
package com.mimelor.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity. In the full app it hosts the native UI; here it is the live activity that
 * the bridge and the QR helper reach through ui(), and the one that receives screen hints,
 * voucher links and gallery results.
 */
public class KlinActivity extends Activity {

    public static final String EXTRA_SCREEN = "cmf_screen";

    /**
     * Volatile, so a read from another thread sees the latest assignment.
     */
    private static volatile KlinActivity sUi;

    /** The activity that is created and not yet destroyed, or null. */
    static KlinActivity ui() {
        return sUi;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sUi = this;
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After setIntent, later getIntent calls return this intent rather than the one that first
        // launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the helper returns true the result was its own, and the superclass never sees it.
        if (!VoucherQrHelper.handleActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have taken over; only the current one clears the field.
        if (sUi == this) sUi = null;
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String screen = intent.getStringExtra(EXTRA_SCREEN);
        // A null or empty extra leaves any screen that is already pending untouched.
        if (screen != null && !screen.isEmpty()) {
            CmfVpnBridge.setPendingScreen(screen);
        }
        // Only a VIEW intent that has data counts as a link; KlinActivityTest shows that such a
        // link also makes voucher the pending screen.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            CmfVpnBridge.offerVoucherLink(intent.getDataString());
        }
    }
}
