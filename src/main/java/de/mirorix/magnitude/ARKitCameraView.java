/*
 * Owns the device's default camera while the view's surface exists: surfaceCreated opens it and
 * starts the preview on the surface, surfaceDestroyed releases it. closeCamera is public so the
 * owner can release the camera early, and its null check makes repeated calls harmless.
 */
package de.mirorix.magnitude;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera preview behind the AR layer.
 */
@SuppressWarnings("deprecation")
public class ARKitCameraView extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;

    public ARKitCameraView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("ARKitCameraView", "no camera preview: " + e);
            // Releases a camera that opened but could not show a preview, so it is not left held.
            closeCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    public void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Cleared so a later closeCamera does nothing.
            camera = null;
        }
    }
}
