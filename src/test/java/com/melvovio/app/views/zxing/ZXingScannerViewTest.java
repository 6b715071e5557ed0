/*
 * Drives the scan screen through Robolectric's shadow camera. frame() paints a QR code into an
 * otherwise white NV21 preview frame, and the test feeds frames to the preview callback on the
 * scanner view's camera. A frame without a code must leave the screen open. A frame with a code
 * must finish it with RESULT_OK and the decoded text in the SCAN_RESULT extra.
 */
package com.melvovio.app.views.zxing;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.testing.TestApp;
import com.melvovio.app.utils.Navigation;
import com.melvovio.naseba7855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZXingScannerViewTest {

    @Rule
    public final TestApp app = new TestApp();

    /** A 640x480 NV21 preview frame (the camera's preview size), white, with the QR code of text in the middle. */
    private static byte[] frame(String text) throws Exception {
        int width = 640, height = 480, size = 300;
        // NV21 is a full-size Y plane followed by interleaved V/U samples at a quarter of the
        // resolution: 640*480 = 307200 luminance bytes plus 153600, so 460800 bytes in all.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Only the Y plane is written. Each dark module becomes 0 at row 90 + y and
                    // column 170 + x, which centres 300 pixels in 640x480, so module (0,0) lands
                    // at 90*640 + 170 = 57770.
                    if (qr.get(x, y)) nv21[((height - size) / 2 + y) * width + (width - size) / 2 + x] = 0;
                }
            }
        }
        return nv21;
    }

    /** The scan screen (as the scavenger hunt opens it) reads a code from the camera's frames and returns it. */
    @Test
    public void scanScreenReturnsTheCodeOfACameraFrame() throws Exception {
        app.enterEvent();
        BaseActivity screen = app.openScreen(Navigation.SCAN_MANUAL, null);
        // Reads the view's private camera field, so the preview callbacks below reach the same
        // Camera the view uses.
        Camera camera = ReflectionHelpers.getField(screen.findViewById(R.id.scanner), "camera");

        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(screen.isFinishing());

        shadowOf(camera).invokePreviewCallback(frame("SCAV-4711"));
        app.idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("SCAV-4711", shadowOf(screen).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
