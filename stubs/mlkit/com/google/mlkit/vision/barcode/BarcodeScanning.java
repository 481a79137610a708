// Stand-in for ML Kit's BarcodeScanning entry point; its native detector (libbarhopper) loads on
// Android only, so the stand-in scanner decodes with ZXing.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {

    private BarcodeScanning() {
    }

    /**
     * The options are ignored here, unlike ML Kit, which applies them to the client it returns.
     */
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner();
    }
}
