/*
 * Drives a barcode-scanning camera through the camera2 API: it picks a front or back camera, opens
 * it on the decoder's background handler, and shows frames on a TextureView subclass that scales
 * itself to cover its parent. A preview starts only once three things exist: the open device, the
 * view's surface and a chosen preview size. tryConfigPreviewSize and resumePreviewIfRequested let
 * whichever of these arrives last finish the setup. Each session feeds two surfaces, the view and
 * a YUV ImageReader. Reader frames are packed into NV21 bytes, copied into a shared direct buffer
 * while the settings object's frameReady flag is 1, and posted to the scanner's decode handler.
 * Capture results drive autofocus state and report ISO and exposure back to the CameraController,
 * which also holds shared flags such as focusLocked, previewRunning and cameraLock; releaseCamera
 * closes cameraLock so the next openCamera waits until the device is closed.
 */
package app.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import logging.Logger;
import util.PreviewSize;

/**
 * Implements CameraBackend for camera2. Its state is shared by three threads: the caller's thread,
 * the background handler that receives camera callbacks, and the decode handler. The synchronized
 * methods, mFrameLock, openLatch and the settings' cameraLock coordinate them.
 */
class Camera2Controller implements CameraBackend {
    /**
     * Set by onOpened and cleared by release, disconnect or error; many methods test it for null
     * to learn whether a camera is open.
     */
    private CameraDevice cameraDevice;
    /**
     * Fetched in openCamera; setCamera and getConnectedCameras use it, so before the first
     * openCamera they fail inside their catch blocks.
     */
    private CameraManager cameraManager;
    /**
     * Output sizes of the chosen camera, needed by tryConfigPreviewSize and by startPreview for
     * the ImageReader size.
     */
    private StreamConfigurationMap streamConfigMap;
    /**
     * Shared settings and state object. The constructor writes this controller into its backend
     * field, and frame, focus and preview flags in it are read and written both here and by other
     * code.
     */
    private CameraController settings;
    /**
     * Size of the TextureView's surface when it became available; null before that and again after
     * the surface is destroyed.
     */
    private PreviewSize surfaceSize;
    /**
     * YUV reader created for each preview session; it is closed and nulled only while mFrameLock
     * is held.
     */
    private ImageReader imageReader;
    /**
     * Camera output size picked for the view's surface. Null means not yet picked;
     * tryConfigPreviewSize only chooses while it is null, and onSurfaceTextureDestroyed resets it
     * so the next surface chooses again.
     */
    private PreviewSize previewSize;
    /**
     * Characteristics of the camera last examined. openCamera overwrites it for every camera it
     * checks, so when no camera matches it describes the last one in the list.
     */
    private CameraCharacteristics characteristics;
    /**
     * Set only in onConfigured once a session is ready; null while none runs, and the setters that
     * use it then throw and just log.
     */
    private CameraCaptureSession captureSession;
    /**
     * The single request builder. Every setter changes it and then resubmits it, so settings
     * accumulate across calls until startPreview replaces it with a fresh PREVIEW builder.
     */
    private CaptureRequest.Builder requestBuilder;

    /**
     * Direct buffer handed to the decoder; refilled only while settings.frameReady is 1.
     */
    private ByteBuffer frameBuffer;
    /**
     * Supplies the background, main and decode handlers, the decoding flag and the decode entry
     * point.
     */
    private BarcodeScanner mDecoder;
    /**
     * Counted down by onOpened or onError; replaced before each open so a wait cannot be satisfied
     * by an earlier count.
     */
    private CountDownLatch openLatch = new CountDownLatch(1);
    /**
     * Guards imageReader between frame processing and the reader close.
     */
    private final Object mFrameLock = new Object();
    /**
     * True from startPreview until stopCameraPreview; lets later callbacks start a preview that
     * was asked for before the camera or surface was ready.
     */
    private boolean previewRequested = false;
    /**
     * True while a session is being built or runs. It is set before the session exists, so a
     * second startPreview returns early instead of building another.
     */
    private boolean previewStarted = false;
    /**
     * The view handed to the app; every shown assignment stores a CameraPreview.
     */
    private TextureView preview;
    /**
     * How far the view extends past its parent on the left and top, from onMeasure; passed to the
     * touch-to-ROI mapping with each decoded frame.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * NV21 bytes of the latest converted frame, rebuilt for every frame while decoding is on.
     */
    private byte[] frameData;


    /**
     * TextureView that sizes itself from previewSize and the backend's rotation, centers itself
     * over its parent and publishes the visible area as the default scan region.
     */
    public class CameraPreview extends TextureView {

        /**
         * Private, so only the controller can create a preview.
         */
        private CameraPreview(Context context) {
            super(context);
            Logger.debug("CDL.CameraPreview", "CameraPreview(Context)");
        }

