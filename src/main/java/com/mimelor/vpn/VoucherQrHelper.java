/*
 * Obtains a voucher string from a QR code, either through the Google code scanner screen or by
 * decoding an image the user picks, and reports the outcome to native code. The public entry
 * points fetch the current activity from KlinActivity.ui() and switch to its UI thread. The
 * gallery path needs the host activity to forward onActivityResult to handleActivityResult, which
 * decodes the picked image. Every reported outcome goes through deliver, pairing a trimmed value
 * with an empty error or an empty value with a localized message; a cancelled scan or pick reports
 * nothing.
 */
package com.mimelor.vpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

/** Сканирование QR ваучера: камера (Code Scanner) или фото из галереи. */
public final class VoucherQrHelper {

    private static final String TAG = "VoucherQr";
    /**
     * Request code shared by startPicker and handleActivityResult; the host activity's result
     * routing depends on both using this same value.
     */
    static final int REQ_PICK_IMAGE = 19281;

    private VoucherQrHelper() {
    }

    /**
     * With no current activity the error is delivered at once on the calling thread; otherwise the
     * scan starts on the UI thread and its result arrives later through deliver.
     */
    public static void scan() {
        Activity activity = KlinActivity.ui();
        if (activity == null) {
            deliver("", CmfVpnBridge.appString(
                    R.string.qr_no_camera, "Не удалось открыть камеру"));
            return;
        }
        activity.runOnUiThread(() -> startScan(activity));
    }

    /**
     * Follows the same pattern as scan, but opens an image picker; the decoded result comes only
     * after the picked image returns through handleActivityResult.
     */
    public static void pickFromGallery() {
        Activity activity = KlinActivity.ui();
        if (activity == null) {
            deliver("", CmfVpnBridge.appString(
                    R.string.qr_no_gallery, "Не удалось открыть галерею"));
            return;
        }
        activity.runOnUiThread(() -> startPicker(activity));
    }

    /**
     * Returns true when the result belongs to REQ_PICK_IMAGE, so the caller can stop routing it,
     * and false for any other request code. A cancelled pick or a result without a URI is consumed
     * silently, with nothing delivered.
     */
    static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_PICK_IMAGE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return true;
        }
        decodeUri(activity, data.getData());
        return true;
    }

    private static void startScan(Activity activity) {
        try {
            GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build();
            GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(activity, options);
            scanner.startScan()
                    .addOnSuccessListener(barcode -> {
                        // A null barcode and a blank raw value are both reported as an empty QR
                        // rather than passed on; for example, a code holding only spaces yields
                        // the qr_empty message.
                        String value = barcode == null ? null : barcode.getRawValue();
                        if (value == null || value.trim().isEmpty()) {
                            deliver("", CmfVpnBridge.appString(
                                    R.string.qr_empty, "QR без текста"));
                            return;
                        }
                        deliver(value.trim(), "");
                    })
                    .addOnCanceledListener(() -> {
                        // Пользователь закрыл сканер — ничего не подставляем.
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "scan failed", e);
                        deliver("", CmfVpnBridge.appString(
                                R.string.qr_scanner_unavailable,
                                "Сканер недоступен. Загрузите фото из галереи."));
                    });
        } catch (Throwable t) {
            // Building the client or starting the scan can throw synchronously; this reports the
            // same message as the failure listener, which points the user to the gallery instead.
            Log.e(TAG, "startScan", t);
            deliver("", CmfVpnBridge.appString(
                    R.string.qr_scanner_unavailable,
                    "Сканер недоступен. Загрузите фото из галереи."));
        }
    }

    private static void startPicker(Activity activity) {
        try {
            Intent pick;
            // API 33 and later get the system photo picker; older releases use a generic openable
            // content chooser limited to images.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pick = new Intent(MediaStore.ACTION_PICK_IMAGES);
                pick.setType("image/*");
            } else {
                pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("image/*");
            }
            activity.startActivityForResult(pick, REQ_PICK_IMAGE);
        } catch (Throwable t) {
            Log.e(TAG, "startPicker", t);
            try {
                // If launching the first intent threw, for example with no app handling the photo
                // picker action, a plain content chooser is tried once more before the gallery
                // error is delivered.
                Intent fallback = new Intent(Intent.ACTION_GET_CONTENT);
                fallback.addCategory(Intent.CATEGORY_OPENABLE);
                fallback.setType("image/*");
                activity.startActivityForResult(fallback, REQ_PICK_IMAGE);
            } catch (Throwable t2) {
                deliver("", CmfVpnBridge.appString(
                        R.string.qr_no_gallery, "Не удалось открыть галерею"));
            }
        }
    }

    private static void decodeUri(Activity activity, Uri uri) {
        try {
            Bitmap bitmap = loadBitmap(activity, uri);
            if (bitmap == null) {
                deliver("", CmfVpnBridge.appString(
                        R.string.qr_read_photo, "Не удалось прочитать фото"));
                return;
            }
            // Rotation 0 tells ML Kit to scan the bitmap exactly as decoded.
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            BarcodeScannerOptions opts = new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build();
            BarcodeScanner detector = BarcodeScanning.getClient(opts);
            // The complete listener runs after either success or failure, so each decode closes
            // its own detector client.
            detector.process(image)
                    .addOnSuccessListener(barcodes -> {
                        // Takes the first barcode whose raw value is not blank. Any other codes in
                        // the photo are ignored.
                        String found = null;
                        if (barcodes != null) {
                            for (Barcode b : barcodes) {
                                if (b.getRawValue() != null
                                        && !b.getRawValue().trim().isEmpty()) {
                                    found = b.getRawValue();
                                    break;
                                }
                            }
                        }
                        // Both an empty result list and codes holding only whitespace end here, so
                        // either case gets the same no-QR message.
                        if (found == null) {
                            deliver("", CmfVpnBridge.appString(
                                    R.string.qr_none_on_photo, "На фото нет QR-кода"));
                        } else {
                            deliver(found.trim(), "");
                        }
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "decode failed", e);
                        deliver("", CmfVpnBridge.appString(
                                R.string.qr_decode_failed, "Не удалось прочитать QR с фото"));
                    })
                    .addOnCompleteListener(task -> detector.close());
        } catch (Throwable t) {
            Log.e(TAG, "decodeUri", t);
            deliver("", CmfVpnBridge.appString(
                    R.string.qr_read_photo, "Не удалось прочитать фото"));
        }
    }

    private static Bitmap loadBitmap(Activity activity, Uri uri) {
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(activity.getContentResolver(), uri);
            // The software allocator keeps pixels in ordinary memory; a hardware bitmap, which
            // ImageDecoder may otherwise return, does not allow the CPU pixel access that barcode
            // scanning needs.
            return ImageDecoder.decodeBitmap(source, (decoder, info, src) -> {
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        } catch (Throwable t) {
            Log.e(TAG, "loadBitmap", t);
            // Returning null lets decodeUri report the read-photo error rather than propagate the
            // exception.
            return null;
        }
    }

    /**
     * Nulls become empty strings, so native code sees an empty value on failure and an empty error
     * on success. Any throwable from the native call is logged and swallowed, so it never escapes
     * into a UI-thread or ML Kit callback.
     */
    private static void deliver(String value, String error) {
        try {
            CmfVpnBridge.nativeVoucherQrResult(
                    value == null ? "" : value,
                    error == null ? "" : error);
        } catch (Throwable t) {
            Log.e(TAG, "nativeVoucherQrResult", t);
        }
    }
}
