/*
 * Dims everything outside a centred square, outlines the square and draws the decoder's recent
 * possible points as small yellow circles. Points arrive from the decoder's thread through
 * addPossibleResultPoint and are read in onDraw on the UI thread, so both lock the list.
 * postInvalidate lets that non-UI caller request a redraw. Points are in preview-frame coordinates
 * and are scaled into the square using the size from setPreviewSize.
 */
package com.mitador.qunhaichat.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawn over the camera preview: a square viewfinder frame, the preview outside it dimmed, and
 * the possible result points the decoder reports, placed in the frame as they lie in the preview.
 */
public class ErcodeScanView extends View {
    /**
     * At most this many points are drawn, and the oldest drop out first.
     */
    private static final int MAX_RESULT_POINTS = 20;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ResultPoint> possibleResultPoints = new ArrayList<>();
    /**
     * Both sizes start at 1, not 0, so onDraw never divides by zero before setPreviewSize is
     * called.
     */
    private int previewWidth = 1;
    private int previewHeight = 1;

    public ErcodeScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The size of the preview frames whose points are reported.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * Keeps the newest points; called from the decoder.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (possibleResultPoints) {
            possibleResultPoints.add(point);
            if (possibleResultPoints.size() > MAX_RESULT_POINTS) {
                // Removing index 0 drops the oldest point, so the list keeps the latest 20 in
                // arrival order.
                possibleResultPoints.remove(0);
            }
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The square's side is five eighths of the shorter side, rounded down. For a 320x470 view,
        // side is 200 and the frame is (60,135)-(260,335).
        int side = Math.min(getWidth(), getHeight()) * 5 / 8;
        Rect frame = new Rect((getWidth() - side) / 2, (getHeight() - side) / 2,
                (getWidth() + side) / 2, (getHeight() + side) / 2);
        paint.setStyle(Paint.Style.FILL);
        // 0x60000000 is black at alpha 0x60 out of 0xFF. The four rectangles cover the top,
        // bottom, left and right strips without overlapping, so the dimming is even.
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, getWidth(), frame.top, paint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawRect(frame, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.YELLOW);
        synchronized (possibleResultPoints) {
            for (ResultPoint point : possibleResultPoints) {
                // Each point is scaled linearly from the preview onto the square. With a 640x480
                // preview and the 200-pixel frame above, the point (320,240) lands at (160,235). A
                // non-square preview is therefore stretched to fit.
                canvas.drawCircle(frame.left + point.getX() * frame.width() / previewWidth,
                        frame.top + point.getY() * frame.height() / previewHeight, 6, paint);
            }
        }
    }
}
