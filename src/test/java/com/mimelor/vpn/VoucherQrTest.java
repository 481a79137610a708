/*
 * Runs the voucher QR flow under Robolectric. A test draws a QR PNG with ZXing and hands it to
 * VoucherQrHelper in one of two ways: as a gallery result delivered to a live KlinActivity, or as
 * the camera frame named by the GmsBarcodeScanner system property. It then reads the last line the
 * engine logged. Each test gets a fresh KlinActivity. A success line carries the trimmed QR text
 * with an empty error, and a failure line carries an empty value with a string from R.
 */
package com.mimelor.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Vouchers by QR: a gallery photo handed back to KlinActivity, and the camera scanner. */
public class VoucherQrTest extends EngineTestBase {

    private ActivityController<KlinActivity> activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the helper has a live
        // activity to start the picker from.
        activity = Robolectric.buildActivity(KlinActivity.class).setup();
    }

    @After
    public void close() {
        // Skips the destroy when the test has already destroyed the activity, as
        // withoutTheActivityTheErrorIsSentAtOnce does.
        if (KlinActivity.ui() != null) activity.destroy();
        // System properties are JVM-wide, so a frame left set would reach the next test's scan.
        System.clearProperty(GmsBarcodeScanner.FRAME_PROPERTY);
    }

    /**
     * Draws qrText as a 240 by 240 black-on-white QR code and saves it as a temporary PNG; null
     * gives a plain white picture with no code on it.
     */
    private static File png(String qrText) throws Exception {
        int size = 240;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (qrText != null) {
            // The matrix is asked for at the bitmap's size, so each bit maps to exactly one pixel.
            BitMatrix matrix = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, size, size);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (matrix.get(x, y)) bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        File file = File.createTempFile("voucher", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The engine's line for an error with this text. */
    private String error(int text) {
        return "nativeVoucherQrResult: value= error=" + app.getString(text);
    }

    /** Picks the file in the gallery and returns what reached the engine. */
    private String pick(File photo) {
        // pickFromGallery must start the picker for a result; otherwise
        // getNextStartedActivityForResult has nothing to return.
        VoucherQrHelper.pickFromGallery();
        ShadowActivity shadow = shadowOf(activity.get());
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // Feeds back RESULT_OK with the photo's file URI as data, as a gallery app would.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Idling runs whatever the result handling posted to the main looper before the engine
        // line is read.
        idleMainLooper();
        return lastEngineLine();
    }

    private String scan() {
        VoucherQrHelper.scan();
        // Task listeners added without an executor run on the main thread, so the scan's outcome
        // arrives only after idling.
        idleMainLooper();
        return lastEngineLine();
    }

    @Test
    public void galleryPhotoGivesItsQrText() throws Exception {
        // The QR holds leading and trailing spaces, and the expected value has none, so the text
        // must arrive trimmed.
        assertEquals("nativeVoucherQrResult: value=VOUCHER-123 error=", pick(png("  VOUCHER-123 ")));
    }

    @Test
    public void galleryErrors() throws Exception {
        // A valid picture with no code and a file that is not a picture at all must give two
        // different errors.
        assertEquals(error(R.string.qr_none_on_photo), pick(png(null)));
        File notAPicture = File.createTempFile("note", ".png");
        Files.writeString(notAPicture.toPath(), "not a picture");
        assertEquals(error(R.string.qr_read_photo), pick(notAPicture));
    }

    @Test
    public void cameraScanGivesTheFramesText() throws Exception {
        System.setProperty(GmsBarcodeScanner.FRAME_PROPERTY, png("klinvpn://voucher/XYZ").getPath());
        assertEquals("nativeVoucherQrResult: value=klinvpn://voucher/XYZ error=", scan());

        // A QR code that holds only a space is read, but after trimming it counts as empty.
        System.setProperty(GmsBarcodeScanner.FRAME_PROPERTY, png(" ").getPath());
        assertEquals(error(R.string.qr_empty), scan());

        // With no frame named, the stub scanner fails as a device without a camera would.
        System.clearProperty(GmsBarcodeScanner.FRAME_PROPERTY);
        assertEquals(error(R.string.qr_scanner_unavailable), scan());
    }

    @Test
    public void withoutTheActivityTheErrorIsSentAtOnce() {
        // Once the activity is gone, no idling is needed: the error lines are already there as
        // each call returns.
        activity.destroy();
        VoucherQrHelper.pickFromGallery();
        assertEquals(error(R.string.qr_no_gallery), lastEngineLine());
        VoucherQrHelper.scan();
        assertEquals(error(R.string.qr_no_camera), lastEngineLine());
    }
}
