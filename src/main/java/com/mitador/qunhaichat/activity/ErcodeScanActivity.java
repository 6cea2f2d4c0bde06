/*
 * Keeps the camera open only between onResume and onPause, shows its preview on a SurfaceView and
 * passes every preview frame to one MultiFormatReader. A decoded code's text appears in a toast
 * and the activity finishes. A callback built with scanView receives the decoder's possible
 * points. The camera and the preview surface can arrive in either order, so whichever of onResume
 * and surfaceCreated comes second attaches the holder to the camera. previewSize is set before the
 * preview callback is installed, so onPreviewFrame can always read it.
 */
package com.mitador.qunhaichat.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.mitador.qunhaichat.ercode.ViewfinderResultPointCallback;
import com.solrevio.cool.cool.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR scanner: the camera preview under an ErcodeScanView. Each preview frame is decoded with
 * zxing; the decoder's possible points go to the view, and a decoded code's text is shown and the
 * scanner closes. The camera is held only while the screen is in front.
 */
public class ErcodeScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    /**
     * Read from the camera's current parameters on each onResume. The luminance source and the
     * view's point scaling both use it, so incoming frames must be of this size.
     */
    private Camera.Size previewSize;
    /**
     * Holds the preview surface while it exists and is null otherwise. It is kept so that a camera
     * opened after the surface was created can still be attached to it.
     */
    private SurfaceHolder holder;
    private ErcodeScanView scanView;
    /**
     * One reader serves every frame. Its hints are set once in onCreate, and its state is reset
     * after each decode attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ercode_scan);
        scanView = findViewById(R.id.scan_view);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // With this hint, zxing reports each possible point it finds to the callback, which is
        // given scanView. The points are in preview-frame coordinates, and the view scales them
        // into its square.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderResultPointCallback(scanView));
        // decodeWithState reuses the hints set here instead of taking new ones, so they must be in
        // place before the first frame.
        reader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            // The size is read after open and before startPreview, so the frames and the view's
            // scaling agree with the parameters in effect.
            previewSize = camera.getParameters().getPreviewSize();
            scanView.setPreviewSize(previewSize.width, previewSize.height);
            camera.setPreviewCallback(this);
            // On the first start the surface may not exist yet. In that case surfaceCreated
            // attaches it later.
            if (holder != null) {
                camera.setPreviewDisplay(holder);
            }
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        // The callback is cleared before stopPreview and release so no frame reaches
        // onPreviewFrame afterwards. camera is set to null so surfaceCreated never touches a
        // released camera.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The crop is the whole frame, not reversed. PlanarYUVLuminanceSource reads only the Y
        // plane at the start of the NV21 buffer, so a 640x480 frame gives 307200 luminance bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
                previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Toast.makeText(this, result.getText(), Toast.LENGTH_LONG).show();
            finish();
        } catch (ReaderException e) {
            // no code in this frame: go on with the next one
        } finally {
            // Runs whether or not the decode succeeded, so each frame is decoded without state
            // left from the one before.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stored even while no camera is open, so that the next onResume can attach it.
        this.holder = holder;
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Set to null so that a later onResume does not attach a destroyed surface.
        this.holder = null;
    }
}
