/*
 * Draws a four-corner outline on a canvas and picks the transform from the display rotation on
 * every onDraw. Rotations 90 and 270 go through drawRotatedOutline, and rotations 0 and 180 go
 * through drawFrame, which hands 180 on to drawInvertedOutline. All three paths read the same
 * corner and offset fields.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

public class ScanFrameView extends View {
    Context context;
    /**
     * Four corner points in the order the outline is traced, plus the offsets and height used to
     * shift it; each onDraw reads them afresh.
     */
    float corner1X, corner1Y, corner2X, corner2Y, corner3X, corner3Y, corner4X, corner4Y;
    float offsetX;
    int offsetY;
    int viewHeight;

    public ScanFrameView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * At rotation 90, each point is drawn as (x, y - offsetY). At 270, both axes are flipped and
     * shifted: corner (100, 200) with offsetX 500, offsetY 40 and viewHeight 1000 becomes (400,
     * 760).
     */
    private void drawRotatedOutline(Canvas canvas, int screenRotation) {
        int translateX = 0;
        int translateY = offsetY;

        int flipX = 1;
        int flipY = 1;
        if (screenRotation == Surface.ROTATION_270) {
            translateX = (int) offsetX;
            translateY = (offsetY + (-1 * viewHeight));
            flipX = -1;
            flipY = -1;

        }


        // draw the outline
        Paint paint = new Paint();
        paint.setColor(0x7b656832);     // ARGB, first 2 digits are for the alpha value
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        Path path = new Path();
        path.moveTo(flipX * corner1X + translateX, flipY * corner1Y - translateY);
        path.lineTo(flipX * corner2X + translateX, flipY * corner2Y - translateY);
        path.lineTo(flipX * corner3X + translateX, flipY * corner3Y - translateY);
        path.lineTo(flipX * corner4X + translateX, flipY * corner4Y - translateY);
        // Returning to the first corner closes the outline.
        path.lineTo(flipX * corner1X + translateX, flipY * corner1Y - translateY);
        canvas.drawPath(path, paint);
    }

    /**
     * At rotation 0, x and y are swapped and a point lands at (offsetX - y, x - offsetY), so
     * corner (100, 200) with offsetX 500 and offsetY 40 becomes (300, 60).
     */
    private void drawFrame(Canvas canvas, int screenRotation) {
        // draw green scanning frame
        Paint paint = new Paint();
        paint.setColor(0x6832cd32);     // ARGB, first 2 digits are for the alpha value
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        Path path = new Path();
        if (screenRotation == Surface.ROTATION_180) {
            drawInvertedOutline(path, canvas, paint);
        } else {
            path.moveTo(offsetX + -1 * corner1Y, corner1X - offsetY);
            path.lineTo(offsetX + -1 * corner2Y, corner2X - offsetY);
            path.lineTo(offsetX + -1 * corner3Y, corner3X - offsetY);
            path.lineTo(offsetX + -1 * corner4Y, corner4X - offsetY);
            path.lineTo(offsetX + -1 * corner1Y, corner1X - offsetY - 7);  // closing point is shifted up by 7px
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Maps each corner to (y, viewHeight - x - offsetY), so corner (100, 200) with offsetY 40 and
     * viewHeight 1000 becomes (200, 860).
     */
    private void drawInvertedOutline(Path path, Canvas canvas, Paint paint) {
        final float c1x = corner1Y;
        final float c1y = -1 * corner1X;
        final float c2x = corner2Y;
        final float c2y = -1 * corner2X;
        final float c3x = corner3Y;
        final float c3y = -1 * corner3X;
        final float c4x = corner4Y;
        final float c4y = -1 * corner4X;
        path.moveTo(c1x, viewHeight + c1y - offsetY);
        path.lineTo(c2x, viewHeight + c2y - offsetY);
        path.lineTo(c3x, viewHeight + c3y - offsetY);
        path.lineTo(c4x, viewHeight + c4y - offsetY);
        path.lineTo(c1x, viewHeight + c1y - offsetY);
        canvas.drawPath(path, paint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // if screen was rotated, rotate overlay frame, too
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager, nothing is drawn on this pass.
        if (windowManager == null) {
            return;
        }
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        // Rotation values outside the four cases draw nothing.
        switch (rotation) {
            case Surface.ROTATION_90: {
                drawRotatedOutline(canvas, Surface.ROTATION_90);
                break;
            }
            case Surface.ROTATION_180: {
                drawFrame(canvas, Surface.ROTATION_180);
                break;
            }
            case Surface.ROTATION_270: {
                drawRotatedOutline(canvas, Surface.ROTATION_270);
                break;
            }
            case Surface.ROTATION_0: {
                drawFrame(canvas, Surface.ROTATION_0);
                break;
            }
        }
    }
}
