/*
 * Robolectric tests of BarcodeActivity. The first test shows that the camera permission is
 * requested only once, even after a denial. The second grants the camera and registers a shadow
 * back camera. It then follows the scanner as it opens the camera, releases it on pause and
 * reopens it on resume. Last, it decodes a QR code from a synthetic preview frame and expects the
 * text back as the qr_code extra with RESULT_OK.
 */
package ru.alvatix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    @Test
    public void asksForTheCameraOnce() {
        ActivityController<BarcodeActivity> controller = Robolectric.buildActivity(BarcodeActivity.class).setup();
        BarcodeActivity scanner = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        // assertSame shows that resuming after the denial issued no new permission request.
        assertSame(request, shadowOf(scanner).getLastRequestedPermission());
    }

    @Test
    public void decodedQrCodeIsReturned() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera registered with ShadowCamera gives the scanner a camera to open.
        ShadowCamera.addCameraInfo(0, info);
        ActivityController<BarcodeActivity> controller = Robolectric.buildActivity(BarcodeActivity.class).setup();
        BarcodeActivity scanner = controller.get();
        ZXingScannerView view = (ZXingScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        // The camera wrapper is a private field of BarcodeScannerView, so it is read by
        // reflection; null means no camera is held.
        Field wrapperField = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        wrapperField.setAccessible(true);
        BooleanSupplier cameraOpen = () -> {
            try {
                return wrapperField.get(view) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        };
        // The camera opens asynchronously, so the test polls for it instead of checking at once.
        TestData.waitFor(cameraOpen);
        // The camera is let go in the background and taken again on return.
        controller.pause();
        assertFalse(cameraOpen.getAsBoolean());
        controller.resume();
        TestData.waitFor(cameraOpen);
        Camera camera = ((CameraWrapper) wrapperField.get(view)).mCamera;

        // A camera frame (NV21) with a QR code inside the scanner's viewfinder, as the preview delivers it.
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect finder = view.getFramingRectInPreview(size.width, size.height);
        // The code takes four fifths of the viewfinder's shorter side; a 400 by 300 finder gives
        // 240 pixels.
        int side = Math.min(finder.width(), finder.height()) * 4 / 5;
        BitMatrix code = new QRCodeWriter().encode("ftp.example.ru 21 agent secret", BarcodeFormat.QR_CODE, side, side);
        // An NV21 frame holds a width*height luma plane followed by half as many chroma bytes, so
        // a 640x480 preview needs 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The value 128 leaves the chroma neutral; the loop below then overwrites only the luma
        // plane.
        Arrays.fill(frame, (byte) 128);
        int left = finder.centerX() - side / 2, top = finder.centerY() - side / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Pixels inside the centred square take the QR module colour, luma 0 for dark, and
                // everything else becomes white at 255.
                boolean dark = x >= left && x < left + side && y >= top && y < top + side && code.get(x - left, y - top);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // The frame goes straight into the scanner's preview callback, as the camera would deliver
        // it.
        view.onPreviewFrame(frame, camera);
        // Decoding sets the result and finishes the activity, so the test waits for isFinishing
        // before reading the result.
        TestData.waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("ftp.example.ru 21 agent secret", shadowOf(scanner).getResultIntent().getStringExtra("qr_code"));
    }
}
