// Stand-in for ML Kit's code scanner entry point, which needs Google Play services and a camera.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public class GmsBarcodeScanning {

    private GmsBarcodeScanning() {
    }

    /**
     * The options are ignored here, unlike ML Kit, whose scanner keeps to them.
     */
    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner();
    }
}