        // Enlarges the view so it covers the parent with the camera's aspect ratio and centers it.
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Logger.debug("CDL.CameraPreview", "onMeasure()");
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int mainWidth = getMeasuredWidth();
            int mainHeight = getMeasuredHeight();
            Logger.debug("CDL.CameraPreview", "onMeasure(): super-measured size: " + mainWidth + " x " + mainHeight);
            // Swapped according to the backend's rotation. It is null until tryConfigPreviewSize
            // has chosen a preview size; until then the measured size is kept.
            PreviewSize iSize = BarcodeUtils.rotateSize(previewSize, settings.backend);
            if (iSize != null) {
                int imageWidth = iSize.width;
                int imageHeight = iSize.height;
                Logger.debug("CDL.CameraPreview", "onMeasure(): camera image size: " + imageWidth + " x " + imageHeight);
                // The two products compare aspect ratios without division: mainWidth/mainHeight <
                // imageWidth/imageHeight means the view is narrower than the image, so the first
                // branch widens it; otherwise the height grows. Example: view 1080 x 2000 and
                // image 720 x 1280 give 1080*1280 = 1382400 < 2000*720 = 1440000.
                int widthHeightScale = mainWidth * imageHeight;
                int heightWidthScale = mainHeight * imageWidth;
                if (widthHeightScale < heightWidthScale) {
                    // Keeps the height and widens to the image aspect; in the example newWidth =
                    // 1440000 / 1280 = 1125.
                    int newWidth = heightWidthScale / imageHeight;
                    int newHeight = mainHeight;
                    setMeasuredDimension(newWidth, mainHeight);
                    Logger.debug("CDL.CameraPreview", "onMeasure: window final size: " + newWidth + " x " + newHeight);
                    // Negative when the view is wider than its parent: (1080 - 1125) / 2 = -22.5,
                    // so the translation shifts it left by half the excess to center it, and
                    // offsetX stores the truncated positive value 22.
                    float xOff = ((float) (mainWidth - newWidth)) / 2.0f;
                    float yOff = ((float) (mainHeight - newHeight)) / 2.0f;
                    offsetX = (int) (-xOff);
                    offsetY = (int) (-yOff);
                    Logger.debug("CDL.CameraPreview", String.format(Locale.getDefault(), "onMeasure: offset %f %f", Float.valueOf(xOff), Float.valueOf(yOff)));
                    setTranslationX(xOff);
                    setTranslationY(yOff);
                    // Converts view pixels to image pixels: 1280 / 2000 = 0.64. The rectangle's
                    // corners are the negated offset and the parent size scaled by this, about
                    // (14, 0, 691, 1280) in the example, then rotated into the backend's
                    // orientation and stored as the default region.
                    double widthScale = 1.0d * (((double) imageHeight) / ((double) newHeight));
                    Rect region = BarcodeUtils.rotateRect(new Rect((int) (((double) -xOff) * widthScale), (int) (((double) -yOff) * widthScale), (int) (((double) mainWidth) * widthScale), (int) (((double) mainHeight) * widthScale)), settings.backend);
                    settings.setDefaultRegion(region.left, region.top, region.right, region.bottom);
                    return;
                }
                // View is at least as wide as the image aspect, so the width stays and the height
                // grows. Example: view 1080 x 1500 with image 720 x 1280 gives 1382400 >= 1080000,
                // so newHeight2 = 1382400 / 720 = 1920.
                int newHeight2 = widthHeightScale / imageWidth;

                setMeasuredDimension(mainWidth, newHeight2);
                Logger.debug("CDL.CameraPreview", "onMeasure: window final size: " + mainWidth + " x " + newHeight2);
                // Always 0 here because the width is unchanged; the vertical offset in the example
                // is (1500 - 1920) / 2 = -210.
                float xOff2 = ((float) (mainWidth - mainWidth)) / 2.0f;
                float yOff2 = ((float) (mainHeight - newHeight2)) / 2.0f;
                offsetX = (int) (-xOff2);
                offsetY = (int) (-yOff2);
                Logger.debug("CDL.CameraPreview", String.format(Locale.getDefault(), "onMeasure: offset %f %f", Float.valueOf(xOff2), Float.valueOf(yOff2)));
                setTranslationX(xOff2);
                setTranslationY(yOff2);
                // Same conversion with the enlarged height: 1280 / 1920 is about 0.667, giving
                // roughly (0, 140, 720, 1000) before rotation.
                double widthScale1 = 1.0d * (((double) imageHeight) / ((double) newHeight2));
                Rect region2 = BarcodeUtils.rotateRect(new Rect((int) (((double) -xOff2) * widthScale1), (int) (((double) -yOff2) * widthScale1), (int) (((double) mainWidth) * widthScale1), (int) (((double) mainHeight) * widthScale1)), settings.backend);
                settings.setDefaultRegion(region2.left, region2.top, region2.right, region2.bottom);
            }
        }
    }


    /**
     * Links this backend into the controller first, because rotateSize and rotateRect read
     * settings.backend. With useDefaultPreview it builds the view and opens the camera
     * immediately, so it must then not run on the decoder's background thread, where openCamera
     * throws.
     */
    public Camera2Controller(CameraController controller, boolean useDefaultPreview, BarcodeScanner barcodeScanner) {
        settings = controller;
        mDecoder = barcodeScanner;
        settings.backend = this;
        settings.setCameraApi(CameraController.CameraApi.camera2);
        if (useDefaultPreview) {
            setupPreview();
        }
    }

    // Copies the cropped YUV planes into one NV21 buffer: the Y plane first, then V and U interleaved.
    private byte[] imageToBytes(Image image) {
        // Only the crop area is copied; width and height below are the crop's, not the full
        // image's.
        Rect crop = image.getCropRect();
        int format = image.getFormat();
        int width = crop.width();
        int height = crop.height();
        Image.Plane[] planes = image.getPlanes();
        // Output size comes from the format's bits per pixel; YUV_420_888 reports 12, so a 640 x
        // 480 crop gives 460800 bytes: 307200 of Y followed by 153600 of interleaved V and U.
        byte[] data = new byte[((width * height) * ImageFormat.getBitsPerPixel(format)) / 8];
        // Scratch row sized by plane 0's stride, holding a strided chroma row before every
        // pixelStride-th byte is picked out of it.
        byte[] rowData = new byte[planes[0].getRowStride()];
        int channelOffset = 0;
        int outputStride = 1;
        for (int i = 0; i < planes.length; i++) {
            if (i == 0) {
                // Y goes to the front of the buffer with no gaps.
                channelOffset = 0;
                outputStride = 1;
            } else if (i == 1) {
                // Plane 1 is U and lands on odd positions after the Y block, plane 2 is V on even
                // positions, so the chroma part reads V,U,V,U; both are written to every second
                // byte.
                channelOffset = width * height + 1;
                outputStride = 2;
            } else if (i == 2) {
                channelOffset = width * height;
                outputStride = 2;
            }
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            // Chroma planes are subsampled by two in both directions, so the width, height and
            // crop origin are halved for planes 1 and 2; 640 x 480 gives 320 x 240 chroma samples.
            int shift = i == 0 ? 0 : 1;
            int w = width >> shift;
            int h = height >> shift;
            // Moves to the crop's first sample in this plane.
            buffer.position(((crop.top >> shift) * rowStride) + ((crop.left >> shift) * pixelStride));
            for (int row = 0; row < h; row++) {
                // Bytes read per row: a tight row when both strides are 1, otherwise up to and
                // including the last sample, (w - 1) * pixelStride + 1. Example: w = 320 with
                // pixelStride 2 reads 639 bytes.
                int length = pixelStride == 1 && outputStride == 1 ? w : ((w - 1) * pixelStride) + 1;
                if (pixelStride == 1 && outputStride == 1) {
                    buffer.get(data, channelOffset, length);
                    channelOffset += length;
                } else {
                    buffer.get(rowData, 0, length);
                    for (int col = 0; col < w; col++) {
                        data[channelOffset] = rowData[col * pixelStride];
                        channelOffset += outputStride;
                    }
                }
                // Advances to the next row start by adding the stride minus what was read; skipped
                // after the final row so no seek past the plane's data is needed.
                if (row < h - 1) {
                    buffer.position((buffer.position() + rowStride) - length);
                }
            }
        }
        return data;
    }

    /**
     * Hardware level 1 (FULL) always counts as supported and 2 (LEGACY) never does. Other levels
     * need a positive minimum focus distance, since 0 marks a fixed-focus lens in camera2. Any
     * failure reports false.
     */
    private boolean isFocusDistanceSupported(CameraCharacteristics characteristics2) {
        try {
            int level = characteristics2.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL).intValue();
            if (level == 1) {
                return true;
            }
            if (level == 2) {
                return false;
            }
            return getMinimumFocusDistance(characteristics2) > 0.0f;
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in isFocusDistanceSupported: " + e.getMessage());
            Logger.debug("CDL.Camera2", "Focus distance not supported");
            return false;
        }
    }


    /**
     * Linear search of the advertised AF modes. A missing list makes the loop throw, which is
     * caught and treated as unsupported.
     */
    private boolean isAfModeSupported(int mode) {
        try {
            for (int m : characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)) {
                if (mode == m) {
                    Logger.debug("CDL.Camera2", "AF mode " + afModeName(m) + " is supported");
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.warn("CDL.Camera2", "CONTROL_AF_AVAILABLE_MODES not supported");
        }
        Logger.debug("CDL.Camera2", "AF mode " + afModeName(mode) + " is not supported");
        return false;
    }

    // Diopters are inverse meters; one inch is 0.0254 m.
    private double diopterToInches(float dioptersValue) {
        // Example: 10 diopters is 0.1 m, about 3.94 inches; 0 diopters gives infinity.
        return (1.0d / ((double) dioptersValue)) / 0.0254d;
    }

    /**
     * Prefers optical stabilization: more than one advertised OIS mode means ON exists besides
     * OFF, so OIS goes on and digital stabilization is set to 0 (off). Otherwise digital
     * stabilization is turned on with OIS off. If neither list has a second entry nothing changes.
     * Turning off clears both. A missing key throws inside the try and is only logged.
     */
    private void setBestVideoStabilization(boolean on) {
        int value = 0;
        try {
            if (on) {
                if (characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION).length > 1) {
                    requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, 0);
                    requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
                } else if (characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES).length > 1) {
                    requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                    requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
                }
            } else {
                requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, value);
            }
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in setBestVideoStabilization(" + on + "): " + e.getMessage());
        }
    }

    private void checkFocusCalibration() {
        try {
            // Logs only; the reading changes no request.
            int quality = characteristics.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION).intValue();
            Logger.debug("CDL.Camera2", "LENS_INFO_FOCUS_DISTANCE_CALIBRATION " + quality);
            if (quality == CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED) {
                Logger.warn("CDL.Camera2", "Lens focus distance is uncalibrated!");
            }
        } catch (Exception e) {
            Logger.warn("CDL.Camera2", "LENS_INFO_FOCUS_DISTANCE_CALIBRATION not supported");
        }
    }

    private void printAvailableAfModes() {
        try {
            // Diagnostic logging of each AF mode the camera lists.
            for (int mode : characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)) {
                Logger.debug("CDL.Camera2", "AF available mode: " + afModeName(mode));
            }
        } catch (Exception e) {
            Logger.warn("CDL.Camera2", "CONTROL_AF_AVAILABLE_MODES not supported");
        }
    }

    private boolean isNexus7Device() {
        // Compares Build.MODEL with one exact model string; only that match returns true.
        String androidModel = Build.MODEL;
        if (androidModel.equals("Nexus 7")) {
            return true;
        }
        androidModel.equals("Nexus 5");
        return false;
    }

    private float readMinimumFocusDistance() {
        // Both wrappers read the current characteristics field, so their results follow whichever
        // camera openCamera or setCamera last chose.
        return getMinimumFocusDistance(characteristics);
    }

    private boolean hasFocusDistanceSupport() {
        return isFocusDistanceSupported(characteristics);
    }

    /**
     * Synchronized like startPreview and stopCameraPreview, so the close cannot interleave with
     * them. The shared stream map in settings is cleared together with the device.
     */
    private synchronized void releaseCameraSynchronous() {
        Logger.debug("CDL.Camera2", "releaseCameraSynchronous()");
        if (cameraDevice != null) {
            Logger.debug("CDL.Camera2", "releaseCameraSynchronous(): mCameraDevice.close() starting");
            cameraDevice.close();
            Logger.debug("CDL.Camera2", "releaseCameraSynchronous(): mCameraDevice.close() finished");
            cameraDevice = null;
            settings.streamMap = null;
        }
        Logger.debug("CDL.Camera2", "releaseCameraSynchronous: mCameraIsStopping.open()");
        // Reopened even when no device was open, so a waiting openCamera resumes.
        settings.cameraLock.open();
    }


    /**
     * Sends one START trigger, then one IDLE capture, so later repeating requests do not restart
     * the scan. focusLocked blocks new triggers until processCaptureResult sees a settled AF
     * state. The runnable reschedules itself every autoFocusDelayMs while previewRunning.
     */
    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug("CDL.Camera2", "doAutoFocus.run()");
            // Ends the chain: without a builder or a started preview the runnable neither triggers
            // nor reschedules itself.
            if (requestBuilder == null || !previewStarted) {
                return;
            }
            try {
                // Both captures go out without a callback; the AF state that clears focusLocked
                // arrives through results delivered to captureCallback.
                if (!settings.focusLocked) {
                    settings.focusLocked = true;
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    Logger.debug("CDL.Camera2", "CONTROL_AF_TRIGGER = CONTROL_AF_TRIGGER_START");
                    captureSession.capture(requestBuilder.build(), null, mDecoder.backgroundHandler);
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                    captureSession.capture(requestBuilder.build(), null, mDecoder.backgroundHandler);
                }
                // Reschedules whether or not a trigger was sent, so the check repeats every
                // autoFocusDelayMs while previewRunning is set.
                if (settings.previewRunning) {
                    scheduleAutoFocus();
                }
            } catch (Exception e) {
                Logger.error("CDL.Camera2", "mCameraDevice.autoFocus(autoFocusCallback): " + e.getMessage());
            }
        }
    };

    private void scheduleAutoFocus() {
        // Posts one more delayed run of the same runnable on the background handler each time it
        // is called.
        mDecoder.backgroundHandler.postDelayed(autoFocusRunnable, settings.autoFocusDelayMs);
    }

    /**
     * Builds one AF region from the active-array center point and a 500 x 500 size with weight 1,
     * and sets it only when the camera allows at least one AF region. A missing active-array size
     * throws on centerX and is only logged.
     */
    private void setCenterFocus() {
        try {
            Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Point centerPoint = new Point(sensorSize.centerX(), sensorSize.centerY());
            Size regionSize = new Size(500, 500);
            if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF).intValue() > 0) {
                MeteringRectangle region = new MeteringRectangle(centerPoint, regionSize, 1);
                requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{region});
            }
        } catch (Exception e) {
            Logger.warn("CDL.Camera2", "Error in setCenterFocus: " + e.getMessage());
        }
    }


    /**
     * Same as setCenterFocus but for AE regions, except that a missing active-array size returns
     * quietly.
     */
    private void setCenterMetering() {
        try {
            Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (sensorSize == null) {
                return;
            }
            Point centerPoint = new Point(sensorSize.centerX(), sensorSize.centerY());
            Size regionSize = new Size(500, 500);
            if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE).intValue() > 0) {
                MeteringRectangle region = new MeteringRectangle(centerPoint, regionSize, 1);
                requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{region});
            }
        } catch (Exception e) {
            Logger.warn("CDL.Camera2", "Error in setCenterMetering(): " + e.getMessage());
        }
    }


    /**
     * Called when the surface becomes available and when the device opens; both are needed by
     * startPreview, so whichever comes last starts a preview requested earlier.
     */
    private void resumePreviewIfRequested() {
        if (previewRequested && !previewStarted) {
            startPreview();
        }
    }


    /**
     * Runs inline or on the background handler. Repeating requests stop before the session closes;
     * when DeviceFeedback.isNexus5Family() is true, pending captures are aborted first. A failure
     * to stop still closes the session. The reader is then closed under mFrameLock, so it cannot
     * close while onImageAvailable is inside processImageFrame.
     */
    private void stopCameraPreviewSynchronous() {
        Logger.debug("CDL.Camera2", "stopCameraPreviewSynchronous()");
        previewStarted = false;
        if (captureSession != null) {
            try {
                if (DeviceFeedback.isNexus5Family()) {
                    Logger.debug("CDL.Camera2", "mCaptureSession.abortCaptures()");
                    captureSession.abortCaptures();
                }
                captureSession.stopRepeating();
            } catch (CameraAccessException e) {
                Logger.error("CDL.Camera2", "Error in stopCameraPreviewSynchronous(): " + e.getMessage());
            }
            captureSession.close();
            captureSession = null;
        }
        synchronized (mFrameLock) {
            if (imageReader != null) {
                imageReader.close();
                Logger.debug("CDL.Camera2", "mImageReader.close() finished");
                imageReader = null;
            }
        }
    }

    private float inchesToDiopters(double inches) {
        // Inverse of diopterToInches: 4 inches is 0.1016 m, about 9.84 diopters.
        return (float) (1.0d / (((double) inches) * 0.0254d));
    }

    /**
     * Returns 0 when the key is missing, because unboxing null throws and the catch supplies the
     * fallback.
     */
    private float getMinimumFocusDistance(CameraCharacteristics characteristics2) {
        try {
            return characteristics2.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE).floatValue();
        } catch (Exception e) {
            Logger.warn("CDL.Camera2", "LENS_INFO_MINIMUM_FOCUS_DISTANCE not supported");
            return 0.0f;
        }
    }

    /**
     * Picks the size with the smallest sum of width and height differences; a later size must be
     * strictly closer to replace an earlier one, so ties keep the first. Example: wanting 1280 x
     * 720 among 1920 x 1080 (distance 1000) and 1280 x 960 (240) picks 1280 x 960. Null or empty
     * input gives null.
     */
    private PreviewSize findClosestPreviewSize(Size[] sizes, int wantedWidth, int wantedHeight) {
        double minDist;
        Size bestSize;
        Logger.debug("CDL.Camera2", "getClosestPreviewSize(" + wantedWidth + ", " + wantedHeight + ")");
        double minDist2 = Double.MAX_VALUE;
        Size bestSize2 = null;
        if (sizes == null || sizes.length == 0) {
            return null;
        }
        int length = sizes.length;
        int i = 0;
        while (i < length) {
            Size size = sizes[i];
            double d = (double) wantedHeight;
            double sizeHeight = (double) size.getHeight();
            double d2 = d - sizeHeight;
            double sizeWidth = (double) size.getWidth();
            double d3 = (double) wantedWidth;
            double abs = Math.abs(sizeWidth - d3) + Math.abs(d2);
            // minDist and bestSize hold this step's winner and are copied back into the running
            // minimum and best at the loop's end.
            if (abs < minDist2) {
                minDist = abs;
                bestSize = size;
            } else {
                minDist = minDist2;
                bestSize = bestSize2;
            }
            i++;
            bestSize2 = bestSize;
            minDist2 = minDist;
        }
        if (bestSize2 == null) {
            return null;
        }
        Logger.trace("CDL.Camera2", "getClosestPreviewSize returns size " + bestSize2.getWidth() + " x " + bestSize2.getHeight());
        return new PreviewSize(bestSize2.getWidth(), bestSize2.getHeight());
    }

    /**
     * Turns the wanted size into a target with about the same pixel count but the given aspect,
     * height over width, then defers to findClosestPreviewSize. Null input gives null.
     */
    private PreviewSize findClosestSizeForAspect(Size[] sizes, PreviewSize wantedSize, double wantedAspectRatio) {
        Logger.debug("CDL.Camera2", "getClosestPreviewSize(" + wantedSize + ", " + wantedAspectRatio + ")");
        if (sizes == null || sizes.length == 0 || wantedSize == null) {
            return null;
        }
        // The aspect is expected as height over width, at most 1; a larger value is logged and
        // inverted, so 16/9 becomes 0.5625.
        if (wantedAspectRatio > 1.0d) {
            Logger.error("CDL.Camera2", "getClosestPreviewSize: aspect ratio > 1!");
            wantedAspectRatio = 1.0d / wantedAspectRatio;
        }
        // Height is sqrt(pixels * aspect) and width is height / aspect, keeping their product near
        // the wanted pixel count. Example: 1280 x 720 at 0.5625 gives sqrt(921600 * 0.5625) = 720
        // and 720 / 0.5625 = 1280.
        int wantedPixels = (int) Math.sqrt(((double) (wantedSize.width * wantedSize.height)) * wantedAspectRatio);
        int wantedHeight = wantedPixels;
        int wantedWidth = (int) (((double) wantedHeight) / wantedAspectRatio);

        return findClosestPreviewSize(sizes, wantedWidth, wantedHeight);
    }

    /**
     * Returns without change until both the view and a preview size exist. Only display rotations
     * 1 and 3 (90 and 270 degrees) build a transform; for 0 and 2 the identity matrix is set,
     * which clears any earlier transform.
     */
    private void configureTransform(int surfaceWidth, int surfaceHeight) {
        Logger.debug("CDL.Camera2", "configureTransform(" + surfaceWidth + ", " + surfaceHeight + ")");
        if (preview == null || previewSize == null) {
            return;
        }
        int rotation = BarcodeUtils.getDisplayRotation(CameraController.appContext);
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0.0f, 0.0f, (float) surfaceWidth, (float) surfaceHeight);
        // Width and height are swapped to describe the camera buffer as it lies in a sideways
        // display.
        RectF bufferRect = new RectF(0.0f, 0.0f, (float) previewSize.height, (float) previewSize.width);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (1 == rotation || 3 == rotation) {
            // Centers the buffer rect on the view, maps view to buffer, scales by the larger of
            // the two ratios so the image fills the view, then rotates by (rotation - 2) * 90: -90
            // degrees for rotation 1 and 90 for rotation 3.
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(((float) surfaceHeight) / ((float) previewSize.height), ((float) surfaceWidth) / ((float) previewSize.width));
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate((float) ((rotation - 2) * 90), centerX, centerY);
        }
        preview.setTransform(matrix);
    }

    private void processCaptureResult(CaptureResult result, int captureType) {
        // Type 1 marks a complete result: ISO, exposure time and exposure compensation are copied
        // to the decoder and reported to settings. Partial results, type 0, skip this and only
        // update AF state.
        if (1 == captureType) {

            mDecoder.fixedIso = result.get(CaptureResult.SENSOR_SENSITIVITY).intValue();
            settings.setIso(String.valueOf(mDecoder.fixedIso));

            mDecoder.lastExposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME).longValue();
            settings.setExposureTime(mDecoder.lastExposure);

            // Access exposure compensation coefficient.
            mDecoder.lastGain = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION).intValue();
            settings.setExposureCompensation(mDecoder.lastGain);
        }
        // Results without an AF state end here.
        if (result.get(CaptureResult.CONTROL_AF_STATE) == null) {
            return;
        }
        int afState = result.get(CaptureResult.CONTROL_AF_STATE).intValue();
        // A repeated state is ignored except 0 (INACTIVE), which is handled every time;
        // lastAfState starts at -1, so the first state always passes.
        if (afState == this.lastAfState && afState != 0) {
            return;
        }
        this.lastAfState = afState;
        // States use camera2 numbering: 0 inactive, 1 passive scan, 2 passive focused, 3 active
        // scan, 4 focused locked, 5 not focused locked, 6 passive unfocused. focusLocked is
        // cleared on 0, 2, 4 and 5, which lets autoFocusRunnable send a new trigger.
        if (afState == 3) {
            Logger.debug("CDL.Camera2", "afState " + afState + " active scan");
        } else if (afState == 4) {
            settings.focusLocked = false;
            Logger.debug("CDL.Camera2", "afState " + afState + " focused locked");
        } else if (afState == 0) {
            settings.focusLocked = false;
            // In AUTO mode (1) an inactive state triggers a new scan at once instead of waiting
            // for the scheduled run.
            if (requestBuilder.get(CaptureRequest.CONTROL_AF_MODE).intValue() == 1) {
                autoFocusRunnable.run();
            }
            Logger.debug("CDL.Camera2", "afState " + afState + " inactive");
        } else if (afState == 5) {
            settings.focusLocked = false;
            Logger.debug("CDL.Camera2", "afState " + afState + " not focused locked");
        } else if (afState == 2) {
            settings.focusLocked = false;
            Logger.debug("CDL.Camera2", "afState " + afState + " passive focused");
        } else if (afState == 1) {
            Logger.debug("CDL.Camera2", "afState " + afState + " passive scan");
        } else if (afState == 6) {
            Logger.debug("CDL.Camera2", "afState " + afState + " passive unfocused");
        } else {
            Logger.debug("CDL.Camera2", "afState " + afState + " ?");
        }
    }

    /**
     * Maps camera2 AF mode numbers to their constant names for logging; any other number gives
     * "UNKNOWN".
     */
    String afModeName(int mode) {
        if (mode == 0) {
            return "CONTROL_AF_MODE_OFF";
        }
        if (mode == 1) {
            return "CONTROL_AF_MODE_AUTO";
        }
        if (mode == 4) {
            return "CONTROL_AF_MODE_CONTINUOUS_PICTURE";
        }
        if (mode == 3) {
            return "CONTROL_AF_MODE_CONTINUOUS_VIDEO";
        }
        if (mode == 5) {
            return "CONTROL_AF_MODE_EDOF";
        }
        if (mode == 2) {
            return "CONTROL_AF_MODE_MACRO";
        }
        return "UNKNOWN";
    }

    @Override
    public boolean openCamera() {
        Logger.debug("CDL.Camera2", "openCamera()");
        if (!settings.cameraLock.block(5000L)) {
            Logger.error("CDL.Camera2", "openCamera(): Timeout waiting for camera to close!");
        }
        if (cameraDevice != null) {
            return true;
        }
        // Throws instead of opening when called on the decoder's background thread.
        if (Thread.currentThread() == mDecoder.backgroundThread) {
            throw new RuntimeException("openCamera() called on background thread!");
        }
        cameraManager = (CameraManager) CameraController.appContext.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return false;
        }
        try {
            String[] cameraIdArray = cameraManager.getCameraIdList();
            // Cameras without a LENS_FACING value are skipped. 0 is front and 1 is back; a facing
            // setting that is neither front nor back accepts the first camera that reports any
            // value.
            for (String cid : cameraIdArray) {
                characteristics = cameraManager.getCameraCharacteristics(cid);
                Integer camlen = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (camlen != null) {
                    if (settings.facing == CameraController.CameraFacing.front) {
                        if (camlen.intValue() != 0) {
                            continue;
                        }
                    }
                    if (settings.facing == CameraController.CameraFacing.back && camlen.intValue() != 1) {
                        continue;
                    }
                    int level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL).intValue();
                    if (level == 1) {
                        Logger.debug("CDL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is FULL");
                    } else if (level == 2) {
                        Logger.debug("CDL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is LEGACY");
                    } else if (level == 0) {
                        Logger.debug("CDL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is LIMITED");
                    }
                    // A fresh latch per attempt, so a countDown from an earlier open or error
                    // cannot end this wait early.
                    openLatch = new CountDownLatch(1);
                    if (Build.VERSION.SDK_INT >= 23) {
                        // From API 23 the runtime permission is checked first; the
                        // SecurityException lands in the catch below and the method returns false.
                        if (androidx.core.content.ContextCompat.checkSelfPermission(CameraController.appContext, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                            throw new SecurityException("Requires camera permission to be granted.");
                        }
                        // Callbacks arrive on the background handler, so onOpened can run while
                        // this thread waits on the latch.
                        cameraManager.openCamera(cid, deviceCallback, mDecoder.backgroundHandler);
                    } else {
                        cameraManager.openCamera(cid, deviceCallback, mDecoder.backgroundHandler);
                    }
                    // The stream map comes from the characteristics, not the device, so the
                    // preview size can be picked before onOpened runs.
                    streamConfigMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    settings.streamMap = streamConfigMap;
                    tryConfigPreviewSize();
                    Logger.debug("CDL.Camera2", "Waiting for camera to open...");
                    // The await result is not used; success is judged only by cameraDevice. An
                    // open that completes after the timeout still sets cameraDevice later through
                    // onOpened.
                    openLatch.await(5000L, TimeUnit.MILLISECONDS);
                    return cameraDevice != null;
                }
            }
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in openCamera: " + e.getMessage());
            return false;
        }
        // Reached when no camera matches the facing setting.
        return false;
    }

    @Override
    public PreviewSize getPreviewSize() {
        // Null until tryConfigPreviewSize has picked a size, and again after the surface is
        // destroyed.
        return previewSize;
    }

    /**
     * Works only once the stream map and surface size are both known and no preview size has been
     * picked. It is called from open, setCamera, surface availability and startPreview, and
     * whichever call comes last does the work.
     */
    void tryConfigPreviewSize() {
        if (streamConfigMap == null) {
            Logger.error("CDL.Camera2", "tryConfigPreviewSize(): mCameraConfigs is null!");
        } else if (surfaceSize != null && previewSize == null) {
            PreviewSize requestedSize = settings.getDecoderSize();
            PreviewSize cutoutSize = BarcodeUtils.rotateSize(surfaceSize, settings.backend);
            // Aspect of the rotated surface as height over width: if rotateSize returns 1920 x
            // 1080, this is 1080 / 1920 = 0.5625. An aspect above 1 is inverted by
            // findClosestSizeForAspect.
            double surfaceAspect = 1.0d * (((double) cutoutSize.height) / ((double) cutoutSize.width));
            // Candidates are the SurfaceTexture output sizes, aimed at the decoder's requested
            // pixel count.
            previewSize = findClosestSizeForAspect(streamConfigMap.getOutputSizes(SurfaceTexture.class), requestedSize, surfaceAspect);

            if (previewSize != null) {
                settings.imageHeight = previewSize.height;
                settings.imageWidth = previewSize.width;

            } else {
                // With no matching size the decoder keeps the requested dimensions; previewSize
                // stays null, so a later call tries again.
                settings.imageHeight = requestedSize.height;
                settings.imageWidth = requestedSize.width;
            }
            // Posted to the main handler; the relayout reruns CameraPreview.onMeasure with the new
            // previewSize.
            mDecoder.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    preview.requestLayout();
                }
            });
        }
    }

    @Override
    public int getCameraRotation() {
        int displayRotationDegrees;
        WindowManager windowManager = (WindowManager) CameraController.appContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }
        int displayRotation = windowManager.getDefaultDisplay().getRotation();
        if (displayRotation == 0) {
            displayRotationDegrees = 0;
        } else if (displayRotation == 1) {
            displayRotationDegrees = 90;
        } else if (displayRotation == 2) {
            displayRotationDegrees = 180;
        } else if (displayRotation != 3) {
            displayRotationDegrees = 0;
        } else {
            displayRotationDegrees = 270;
        }
        int cameraOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION).intValue();
        Logger.debug("CDL.Camera2", "Camera rotation " + cameraOrientation);
        Logger.debug("CDL.Camera2", "Display rotation " + displayRotationDegrees);
        if (characteristics.get(CameraCharacteristics.LENS_FACING).intValue() == 0) {
            return (360 - ((cameraOrientation + displayRotationDegrees) % 360)) % 360;
        }
        return ((cameraOrientation - displayRotationDegrees) + 360) % 360;
    }


    /**
     * Returns [lower, upper] of the AE compensation range in steps, or null when the key is
     * missing or reading fails.
     */
    public int[] getExposureCompensationRange() {
        try {
            Range<Integer> r = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            if (r == null) {
                return null;
            }
            return new int[]{r.getLower().intValue(), r.getUpper().intValue()};
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in getExposureCompensationRange(): " + e.getMessage());
            return null;
        }
    }


    /**
     * Opens the camera, trying a second time on failure, and creates a builder only when none
     * exists, so an existing builder keeps its settings. Template 2 is still capture.
     */
    public void startCamera() {
        Logger.debug("CDL.Camera2", "startCamera()");
        if (!openCamera()) {
            Logger.error("CDL.Camera2", "startCamera(): could not start camera!");

            if (!openCamera()) {
                return;
            }
        }
        try {
            if (requestBuilder == null) {
                // 2 is TEMPLATE_STILL_CAPTURE. startPreview replaces this builder with a
                // TEMPLATE_PREVIEW (1) one.
                requestBuilder = cameraDevice.createCaptureRequest(2);
            }
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in startCameraPreview: " + e.getMessage());
            previewStarted = false;
        }
    }

    /**
     * Maps an AWB constant name to its camera2 number; any unrecognized name falls back to 1
     * (AUTO).
     */
    int awbModeValue(String whiteBalanceValue) {
        if (whiteBalanceValue.equals("CONTROL_AWB_MODE_OFF")) {
            return 0;
        }
        if (whiteBalanceValue.equals("CONTROL_AWB_MODE_AUTO")) {
            return 1;
        }
        if (whiteBalanceValue.equals("CONTROL_AWB_MODE_INCANDESCENT")) {
            return 2;
        }
        if (whiteBalanceValue.equals("CONTROL_AWB_MODE_FLUORESCENT")) {
            return 3;
        }
        if (whiteBalanceValue.equals("CONTROL_AWB_MODE_WARM_FLUORESCENT")) {
            return 4;
        }
        if (whiteBalanceValue.equals("CONTROL_AWB_MODE_DAYLIGHT")) {
            return 5;
        }
        if (whiteBalanceValue.equals("CONTROL_AWB_MODE_CLOUDY_DAYLIGHT")) {
            return 6;
        }
        if (whiteBalanceValue.equals("CONTROL_AWB_MODE_TWILIGHT")) {
            return 7;
        }
        return whiteBalanceValue.equals("CONTROL_AWB_MODE_SHADE") ? 8 : 1;
    }

    /**
     * With dataFormatting false only the flag is cleared, and the AWB mode already in the request
     * stays. Otherwise the choice is stored, applied and resubmitted as the repeating request
     * without a capture callback, replacing any repeating request that had one. Before a session
     * exists the null session throws after the values are stored, and the error is only logged.
     */
    public void setWhiteBalance(boolean dataFormatting, String whiteBalanceValue) {
        try {
            if (!dataFormatting) {
                settings.dataFormatting = false;
                return;
            }
            settings.dataFormatting = true;
            settings.whiteBalanceValue = whiteBalanceValue;
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, Integer.valueOf(awbModeValue(whiteBalanceValue)));
            captureSession.setRepeatingRequest(requestBuilder.build(), null, mDecoder.backgroundHandler);
            if (settings.previewRunning) {
                scheduleAutoFocus();
            }
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in setting the White Balance: " + e.getMessage());
        }
    }

    @Override
    public String getSensitivityBoostValue() {
        try {
            return String.valueOf(requestBuilder.get(CaptureRequest.SENSOR_SENSITIVITY));
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in getSensitivityBoostValue(): " + e.getMessage());
            return "";
        }
    }

    /**
     * Creates the view if needed, ties its surface lifecycle to preview setup and teardown, then
     * opens the camera.
     */
    void setupPreview() {
        if (preview == null) {
            preview = new CameraPreview(CameraController.appContext);
        }
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                Logger.error("CDL.Camera2", "onSurfaceTextureAvailable " + width + " x " + height);
                // Set before tryConfigPreviewSize, which needs it.
                surfaceSize = new PreviewSize(width, height);
                tryConfigPreviewSize();
                configureTransform(width, height);
                resumePreviewIfRequested();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                Logger.error("CDL.Camera2", "onSurfaceTextureSizeChanged " + width + " x " + height);
                configureTransform(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                Logger.error("CDL.Camera2", "onSurfaceTextureDestroyed");
                // Clearing both sizes makes the next surface pick a preview size again.
                previewSize = null;
                surfaceSize = null;
                stopCameraPreview(settings.synchronousStop);
                // false tells TextureView not to release the SurfaceTexture itself after this
                // callback.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        openCamera();
    }

    @Override
    public synchronized View startPreview() {
        Logger.debug("CDL.Camera2", "startPreview()");
        previewRequested = true;
        if (preview == null) {
            Logger.error("CDL.Camera2", "startPreview(): mCameraPreview is null!");
            preview = new CameraPreview(CameraController.appContext);
        }
        if (previewSize == null) {
            Logger.debug("CDL.Camera2", "startPreview(): camera preview size not yet known");
            tryConfigPreviewSize();
            return preview;
        }
        SurfaceTexture texture = preview.getSurfaceTexture();
        if (texture == null) {
            Logger.debug("CDL.Camera2", "startPreview(): surface texture not yet created");
            return preview;
        } else if (previewStarted) {
            Logger.debug("CDL.Camera2", "startPreview(): preview already started!");
            return preview;
        } else {
            // Set before the asynchronous session setup so repeated calls cannot build a second
            // session; any failure below clears it again. A null cameraDevice throws on the next
            // line and lands in the outer catch.
            previewStarted = true;
            try {
                requestBuilder = cameraDevice.createCaptureRequest(1);
                Logger.debug("CDL.Camera2", "texture.setDefaultBufferSize(" + previewSize.width + ", " + previewSize.height + ");");
                // Sizes the texture's buffer to the chosen camera size before a Surface is made
                // from it.
                texture.setDefaultBufferSize(previewSize.width, previewSize.height);
                Surface previewSurface = new Surface(texture);
                requestBuilder.addTarget(previewSurface);
                double d = 1.0d * ((double) previewSize.height);
                double d2 = (double) previewSize.width;
                double wantedAspectRatio = d / d2;
                // Reader size is the YUV_420_888 size closest to previewSize's pixel count at the
                // same height-over-width aspect.
                PreviewSize readerSize = findClosestSizeForAspect(streamConfigMap.getOutputSizes(ImageFormat.YUV_420_888), previewSize, wantedAspectRatio);

                if (readerSize == null) {
                    return preview;
                }
                settings.previewSize = readerSize;

                // maxImages 1 means a frame must be closed before the next can be acquired;
                // processImageFrame closes it on both of its normal paths.
                imageReader = ImageReader.newInstance(readerSize.width, readerSize.height, ImageFormat.YUV_420_888, 1);

                imageReader.setOnImageAvailableListener(imageListener, mDecoder.backgroundHandler);
                requestBuilder.addTarget(imageReader.getSurface());
                Logger.debug("CDL.Camera2", "surfacePreviewSize(" + previewSize.width + ", " + previewSize.height + ");");
                Logger.debug("CDL.Camera2", "imageReaderSize(" + readerSize.width + ", " + readerSize.height + ");");
                Logger.debug("CDL.Camera2", "startCameraPreview(): Creating capture session");
                cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        Logger.debug("CDL.Camera2", "onConfigured(CameraCaptureSession)");
                        // The device may have closed, or the preview may have stopped, while the
                        // session was being configured; the new session is then not kept.
                        if (cameraDevice == null) {
                            Logger.debug("CDL.Camera2", "onConfigured(): exiting because mCameraDevice is null");
                        } else if (!previewStarted) {
                            Logger.debug("CDL.Camera2", "onConfigured(): exiting because preview is stopped");
                        } else {
                            captureSession = session;
                            try {
                                // min is the closest focus distance in diopters and bounds the
                                // fixed-focus target below.
                                float min = readMinimumFocusDistance();
                                Logger.debug("CDL.Camera2", "LENS_INFO_MINIMUM_FOCUS_DISTANCE " + min);
                                checkFocusCalibration();
                                printAvailableAfModes();
                                setCenterFocus();
                                setCenterMetering();
                                setBestVideoStabilization(true);

                                // Torch for on, off for off; any other flash mode leaves
                                // FLASH_MODE as the template set it.
                                switch (settings.flashMode) {
                                    case on:
                                        requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                        break;
                                    case off:
                                        requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                        break;
                                }

                                // setZoom and setWhiteBalance each resubmit the repeating request
                                // with everything set so far.
                                setZoom(settings.zoomRatio);
                                setWhiteBalance(settings.dataFormatting, settings.whiteBalanceValue);
                                Logger.info("Camera Running", "Camera2");
                                // Without an exposure-time range, custom exposure falls back to
                                // exposure compensation.
                                if (settings.customExposure && hasFixedExposureTime()) {
                                    // The default is a third of the sum of the range bounds; for
                                    // 100000 to 1000000000 ns that is 333366666 ns. A stored
                                    // preference wins and is clamped into the range.
                                    long exposureDef = (getFixedExposureTimeRange()[0] + getFixedExposureTimeRange()[1]) / 3;// default one third

                                    settings.exposureValue = settings.preferences.getLong("custom_exposure_val", exposureDef);

                                    if (settings.exposureValue <= getFixedExposureTimeRange()[0]) {
                                        settings.exposureValue = getFixedExposureTimeRange()[0];
                                    } else if (settings.exposureValue >= getFixedExposureTimeRange()[1]) {
                                        settings.exposureValue = getFixedExposureTimeRange()[1];
                                    }
                                    setFixedExposureTime();
                                } else {
                                    int expCompValue = 0; // default to the middle
                                    // Compensation defaults to 0 steps, is replaced by a stored
                                    // preference and is clamped into the advertised range.
                                    settings.exposureCompValue = settings.preferences.getInt("custom_exposure_comp_val", expCompValue);
                                    if (settings.exposureCompValue <= getExposureCompensationRange()[0]) {
                                        settings.exposureCompValue = getExposureCompensationRange()[0];
                                    } else if (settings.exposureCompValue >= getExposureCompensationRange()[1]) {
                                        settings.exposureCompValue = getExposureCompensationRange()[1];
                                    }
                                    setExposureCompensation();
                                }

                                // With previewRunning set, AUTO AF (1) with an explicit trigger is
                                // used and focusMode is ignored. The repeating request carries
                                // captureCallback so each AF state change reaches
                                // processCaptureResult.
                                if (settings.previewRunning) {
                                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 1);
                                    autoFocusRunnable.run();
                                    captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, mDecoder.backgroundHandler);
                                    captureSession.capture(requestBuilder.build(), captureCallback, mDecoder.backgroundHandler);
                                    return;
                                }
                                CameraController.FocusMode focusModeState = settings.focusMode;
                                // Fixed focus needs focus-distance support; otherwise it falls
                                // back to auto.
                                if (focusModeState == CameraController.FocusMode.fixed) {
                                    if (hasFocusDistanceSupport()) {
                                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 0);
                                        Logger.debug("CDL.Camera2", "CONTROL_AF_MODE = CONTROL_AF_MODE_OFF");
                                        float targetDistance = min;
                                        // The minimum focus distance in diopters is the nearest
                                        // the lens can focus, so the smaller diopter value clamps
                                        // the target. Example: min 10 with focusDistanceInches 2
                                        // (about 19.7 diopters) gives 10 diopters, about 3.9
                                        // inches.
                                        targetDistance = Math.min(inchesToDiopters(settings.focusDistanceInches), targetDistance);
                                        double dpt = diopterToInches(targetDistance);
                                        requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, Float.valueOf(targetDistance));
                                        Logger.debug("CDL.Camera2", "LENS_FOCUS_DISTANCE = " + targetDistance + " diopters (" + dpt + " inches)");
                                    } else {
                                        focusModeState = CameraController.FocusMode.auto;
                                    }
                                }
                                if (focusModeState == CameraController.FocusMode.auto) {
                                    // Prefers continuous picture (4), then continuous video (3);
                                    // if neither is listed the template's AF mode stays.
                                    if (isAfModeSupported(4)) {
                                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 4);
                                        Logger.debug("CDL.Camera2", "CONTROL_AF_MODE = CONTROL_AF_MODE_CONTINUOUS_PICTURE");
                                    } else if (isAfModeSupported(3)) {
                                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 3);
                                        Logger.debug("CDL.Camera2", "CONTROL_AF_MODE = CONTROL_AF_MODE_CONTINUOUS_VIDEO");
                                    }
                                }
                                // Repeating without a callback; the single capture with
                                // captureCallback reports ISO, exposure and AF state once.
                                captureSession.setRepeatingRequest(requestBuilder.build(), null, mDecoder.backgroundHandler);
                                captureSession.capture(requestBuilder.build(), captureCallback, mDecoder.backgroundHandler);
                            } catch (CameraAccessException e) {
                                Logger.error("CDL.Camera2", "Error in startCameraPreview: " + e.getMessage());
                                captureSession.close();
                                captureSession = null;
                                previewStarted = false;
                            }
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                        Logger.error("CDL.Camera2", "onConfigureFailed(" + cameraCaptureSession + ")");
                        // Cleared so a later startPreview can retry.
                        previewStarted = false;
                    }

                    @Override
                    public void onReady(CameraCaptureSession cameraCaptureSession) {
                        Logger.debug("CDL.Camera2", "onReady(" + cameraCaptureSession + ")");
                        super.onReady(cameraCaptureSession);
                    }

                    @Override
                    public void onActive(CameraCaptureSession cameraCaptureSession) {
                        Logger.debug("CDL.Camera2", "onActive(" + cameraCaptureSession + ")");
                        super.onActive(cameraCaptureSession);
                    }

                    @Override
                    public void onClosed(CameraCaptureSession cameraCaptureSession) {
                        Logger.debug("CDL.Camera2", "onClosed(" + cameraCaptureSession + ")");
                        super.onClosed(cameraCaptureSession);
                    }
                }, mDecoder.backgroundHandler);
            } catch (Exception e) {
                Logger.error("CDL.Camera2", "Error in startCameraPreview: " + e.getMessage());
                previewStarted = false;
            }
            return preview;
        }
    }

    /**
     * Device lifecycle callbacks, delivered on the background handler passed to openCamera.
     */
    private CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            Logger.debug("CDL.Camera2", "onOpened(" + device + ")");
            cameraDevice = device;
            // Wakes the wait in openCamera or setCamera.
            openLatch.countDown();
            // Starts a preview that was requested before the device opened.
            resumePreviewIfRequested();
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            Logger.debug("CDL.Camera2", "onDisconnected(" + device + ")");
            device.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice device, int error) {
            String errorStr;
            Logger.debug("CDL.Camera2", "onError(" + device + ", error " + error + ")");
            // Releases a waiting openCamera or setCamera, which then finds a null device.
            openLatch.countDown();
            cameraDevice = null;
            // Codes 1 through 5 follow the CameraDevice.StateCallback error constants.
            if (error == 1) {
                errorStr = "ERROR_CAMERA_IN_USE";
            } else if (error == 2) {
                errorStr = "ERROR_MAX_CAMERAS_IN_USE";
            } else if (error == 3) {
                errorStr = "ERROR_CAMERA_DISABLED";
            } else if (error == 4) {
                errorStr = "ERROR_CAMERA_DEVICE";
            } else if (error == 5) {
                errorStr = "ERROR_CAMERA_SERVICE";
            } else {
                errorStr = "ERROR_UNKNOWN";
            }

            Logger.debug("CDL.Camera2", "onError(" + errorStr + ")");
            device.close();
        }

        @Override
        public void onClosed(CameraDevice device) {
            Logger.debug("CDL.Camera2", "onClosed(" + device + ")");
        }
    };

    /**
     * Runs on the background handler for each new reader image; Exceptions and Errors alike are
     * logged and not rethrown.
     */
    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Logger.trace("CDL.Camera2", "onImageAvailable(ImageReader)");
            try {
                // Same lock as the reader close in stopCameraPreviewSynchronous, so closing waits
                // for a frame in progress.
                synchronized (mFrameLock) {
                    processImageFrame(reader);
                }
            } catch (Exception e) {
                Logger.error("CDL.Camera2", "Error in onPreviewFrame: " + e.getMessage());
            } catch (Error e2) {
                Logger.error("CDL.Camera2", "Error in onPreviewFrame: " + e2.getMessage());
            }
        }
    };

    /**
     * Converts each image to NV21 while decoding is on and hands at most one frame at a time to
     * the decode thread through settings.frameReady. The image is closed before the handoff; the
     * decoder reads frameBuffer, never the image.
     */
    void processImageFrame(ImageReader reader) {
        //process image preview frame

        Logger.trace("CDL.Camera2", "cameraV2 onPreviewFrame()");

        Image image = null;
        try {
            // Returns when no image can be acquired, for example after the reader has been closed.
            image = reader.acquireNextImage();
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Could not acquire image: " + e.getMessage());
            return;

        }
        // While decoding is off, frames are closed and dropped, freeing the reader's single slot.
        if (!mDecoder.isDecoding()) {
            image.close();
            Logger.trace("CDL.Camera2", "onPreviewFrame dropping frame while decoding is disable");
            return;
        }

        //Image Processing

        int width = image.getWidth();
        final int height = image.getHeight();
        image.getPlanes()[0].getRowStride();
        Logger.debug("CDL.Camera2", "width:" + width + ", height:" + height);

        // Copies the planes before close, since an Image's plane buffers are not usable after it
        // is closed.
        frameData = imageToBytes(image);

        // The direct buffer is reused across frames and reallocated only when the frame byte count
        // changes, e.g. after a reader size change, and only while no decode is pending on it.
        if (settings.frameReady == 1 && (frameBuffer == null || frameBuffer.capacity() != frameData.length)) {
            frameBuffer = ByteBuffer.allocateDirect(frameData.length);
        }

        // frameReady 1 acts as a ready flag. Only then is the frame copied into frameBuffer and
        // posted, and the flag is cleared below, so at most one frame is handed over until it is
        // set to 1 again.
        if (settings.frameReady == 1) {
            // Rewinds before and after the put so the decoder reads from position 0.
            frameBuffer.rewind();
            frameBuffer.put(frameData);
            frameBuffer.rewind();
        }

        image.close();
        // Checked again after the conversion and close.
        if (!mDecoder.isDecoding()) {
            Logger.trace("CDL.Camera2", "onPreviewFrame dropping frame while decoding is disable");
            return;
        }
        // In either AGC mode the decoder's frame counter advances; MODE2 also advances
        // isoCountSecond.
        if (mDecoder.agcMode == BarcodeScanner.AgcMode.MODE1) {
            mDecoder.isoCount++;
            Log.e("CDL.Camera2", "agc camera iso count:" + mDecoder.isoCount);
        }

        if (mDecoder.agcMode == BarcodeScanner.AgcMode.MODE2) {
            mDecoder.isoCount++;
            mDecoder.isoCountSecond++;
        }

        if (settings.frameReady == 1) {

            // Cleared before posting, so following frames skip the copy and the post until
            // frameReady is set to 1 again.
            settings.frameReady = 0;
            // Once autoFocusFrameCount reaches 20, every later handed-over frame switches to AUTO focus
            // (1) and triggers a scan. The counter is not reset here.
            if (settings.autoFocusEnabled) {
                if (settings.autoFocusFrameCount >= 20) {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 1);
                    autoFocusRunnable.run();
                    try {
                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, mDecoder.backgroundHandler);
                        captureSession.capture(requestBuilder.build(), captureCallback, mDecoder.backgroundHandler);
                    } catch (Exception e) {
                        Logger.trace("CDL.Camera2", "onPreview Frame error in Autofocus reset by count");
                    }
                }
                settings.autoFocusFrameCount++;
            }
            // The decode thread is started on the first frame handed over.
            if (mDecoder.decoderHandler == null) {
                mDecoder.startDecodeThread();
            }

            // Runs on the decode thread. width is passed as the row stride, matching the unpadded
            // rows imageToBytes writes when the crop covers the whole image.
            mDecoder.decoderHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mDecoder.isDecoding()) {
                        Logger.trace("CDL.Camera2", "onPreviewFrame dropping frame while decoding is disable");
                        return;
                    }
                    Logger.trace("CDL.Camera2", "tranROICoordinate image size:(" + width + " x " + height + ")");

                    settings.setFrameSize(width, height);
                    // Touch coordinates are mapped using the preview's parent and the overflow
                    // offsets from onMeasure.
                    settings.mapTouchToRoi((View) preview.getParent(), offsetX, offsetY);
                    if (mDecoder.isDecoding()) {

                        mDecoder.decode(frameBuffer, width, height, width);
                    }
                }
            });
        }
    }


    @Override
    public synchronized void stopCameraPreview(boolean synchronous) {
        Logger.debug("CDL.Camera2", "stopCameraPreview(synchronous " + synchronous + ")");
        previewRequested = false;
        if (!previewStarted) {
            Logger.debug("CDL.Camera2", "stopCameraPreview: mPreviewStarted is false, returning");
            return;
        }
        previewStarted = false;
        if (synchronous) {
            stopCameraPreviewSynchronous();
            return;
        }
        Logger.debug("CDL.Camera2", "stopCameraPreview: runInBackground stopCameraPreviewSynchronous");
        mDecoder.postToBackground(new Runnable() {
            @Override
            public void run() {
                stopCameraPreviewSynchronous();
            }
        });

        if (isNexus7Device()) {
            releaseCamera(synchronous);
        }
    }

    @Override
    public View getPreviewView() {
        if (preview == null) {
            preview = (CameraPreview) startPreview();
        }
        return preview;
    }

    @Override
    public CameraController.CameraFacing getCameraFacing() {
        return settings.facing;
    }


    /**
     * Stores the ratio first, so a call before any session exists is still applied later by
     * onConfigured. Crops a centered area of the active array, 1/zoom its size. Example: an array
     * with right 4000 and bottom 3000 at zoom 2 gives the crop (1000, 750, 3000, 2250).
     */
    public void setZoom(float finalZoom) {
        try {
            settings.zoomRatio = finalZoom;
            Rect sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (sensor == null) {
                return;
            }
            int cropW = (int) (((float) sensor.right) / finalZoom);
            int cropH = (int) (((float) sensor.bottom) / finalZoom);
            Rect rect = new Rect((sensor.right - cropW) / 2, (sensor.bottom - cropH) / 2, (((sensor.right - cropW) / 2) + cropW), (((sensor.bottom - cropH) / 2) + cropH));
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
            captureSession.setRepeatingRequest(requestBuilder.build(), null, mDecoder.backgroundHandler);
        } catch (Exception e) {
            // A null builder means no preview has been started yet.
            Logger.error("CDL.Camera2", requestBuilder == null ? "Preview not ready to zoom" : "Error in setting Camera Zoom: " + e.getMessage());
        }
    }

    @Override
    public long getFixedExposureTime() {
        try {
            return !hasFixedExposureTime() ? 0 : requestBuilder.get(CaptureRequest.SENSOR_EXPOSURE_TIME).longValue();
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in getFixedExposureTime(): " + e.getMessage());
            return 0;
        }
    }


    @Override
    public void setExposureCompensation() {
        try {
            int lowerRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getLower().intValue();
            int upperRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getUpper().intValue();
            float ratio = getExposureStep();

            if (upperRange != 0 || lowerRange != 0) {
                if (ratio > 0.0f) {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, Integer.valueOf(CameraMetadata.CONTROL_AE_MODE_ON));
                    requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, settings.exposureCompValue);
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, mDecoder.backgroundHandler);
                }
            }
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in setExposureCompensation(): " + e.getMessage());
        }
    }

    /**
     * Size of one compensation step in EV; 0 when unknown, which setExposureCompensation treats as
     * unsupported.
     */
    public float getExposureStep() {
        try {
            return characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in getExposureStep(): " + e.getMessage());
            return 0.0f;
        }
    }

    public boolean hasFixedExposureTime() {
        // Supported exactly when the sensor reports an exposure-time range.
        return getFixedExposureTimeRange() != null && getFixedExposureTimeRange().length == 2;
    }

    /**
     * [lower, upper] exposure time in nanoseconds, or null when the key is missing or reading
     * fails.
     */
    public long[] getFixedExposureTimeRange() {
        try {
            Range<Long> r = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            if (r == null) {
                return null;
            }
            return new long[]{r.getLower().longValue(), r.getUpper().longValue()};
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in getFixedExposureTimeRange(): " + e.getMessage());
            return null;
        }
    }

    @Override
    public void setFixedExposureTime() {
        try {
            if (!hasFixedExposureTime()) {
                return;
            }
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, 0);
            requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, Long.valueOf(settings.exposureValue));
            captureSession.setRepeatingRequest(requestBuilder.build(), null, mDecoder.backgroundHandler);
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in setFixedExposureTime(): " + e.getMessage());
        }
    }

    @Override
    public ArrayList getIsoValues() {
        try {
            Range<Integer> sensorSensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            if (sensorSensitivityRange == null) {
                return null;
            }
            ArrayList<String> sensitivityValues = new ArrayList<>();
            sensitivityValues.add(sensorSensitivityRange.getLower().toString());
            sensitivityValues.add(sensorSensitivityRange.getUpper().toString());
            return sensitivityValues;
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in retrieving ISO values: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void setSensitivityBoost() {
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, Integer.valueOf(CameraMetadata.CONTROL_AE_MODE_OFF));
            requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, Integer.valueOf(Integer.parseInt(settings.selectedIso)));
            captureSession.setRepeatingRequest(requestBuilder.build(), null, mDecoder.backgroundHandler);
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in setSensitivityBoost(): " + e.getMessage());
        }
    }

    @Override
    public String[] getConnectedCameras() {
        try {
            return cameraManager.getCameraIdList();
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in getConnectedCameras(): " + e.getMessage());
            return null;
        }
    }


    @Override
    public void setCamera(int cameraId) {
        stopCameraPreview(false);
        releaseCamera(false);
        try {
            characteristics = cameraManager.getCameraCharacteristics(String.valueOf(cameraId));
            Integer camlen = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (camlen.intValue() == 0 && settings.facing != CameraController.CameraFacing.front) {
                settings.facing = CameraController.CameraFacing.front;
            }
            if (camlen.intValue() == 1 && settings.facing != CameraController.CameraFacing.back) {
                settings.facing = CameraController.CameraFacing.back;
            }
            int level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL).intValue();
            if (level == 1) {
                Logger.debug("CDL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is FULL");
            } else if (level == 2) {
                Logger.debug("CDL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is LEGACY");
            } else if (level == 0) {
                Logger.debug("CDL.Camera2", "INFO_SUPPORTED_HARDWARE_LEVEL is LIMITED");
            }
            // A fresh latch, for the same reason as in openCamera.
            openLatch = new CountDownLatch(1);
            if (Build.VERSION.SDK_INT >= 23) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(CameraController.appContext, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("Requires camera permission to be granted.");
                }
                cameraManager.openCamera(String.valueOf(cameraId), deviceCallback, mDecoder.backgroundHandler);
            } else {
                cameraManager.openCamera(String.valueOf(cameraId), deviceCallback, mDecoder.backgroundHandler);
            }
            streamConfigMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            settings.streamMap = streamConfigMap;
            tryConfigPreviewSize();
            Logger.debug("CDL.Camera2", "Waiting for camera to open...");
            openLatch.await(5000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.error("CDL.Camera2", "Error in setCamera: " + e.getMessage());
        }
    }


    @Override
    public synchronized void releaseCamera(boolean sync_ui_thread) {
        Logger.debug("CDL.Camera2", "releaseCamera(synchronous " + sync_ui_thread + ")");
        stopCameraPreview(settings.synchronousStop);
        Logger.debug("CDL.Camera2", "releaseCamera(): mCameraIsStopping.block(1)");
        if (!settings.cameraLock.block(1L)) {
            Logger.info("CDL.Camera2", "releaseCamera(): releaseCamera() already pending");
        } else {
            // Closed here and reopened only by releaseCameraSynchronous; openCamera waits on it.
            settings.cameraLock.close();
            if (settings.synchronousStop) {
                releaseCameraSynchronous();
            } else {
                Logger.debug("CDL.Camera2", "releaseCamera(): runInBackground releaseCameraSynchronous()");
                mDecoder.postToBackground(new Runnable() {
                    @Override
                    public void run() {
                        releaseCameraSynchronous();
                    }
                });
            }
        }
    }


    /**
     * Used only for captures and repeating requests submitted with it, on the background handler.
     * Completed results are processed as type 1, which also reports ISO and exposure; partial ones
     * as type 0, AF state only.
     */
    CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            Logger.debug("CDL.Camera2", "onCaptureSequenceCompleted");
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            Logger.debug("CDL.Camera2", "onCaptureSequenceAborted");
            super.onCaptureSequenceAborted(session, sequenceId);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            Logger.debug("CDL.Camera2", "onCaptureFailed");
            super.onCaptureFailed(session, request, failure);
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            Logger.debug("CDL.Camera2", "onCaptureStarted");
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            Logger.debug("CDL.Camera2", "onCaptureCompleted");
            super.onCaptureCompleted(session, request, result);
            processCaptureResult(result, 1);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            Logger.debug("CDL.Camera2", "onCaptureProgressed");
            super.onCaptureProgressed(session, request, partialResult);
            processCaptureResult(partialResult, 0);
        }
    };
    /**
     * Last AF state handled by processCaptureResult; -1 matches no real state, so the first one is
     * always handled.
     */
    int lastAfState = -1;

    @Override
    public void setVideoCapturing(boolean isVideo) {
        if (!isVideo && captureSession != null) {
            try {
                if (DeviceFeedback.isNexus5Family()) {
                    Logger.debug("CDL.Camera2", "mCaptureSession.abortCaptures()");
                    captureSession.abortCaptures();
                }
                captureSession.stopRepeating();
                settings.roiActive = false;
                return;
            } catch (CameraAccessException e) {
                Logger.error("CDL.Camera2", "Error in setVideoCapturing: " + e.getMessage());
            }
        }
        if (isVideo) {
            startCamera();
            if (captureSession != null) {
                try {
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, mDecoder.backgroundHandler);

                    settings.roiActive = true;
                } catch (CameraAccessException e2) {
                    Logger.error("CDL.Camera2", "Error in setVideoCapturing: " + e2.getMessage());
                    captureSession.close();
                    captureSession = null;
                    previewStarted = false;
                }
            }
        }
    }


}
