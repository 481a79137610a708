// Stand-in for ML Kit's BarcodeScannerOptions: the stand-in scanner reads QR codes only.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {

    public static class Builder {
        /**
         * The formats are ignored here; ML Kit's scanner detects only the formats set.
         */
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions();
        }
    }
}
