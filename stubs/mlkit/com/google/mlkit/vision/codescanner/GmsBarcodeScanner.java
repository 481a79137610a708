// Stand-in for ML Kit's camera code scanner. The camera is a device: its frame is the PNG that the
// system property mlkit.camera.frame names, decoded like a gallery photo. With no frame named the
// scan fails, as on a phone without a camera; a frame without a QR code is a scan the user closed.
package com.google.mlkit.vision.codescanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

public class GmsBarcodeScanner {

    public static final String FRAME_PROPERTY = "mlkit.camera.frame";

    public Task<Barcode> startScan() {
        // The frame comes from a system property, where ML Kit opens a camera screen through
        // Google Play services.
        String frame = System.getProperty(FRAME_PROPERTY, "");
        if (frame.isEmpty()) {
            return Tasks.forException(new IllegalStateException("no camera on this device"));
        }
        Bitmap bitmap = BitmapFactory.decodeFile(frame);
        if (bitmap == null) {
            return Tasks.forException(new IllegalStateException("camera frame unreadable: " + frame));
        }
        return BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())
                .process(InputImage.fromBitmap(bitmap, 0))
                .continueWithTask(task -> task.getResult().isEmpty()
                        ? Tasks.forCanceled()
                        : Tasks.forResult(task.getResult().get(0)));
    }
}
