/*
 * Drives plugin.qrscanner from Lua end to end. show() checks for a camera, asks for the camera
 * permission and starts CameraActivity for a result, with extras built from the options. The tests
 * then run that scanner on a drawn QR frame and hand its result back to the host activity, so the
 * Lua listener runs. SCAN defines a Lua scan() whose listener stores the text in the global
 * scanned, which the tests read afterwards.
 */
package plugin.qrscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solsano.app.LuaHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QrScannerTest extends LuaHost {
    /**
     * scanned stays nil until the listener runs with a text.
     */
    private static final String SCAN = "qrscanner = require 'plugin.qrscanner'\n"
            + "function scan(options) qrscanner.show(function(text) scanned = text end, options) end\n";

    private static void giveCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers one back-facing camera with Robolectric so the plugin's camera check and
        // Camera.open() in the scanner find one.
        ShadowCamera.addCameraInfo(0, info);
    }

    /** An NV21 preview frame of the camera's size that shows a QR code of the text. */
    private static byte[] qrFrame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luminance plane followed by half as many chroma bytes; a 640x480
        // frame needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Chroma 128 is neutral and luminance 255 is white, so only the dark modules set to 0
        // below form a pattern.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        int side = Math.min(size.width, size.height);
        // A square code as large as the shorter side, drawn from the top left corner of the frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // Row-major index into the luminance plane, which has width bytes per row.
                    frame[y * size.width + x] = 0;
                }
            }
        }
        return frame;
    }

    /** Runs the scanner that show() started on one QR frame of the text, then goes back unless it closed itself. */
    private void scanWithTheStartedScanner(String text) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<CameraActivity> scanner = Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
        // Delivers the frame through the preview callback that CameraActivity registered, as the
        // camera would.
        shadowOf(scanner.get().camera).invokePreviewCallback(qrFrame(scanner.get().camera, text));
        // Advances the main looper a second, past the scanner's half-second delayed finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (!scanner.get().isFinishing()) {
            // When nothing was decoded, pressing back gives a canceled result, so the host still
            // gets a reply.
            scanner.get().onBackPressed();
        }
        // Hands the scanner's result to the host activity as Android would, which lets the plugin
        // call the Lua listener.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        scanner.pause().stop().destroy();
        idle();
    }

    @Test
    public void showWithoutACameraShowsTheNoCameraToast() throws Exception {
        ShadowCamera.clearCameraInfo();
        // The toast text comes from the options' strings table.
        start(SCAN + "scan({strings = {no_camera_err = 'No camera here'}})");
        idle();

        assertEquals("No camera here", ShadowToast.getTextOfLatestToast());
        // Without a camera no scanner is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showAsksForTheCameraThenTheScannerPassesTheDecodedTextToTheListener() throws Exception {
        giveCamera();
        start(SCAN + "scan({strings = {title = 'Scan it'}, symbols = {'qr', 'nonsense'},\n"
                + "  overlays = {searching = {filename = 'searching.png', baseDir = system.DocumentsDirectory},\n"
                + "              found = {filename = 'found.png'}}})");
        idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        // The permission request is itself recorded as an activity started for result, so it is
        // taken off the queue before the scanner's intent is peeked.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Grants the permission, then reports it the way the system would, which makes the plugin
        // start the scanner.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();

        Intent scanner = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("Scan it", scanner.getStringExtra("title"));
        // 'qr' becomes 64, and the unknown 'nonsense' is left out.
        assertArrayEquals(new int[] {64}, scanner.getIntArrayExtra("SCAN_MODES"));
        // DocumentsDirectory resolves to the app's files dir; an overlay without baseDir resolves
        // to the folder holding the script, here the test's temporary folder.
        assertEquals(new File(app.getFilesDir(), "searching.png").getPath(), scanner.getStringExtra("searchingOverlay"));
        assertEquals(new File(folder.getRoot(), "found.png").getPath(), scanner.getStringExtra("foundOverlay"));
        scanWithTheStartedScanner("hello");
        assertEquals("hello", lua("return scanned"));
    }

    @Test
    public void theScannerDecodesOnlyTheSymbolTypesAskedFor() throws Exception {
        giveCamera();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        start(SCAN + "scan({symbols = {'ean13', 'code128'}})");
        idle();

        scanWithTheStartedScanner("hello");
        // QR is not among the formats asked for, so the frame is not decoded, the scanner is
        // backed out of, and scanned stays nil.
        assertNull(lua("return scanned"));
    }
}
