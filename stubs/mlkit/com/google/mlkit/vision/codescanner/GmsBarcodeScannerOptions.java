// Stand-in for ML Kit's GmsBarcodeScannerOptions: the stand-in camera scanner reads QR codes only.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {

    public static class Builder {
        /**
         * The formats are ignored here; ML Kit's camera scanner keeps to the formats set.
         */
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }
}
