/*
 * Shows frames that native code renders into a shared bitmap, rotated to match the display's
 * current orientation. startProcessing reads the display rotation, derives a
 * translate/rotate/scale transform and sends the angle and scale to native code. On the first such
 * call it also allocates the bitmap and reports its size to native code. It then starts a worker
 * thread that repeatedly lets native code write into the bitmap and draws it while the surface
 * exists. The surface callbacks gate drawing, and stopProcessing ends the loop and waits for the
 * worker. setCameraSize must come before startProcessing, since the transform is derived from the
 * camera size.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * SurfaceView for displaying a rendered bitmap from core.
 */
class BitmapSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private static final String logTag = BitmapSurfaceView.class.getSimpleName();
    private final SurfaceHolder surfaceHolder;
    private Bitmap bitmap = null;
    private Thread thread;
    private boolean surfaceReady = false;
    /**
     * Volatile so the worker thread sees the false written by stopProcessing on another thread.
     */
    private volatile boolean running;

    // Transformation variables
    private int displayRotation = -1;
    private float translateX, translateY;
    private int rotationAngle;
    private float previewScale;

    // Camera definition
    private int cameraWidth, cameraHeight;
    private final Paint paint;

    public BitmapSurfaceView(Context context) {
        super(context);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    public void setCameraSize(int width, int height) {
        this.cameraWidth = width;
        this.cameraHeight = height;
    }

    @Override
    public void run() {
        Bitmap safeReference = null;
        while (running) {
            // The context is cast to Activity, so this view must be created with an Activity; the
            // loop exits once it is finishing.
            if (((Activity) getContext()).isFinishing()) {
                return;
            }

            if (bitmap == null) {
                continue;
            }

            // updateBitmap runs while holding the bitmap's monitor, so anything else that locks
            // the same bitmap waits until native writing is done.
            synchronized (bitmap) {
                safeReference = bitmap;
                updateBitmap(safeReference);
            }

            // Drawing happens only between surfaceCreated and surfaceDestroyed, and only for a
            // non-empty bitmap.
            if (surfaceReady && safeReference != null && safeReference.getWidth() > 0 && getHolder() != null) {
                Canvas c = getHolder().lockCanvas();
                if (c != null) {
                    // Clears the previous frame so pixels the rotated bitmap no longer covers do
                    // not linger.
                    c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    c.save();
                    applyTransform(c);
                    c.drawBitmap(bitmap, 0, 0, paint);
                    c.restore();
                    getHolder().unlockCanvasAndPost(c);
                }
            }
        }
    }

    private void computeTransform() {
        float destWidth, destHeight;
        if (getWidth() > getHeight()) {
            destWidth = getWidth();
            destHeight = getHeight();
        } else {
            destWidth = getHeight();
            destHeight = getWidth();
        }

        // compute the ratio between the width of the view and the width of the video to scale correctly
        float screenToVideo = destWidth / cameraWidth;
        // scale the height to the ratio found above
        float scaledHeight = screenToVideo * cameraHeight;
        // compute the ratio between the scaled height and the actual height of the view
        previewScale = scaledHeight / destHeight;

        // init and setup bitmap for new frame
        if (bitmap == null || bitmap.getWidth() <= 0) {
            // The bitmap is created only once, so later rotation changes reuse the size from the
            // first computation.
            bitmap = Bitmap.createBitmap((int) destWidth, (int) (cameraHeight * screenToVideo),
                    Bitmap.Config.ARGB_8888);
            setPreviewScaling((int) destWidth, (int) (cameraHeight * screenToVideo));
        }

        // Each translation shifts the rotated bitmap back into positive coordinates; for
        // ROTATION_0, a 90 degree turn maps x into the range from minus the height to 0, and
        // translating by the height moves it back to 0 through the height.
        switch (displayRotation) {
            case Surface.ROTATION_0:
                translateX = bitmap.getHeight();
                translateY = 0;
                rotationAngle = 90;
                break;

            case Surface.ROTATION_90:
                translateX = 0;
                translateY = 0;
                rotationAngle = 0;
                break;

            case Surface.ROTATION_180:
                translateX = 0;
                translateY = bitmap.getWidth();
                rotationAngle = -90;
                break;

            case Surface.ROTATION_270:
                translateX = bitmap.getWidth();
                translateY = bitmap.getHeight();
                rotationAngle = 180;
                break;

            // An unrecognised rotation keeps the previous transform values.
            default:
                break;
        }
    }

    private void applyTransform(Canvas canvas) {
        // The translation comes before the rotation, so the bitmap is rotated about the origin and
        // then shifted.
        canvas.translate(translateX, translateY);
        canvas.rotate(rotationAngle);
    }

    public void updateRotation(int rotation) {
        WindowManager w = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        // The rotation is read from the default display; the rotation argument is not used.
        displayRotation = d.getRotation();

        computeTransform();
        // Sends the new angle and scale to native code after computeTransform has set them.
        updateMatrixValues(rotationAngle, previewScale);
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    public void startProcessing() {
        Log.i(logTag, "Starting processing thread");
        updateRotation(0);
        // Set before the thread starts, so a stop that comes first is not overwritten by it.
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stopProcessing() {
        running = false;
        Log.d(logTag, "Notify thread");
        synchronized (this) {
            notify();
        }
        Log.d(logTag, "Wating for thread");
        if (thread != null) {
            try {
                // Blocks the caller until the worker thread sees running become false and returns.
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public native void setPreviewScaling(int orthoWidth, int orthoHeight);
    public native void updateMatrixValues(int angle, float scale);
    public native void updateBitmap(Bitmap bitmap);
}
