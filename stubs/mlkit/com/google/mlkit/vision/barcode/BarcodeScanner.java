// Stand-in for ML Kit's BarcodeScanner: decodes the QR codes in a bitmap's pixels with ZXing.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class BarcodeScanner implements Closeable {

    /** A picture with no QR code gives an empty list; one that can't be read fails the task. */
    public Task<List<Barcode>> process(InputImage image) {
        try {
            Bitmap bitmap = image.getBitmapInternal();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)));
            List<Barcode> found = new ArrayList<>();
            try {
                for (Result result : new QRCodeMultiReader().decodeMultiple(binary)) {
                    found.add(new Barcode(result.getText()));
                }
            } catch (NotFoundException none) {
                // no QR code on the picture
            }
            // The task is already complete when returned, unlike ML Kit, whose detector completes
            // it later off the calling thread.
            return Tasks.forResult(found);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    @Override
    public void close() {
    }
}
