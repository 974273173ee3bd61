/*
 * Drives a camera through the android.hardware.Camera API on behalf of CameraController. It opens
 * the first camera whose facing matches the controller's, sets preview size, torch and focus from
 * the controller's fields, and shows the preview in a SurfaceView. Each preview frame passes
 * through previewCallback, which copies it into a reused direct buffer and posts decoding to the
 * scanner's decoder thread. Camera state lives in the shared CameraController (camera1,
 * previewSize, facing, frameReady, cameraLock), so this class and the controller read and write
 * the same fields.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;
import util.PreviewSize;

/**
 * android.hardware.Camera backend, for devices without a usable camera2 camera. Preview frames (NV21) are
 * handed to the decoder thread the same way as in the other backends. This API has no ISO or exposure time
 * control, so those setters leave the camera as it is.
 */
class CameraV1Controller implements CameraBackend {
    private static final String TAG = "CDL.Camera1";

    private final CameraController settings;
    private final BarcodeScanner mDecoder;
    private SurfaceView preview;
    /**
     * A direct buffer reused across frames and reallocated only when a frame's byte length
     * changes. The camera callback fills it, and the decode runnable reads it on the decoder
     * thread.
     */
    private ByteBuffer frameBuffer;

    public CameraV1Controller(CameraController controller, BarcodeScanner barcodeScanner) {
        settings = controller;
        mDecoder = barcodeScanner;
        // Constructing this object makes it the controller's active backend and records the API as
        // camera1.
        settings.backend = this;
        settings.setCameraApi(CameraController.CameraApi.camera1);
    }

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames that arrive while decoding is off are dropped before frameReady is touched,
            // so the flag is still free for the next frame once decoding is on again.
            if (!mDecoder.isDecoding()) {
                Logger.trace(TAG, "onPreviewFrame dropping frame while decoding is disabled");
                return;
            }
            // As in the other backends, frameReady 1 lets one frame through until the decoder sets it again.
            if (settings.frameReady != 1) {
                // For example, at 30 fps with a 100 ms decode, roughly one frame in three reaches
                // the decoder and the others return here.
                return;
            }
            settings.frameReady = 0;
            // The size is read from the camera's current parameters on every frame, so it follows
            // the preview size chosen in open.
            Camera.Size size = camera.getParameters().getPreviewSize();
            final int width = size.width;
            final int height = size.height;
            // An NV21 frame is width*height*3/2 bytes, so 1280x720 gives 1,382,400. The buffer is
            // therefore reallocated only when the preview size changes.
            if (frameBuffer == null || frameBuffer.capacity() != data.length) {
                frameBuffer = ByteBuffer.allocateDirect(data.length);
            }
            // Rewinding before put makes the copy start at 0, and rewinding after put lets decode
            // read from the start.
            frameBuffer.rewind();
            frameBuffer.put(data);
            frameBuffer.rewind();
            // The decode thread is started lazily, on the first frame that passes the checks
            // above.
            if (mDecoder.decoderHandler == null) {
                mDecoder.startDecodeThread();
            }
            mDecoder.decoderHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Decoding is checked again on the decoder thread, because it may have been
                    // switched off after the frame was queued.
                    if (!mDecoder.isDecoding()) {
                        return;
                    }
                    settings.setFrameSize(width, height);
                    settings.mapTouchToRoi((View) preview.getParent(), 0, 0);
                    // The row stride passed is width, which matches NV21's luma plane of one byte
                    // per pixel.
                    mDecoder.decode(frameBuffer, width, height, width);
                }
            });
        }
    };

    private void open(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // facing is overwritten with the facing of the camera actually opened, so setCamera with
        // an explicit id updates it too.
        settings.facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? CameraController.CameraFacing.front : CameraController.CameraFacing.back;
        // Camera.open throws RuntimeException when the camera cannot be opened; openCamera and
        // setCamera catch and log it.
        settings.camera1 = Camera.open(cameraId);
        settings.selectedCameraId = cameraId;
        Camera.Parameters parameters = settings.camera1.getParameters();
        PreviewSize decoderSize = settings.getDecoderSize();
        // The supported size closest to the decoder size is chosen. If there is none, the camera
        // keeps its default preview size, and imageWidth and imageHeight keep their earlier
        // values.
        settings.previewSize = BarcodeUtils.getClosestPreviewSize(settings.camera1, decoderSize.width, decoderSize.height);
        if (settings.previewSize != null) {
            parameters.setPreviewSize(settings.previewSize.width, settings.previewSize.height);
            settings.imageWidth = settings.previewSize.width;
            settings.imageHeight = settings.previewSize.height;
        }
        // Torch mode is used for flash "on" so the light stays lit through the preview.
        parameters.setFlashMode(settings.flashMode == CameraController.OnOff.on
                ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous-picture focus is set only in auto focus mode, and only when the camera lists
        // it; otherwise the camera's default focus mode stays.
        if (settings.focusMode == CameraController.FocusMode.auto && focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        settings.camera1.setParameters(parameters);
        // Frames reach previewCallback once startPreview runs.
        settings.camera1.setPreviewCallback(previewCallback);
    }

    @Override
    public boolean openCamera() {
        // An already open camera is kept as it is, so repeated calls neither reopen it nor switch
        // cameras.
        if (settings.camera1 != null) {
            return true;
        }
        try {
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(id, info);
                boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                // With a null facing the first camera is taken, starting at id 0. With facing
                // front on a device where id 0 is back and id 1 is front, id 1 is opened.
                if (settings.facing == null || front == (settings.facing == CameraController.CameraFacing.front)) {
                    open(id);
                    return true;
                }
            }
        } catch (RuntimeException e) {
            // A failure from getCameraInfo or Camera.open is logged and reported as false, the
            // same result as when no camera matches.
            Logger.error(TAG, "Error in openCamera: " + e.getMessage());
        }
        return false;
    }

    @Override
    public PreviewSize getPreviewSize() {
        return settings.previewSize;
    }

    @Override
    public int getCameraRotation() {
        WindowManager windowManager = (WindowManager) CameraController.appContext.getSystemService(Context.WINDOW_SERVICE);
        // 0 is returned until a camera has been chosen (selectedCameraId below 0), and also when
        // the window service is missing.
        if (windowManager == null || settings.selectedCameraId < 0) {
            return 0;
        }
        // The display rotation constants 0 to 3 become 0, 90, 180 or 270 degrees.
        int displayRotationDegrees = windowManager.getDefaultDisplay().getRotation() * 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(settings.selectedCameraId, info);
        // Front cameras are mirrored, so the angles are added and the sum is subtracted from 360.
        // For example, orientation 270 with the display at 90 gives (360 - 0) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - ((info.orientation + displayRotationDegrees) % 360)) % 360;
        }
        // Back camera example: orientation 90 with the display at 270 gives (90 - 270 + 360) % 360
        // = 180.
        return ((info.orientation - displayRotationDegrees) + 360) % 360;
    }

    @Override
    public String getSensitivityBoostValue() {
        return null;
    }

    @Override
    public View startPreview() {
        View view = getPreviewView();
        if (!openCamera()) {
            // When no camera opens, the preview view is still returned so the caller can lay it
            // out.
            return view;
        }
        try {
            settings.surfaceHolder = preview.getHolder();
            // The display must be attached before startPreview for frames to be shown. An
            // IOException here is logged, and the view is returned anyway.
            settings.camera1.setPreviewDisplay(settings.surfaceHolder);
            settings.camera1.startPreview();
        } catch (IOException e) {
            Logger.error(TAG, "Error in startCameraPreview: " + e.getMessage());
        }
        return view;
    }

    @Override
    public long getFixedExposureTime() {
        // Returns the controller's stored value; nothing is read from the camera.
        return settings.exposureValue;
    }

    @Override
    public void setExposureCompensation() {
        if (settings.camera1 == null) {
            return;
        }
        Camera.Parameters parameters = settings.camera1.getParameters();
        // The controller's value is clamped into the camera's range, so a range of -12..12 with a
        // value of 20 sets 12.
        parameters.setExposureCompensation(Math.max(parameters.getMinExposureCompensation(),
                Math.min(parameters.getMaxExposureCompensation(), settings.exposureCompValue)));
        settings.camera1.setParameters(parameters);
    }

    @Override
    public void setFixedExposureTime() {
    }

    @Override
    public ArrayList<String> getIsoValues() {
        return null;
    }

    @Override
    public void setSensitivityBoost() {
    }

    @Override
    public String[] getConnectedCameras() {
        // Camera ids here run from 0 to n-1, so the list is just the indices as strings; two
        // cameras give {"0", "1"}.
        String[] ids = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = String.valueOf(i);
        }
        return ids;
    }

    @Override
    public void setCamera(int cameraId) {
        // The current camera is released first, so if Camera.open then fails the controller is
        // left with no camera.
        releaseCamera(true);
        try {
            open(cameraId);
        } catch (RuntimeException e) {
            Logger.error(TAG, "Error in setCamera: " + e.getMessage());
        }
    }

    @Override
    public void releaseCamera(boolean synchronous) {
        if (settings.camera1 != null) {
            // The callback is cleared before stopPreview and release, so no frame reaches
            // previewCallback from a released camera.
            settings.camera1.setPreviewCallback(null);
            settings.camera1.stopPreview();
            settings.camera1.release();
            settings.camera1 = null;
        }
        settings.cameraLock.open();
    }

    @Override
    public void setVideoCapturing(boolean capturing) {
        // Turning capture on may open a camera. Turning it off only detaches the callback and
        // leaves the preview running.
        if (capturing && openCamera()) {
            settings.camera1.setPreviewCallback(previewCallback);
        } else if (!capturing && settings.camera1 != null) {
            settings.camera1.setPreviewCallback(null);
        }
    }

    @Override
    public void stopCameraPreview(boolean synchronous) {
        if (settings.camera1 != null) {
            // Only the preview stops; the camera stays open and keeps its preview callback.
            settings.camera1.stopPreview();
        }
    }

    @Override
    public View getPreviewView() {
        // Created once with the application context and reused, so every startPreview returns the
        // same view.
        if (preview == null) {
            preview = new SurfaceView(CameraController.appContext);
        }
        return preview;
    }

    @Override
    public CameraController.CameraFacing getCameraFacing() {
        return settings.facing;
    }
}
