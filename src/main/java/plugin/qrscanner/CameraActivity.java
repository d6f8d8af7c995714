/*
 * Shows a full-screen camera preview, optionally under an image overlay, and decodes each preview
 * frame with zxing limited to the requested barcode formats. On the first success it returns the
 * decoded text as the activity result and closes after a short pause. onCreate turns the integer
 * symbol codes into the format set and reader hints, then builds the layout. onResume opens the
 * camera and the surface callbacks supply the holder; startPreview starts only once both exist,
 * because either can arrive first. onPause releases the camera.
 */
package plugin.qrscanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The scanner view that LuaLoader.show() starts. Extras in: "title", "orientation" ("portrait" or
 * "landscape"), "SCAN_MODES" (the symbol codes of show()) and, both or neither,
 * "searchingOverlay" and "foundOverlay" (image files shown over the preview). The first code
 * decoded comes back with RESULT_OK in the extra "SCAN_RESULT"; back gives RESULT_CANCELED.
 */
public class CameraActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /** How long the found overlay shows before the scanner closes. */
    private static final long FOUND_DELAY_MS = 500;

    /**
     * Package-private so the tests can reach the open camera; null from onPause until the next
     * onResume.
     */
    Camera camera;
    private SurfaceHolder previewHolder;
    private ImageView overlay;
    /**
     * Path of the image swapped into the overlay when a code is found; it is shown only if a
     * searching overlay view was created.
     */
    private String foundOverlay;
    private boolean isPortrait;
    /**
     * Set on the first successful decode, so frames that still arrive before finish() runs set no
     * second result and post no second finish.
     */
    private boolean found = false;
    /**
     * Filled from SCAN_MODES in onCreate and handed to the reader through the POSSIBLE_FORMATS
     * hint; onResume also checks it for emptiness.
     */
    private final Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
    private final MultiFormatReader reader = new MultiFormatReader();

    /** The zxing format of a symbol code, null for a code with no format of its own. */
    static BarcodeFormat formatOf(int symbol) {
        // Several codes can map to one format: 10, 13 and 14 all give EAN_13, so a list {10, 13}
        // adds EAN_13 to the set only once. Codes not listed give null and onCreate drops them.
        switch (symbol) {
            case 8: return BarcodeFormat.EAN_8;
            case 9: return BarcodeFormat.UPC_E;
            // ISBNs are EAN-13 barcodes
            case 10: case 13: case 14: return BarcodeFormat.EAN_13;
            case 12: return BarcodeFormat.UPC_A;
            case 25: return BarcodeFormat.ITF;
            case 34: return BarcodeFormat.RSS_14;
            case 35: return BarcodeFormat.RSS_EXPANDED;
            case 38: return BarcodeFormat.CODABAR;
            case 39: return BarcodeFormat.CODE_39;
            case 57: return BarcodeFormat.PDF_417;
            case 64: return BarcodeFormat.QR_CODE;
            case 93: return BarcodeFormat.CODE_93;
            case 128: return BarcodeFormat.CODE_128;
            default: return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        // Any value other than "landscape", including a missing extra, gives portrait.
        isPortrait = !"landscape".equals(intent.getStringExtra("orientation"));
        setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // A missing array leaves formats empty, and then onResume registers no preview callback.
        int[] symbols = intent.getIntArrayExtra("SCAN_MODES");
        if (symbols != null) {
            for (int symbol : symbols) {
                BarcodeFormat format = formatOf(symbol);
                if (format != null) {
                    formats.add(format);
                }
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Limiting POSSIBLE_FORMATS keeps the reader from reporting codes of other types, such as
        // a QR code when only EAN_13 and CODE_128 were asked for.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);

        FrameLayout layout = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        layout.addView(preview);
        String searchingOverlay = intent.getStringExtra("searchingOverlay");
        foundOverlay = intent.getStringExtra("foundOverlay");
        // Without a searching image no overlay view exists, so the found image is never shown
        // either.
        if (searchingOverlay != null) {
            overlay = new ImageView(this);
            overlay.setImageBitmap(BitmapFactory.decodeFile(searchingOverlay));
            layout.addView(overlay);
        }
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        // Turns the preview 90 degrees in portrait so the sensor's landscape image shows upright;
        // this affects only the display, not the bytes given to onPreviewFrame.
        camera.setDisplayOrientation(isPortrait ? 90 : 0);
        // Without a format to look for, no frame is decoded.
        if (!formats.isEmpty()) {
            camera.setPreviewCallback(this);
        }
        // On the first resume the surface may not exist yet; surfaceCreated then starts the
        // preview instead.
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is cleared before the preview stops and the camera is released, so no frame
        // is handed to a released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void startPreview() {
        // Called from both onResume and surfaceCreated; whichever of the two comes second does the
        // work.
        if (camera != null && previewHolder != null) {
            try {
                camera.setPreviewDisplay(previewHolder);
                camera.startPreview();
            } catch (IOException e) {
                // The error is only logged: the preview stays blank and no frame reaches the
                // decoder.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        previewHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder keeps a later onResume from pointing the camera at a destroyed
        // surface.
        previewHolder = null;
    }

    /** Decodes a preview frame, NV21, whose first width * height bytes are the luminance. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames can keep arriving between a success and the delayed finish.
        if (found) {
            return;
        }
        // The luminance source covers the whole frame, left 0, top 0, full width and height, not
        // mirrored; for a 640x480 preview it reads the first 307200 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            found = true;
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result.getText()));
            if (overlay != null) {
                overlay.setImageBitmap(BitmapFactory.decodeFile(foundOverlay));
            }
            // finish is posted to the main looper after FOUND_DELAY_MS, so the found overlay stays
            // visible for half a second before the scanner closes.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, FOUND_DELAY_MS);
        } catch (ReaderException e) {
            // no code of the given types in this frame
        } finally {
            // Runs after every frame, decoded or not, because decodeWithState keeps the reader's
            // state between calls.
            reader.reset();
        }
    }
}
