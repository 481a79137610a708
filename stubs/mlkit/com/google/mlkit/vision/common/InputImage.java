// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), whose Android-only
// detectors can't run here: it only carries the bitmap to the stand-in BarcodeScanner.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {

    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** QR decoding does not depend on the orientation, so the rotation is not applied. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
