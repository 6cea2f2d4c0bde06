/*
 * Robolectric tests of the QR scanner, reached the way the app does it. A granted camera
 * permission result makes MainActivity start ErcodeScanActivity, and AppStart.follow then creates
 * and resumes it. The private camera field is read by reflection to drive Robolectric's shadow
 * camera. Built NV21 frames that carry a generated QR code are pushed through its preview
 * callback. The tests check three things: the camera previews until pause, a readable code shows
 * its text and closes the screen, and an unreadable one keeps scanning while the decoder's points
 * reach the overlay.
 */
package com.mitador.qunhaichat.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solrevio.cool.cool.AppStart;
import com.solrevio.cool.cool.MainActivity;
import com.solrevio.cool.cool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private MainActivity main;

    @Before
    public void start() {
        main = AppStart.mainActivity(AppStart.start()).get();
    }

    private ActivityController<ErcodeScanActivity> openScanner() {
        // Request code 1 with CAMERA granted is what makes MainActivity start the scanner; follow
        // fails if any other screen was started.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return AppStart.follow(main, ErcodeScanActivity.class);
    }

    private static Camera camera(ErcodeScanActivity scanner) {
        // The field is private, and it is non-null only between onResume and onPause.
        return ReflectionHelpers.getField(scanner, "camera");
    }

    /**
     * A preview frame (NV21) of the camera's preview size, white but for the code at its centre.
     */
    private static byte[] frame(Camera camera, String text, boolean blurData) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size Y plane followed by interleaved chroma at a quarter of that size
        // twice, hence width*height*3/2 bytes; 640x480 gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte is set to 255, making the whole Y plane white. The decoder reads only the
        // first width*height bytes.
        java.util.Arrays.fill(frame, (byte) 255);
        // The 200x200 size includes the quiet zone. The preview must be at least 200 pixels in
        // each direction for the offsets below to stay inside the frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int left = (size.width - 200) / 2;
        int top = (size.height - 200) / 2;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Marks columns 81 to 119 and rows 81 to 119, a cross through the code. With
                // blurData these stay white, so the code cannot be decoded, yet enough of it
                // survives for the decoder to report points; the last test expects at least three.
                boolean data = x > 80 && x < 120 || y > 80 && y < 120;
                if (code.get(x, y) && !(blurData && data)) {
                    // Only the Y byte at row top+y, column left+x is darkened.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void grantedCameraOpensTheScannerUntilItPauses() {
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(main).getNextStartedActivity());

        ActivityController<ErcodeScanActivity> scanner = openScanner();
        Camera camera = camera(scanner.get());
        assertTrue(shadowOf(camera).isPreviewing());
        // pause runs onPause, which must release the camera.
        scanner.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void aCodeInAFrameIsShownAndClosesTheScanner() throws Exception {
        ErcodeScanActivity scanner = openScanner().get();
        Camera camera = camera(scanner);
        // Calls the activity's onPreviewFrame with this frame, as the camera would.
        shadowOf(camera).invokePreviewCallback(frame(camera, "lamp 42", false));
        assertEquals("lamp 42", ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aFrameWithoutACodeKeepsScanningAndDrawsThePointsFound() throws Exception {
        ErcodeScanActivity scanner = openScanner().get();
        Camera camera = camera(scanner);
        shadowOf(camera).invokePreviewCallback(frame(camera, "lamp 42", true));
        // A failed decode leaves the activity running for the next frame.
        assertFalse(scanner.isFinishing());

        int[] circles = {0};
        // The bitmap only gives the canvas a size. drawCircle is overridden to count the points
        // onDraw draws, so at least three means the decoder's reports reached the view.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                circles[0]++;
            }
        };
        scanner.findViewById(R.id.scan_view).draw(canvas);
        assertTrue(circles[0] >= 3);
    }
}
