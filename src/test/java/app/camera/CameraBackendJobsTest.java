/*
 * Checks CameraController and its three backends, camera1, camera2 and CameraX, under Robolectric.
 * Each test clears the singletons, registers fake cameras and sets the camera API. It then obtains
 * BarcodeScanner with a callback that records every decode as a line in the decodes queue, and
 * pushes frames through the backend in use. Camera1 frames come through the camera shadow, camera2
 * frames through ShadowFrameImageReader, and CameraX frames through the camera provider. Work on
 * the scanner's background thread is awaited with a real-time latch. Other tests read controller
 * fields, the camera2 request builder or the bound CameraX camera to check clamping, zoom, torch,
 * focus, region mapping and backend choice.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.camera.core.MeteringPoint;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.codecorp.NativeLib;
import com.google.common.util.concurrent.Uninterruptibles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import callback.ScanCallback;
import decoder.DecodeResult;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CameraBackendJobsTest {
    /**
     * Filled by the scan callback on whatever thread decodes, so tests poll it with a five-second
     * timeout instead of reading it at once.
     */
    private final LinkedBlockingQueue<String> decodes = new LinkedBlockingQueue<>();
    private Context context;
    private CameraController controller;
    private BarcodeScanner scanner;

    @Before
    public void setUp() {
        // Clearing the three static instances makes getInstance build fresh objects, so no camera
        // API, callback or verification mode carries over from an earlier test.
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(BarcodeScanner.class, "instance", null);
        ReflectionHelpers.setStaticField(CameraController.class, "instance", null);
        ReflectionHelpers.setStaticField(VerifierConfig.class, "instance", null);
        controller = CameraController.getInstance(context);
    }

    @After
    public void tearDown() {
        // Tests that never start a scanner leave it null.
        if (scanner != null) {
            scanner.close();
        }
    }

    /**
     * Sets up a scanner for the given API from scratch and returns the backend the controller
     * chose, which can differ from the API asked for, as the autoSelect and permission tests show.
     * Any earlier scanner is closed first and the controller fetched again, so each call reflects
     * only this setting.
     */
    private CameraBackend backendFor(CameraController.CameraApi api) {
        if (scanner != null) {
            scanner.close();
        }
        controller = CameraController.getInstance(context);
        startScanner(api);
        return controller.backend;
    }

    private static void layOut(View view, int width, int height) {
        // EXACTLY specs plus layout at the origin make the view report exactly width by height,
        // which the region and touch-focus mappings divide by.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * Rebuilds the region held in the controller's left, top, width and height fields as a Rect
     * for comparison.
     */
    private Rect roi() {
        return new Rect(controller.roiLeft, controller.roiTop, controller.roiLeft + controller.roiWidth,
                controller.roiTop + controller.roiHeight);
    }

    /** A camera2 device as a phone reports it: ISO 100..1600, EV -3..3, a 4000x3000 sensor, 640x480 streams. */
    public static void addCamera(String id, int facing, int level) {
        // Ranges are chosen so clamping shows: ISO clamps into 100..1600, compensation into -3..3,
        // and a zoom ratio of 2 crops the 4000x3000 active array to its centre half.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 1600));
        shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(1000L, 1_000_000_000L));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-3, 3));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // Only 640x480 is offered, for the default format and YUV_420_888, so camera2 frames are
        // 640x480.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .build());
        // Registers the device with the CameraManager shadow under this id.
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    private void startScanner(CameraController.CameraApi api) {
        // Permission is granted before the scanner is created; the permission test shows that
        // without it the controller moves to CameraX.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.setCameraApi(api);
        // The API is set first; callers read controller.backend right after getInstance.
        scanner = BarcodeScanner.getInstance(context);
        scanner.setCallback(new ScanCallback() {
            @Override
            public void onResults(DecodeResult[] decodeResults) {
                // Each line records the decoding thread's name, three decoder parameters that the
                // expected strings show as width, height and row stride, and the first luma value,
                // e.g. DecodeBackground 640x480/640 y=99.
                NativeLib nativeLib = NativeLib.m();
                decodes.add(Thread.currentThread().getName() + " " + nativeLib.getParam(1, 0) + "x"
                        + nativeLib.getParam(2, 0) + "/" + nativeLib.getParam(3, 0) + " y=" + nativeLib.f(0, 1)[0]);
            }

            @Override
            public void onError(int error) {
            }
        });
    }

    /**
     * Lets the Camera2 preview surface appear, as the window would, and waits until the capture session it starts
     * is configured on the camera thread.
     */
    private void startCamera2Preview() {
        // The preview layout's first child is the TextureView; its listener is called directly
        // with 640x480, the only stream size addCamera offers.
        TextureView preview = (TextureView) ((RelativeLayout) controller.startPreview()).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        awaitCameraThread();
    }

    private void awaitCameraThread() {
        // A real-time wait: ConditionVariable counts on the paused test clock and would never time out.
        CountDownLatch done = new CountDownLatch(1);
        // The latch is counted down by a task sent through postToBackground, so it opens only once
        // that task has run on the scanner's background thread.
        scanner.postToBackground(done::countDown);
        // Fails the test if the background thread has not reached the task within five seconds of
        // real time.
        assertTrue(Uninterruptibles.awaitUninterruptibly(done, 5, TimeUnit.SECONDS));
    }

    /** Checks that a frame the camera delivers while decoding is on reaches the decoder, and none while it is off. */
    private void assertFramesReachDecoderOnlyWhileDecoding(Runnable deliverFrame, String expected) throws Exception {
        // Decoding is switched on before the frame arrives, and that frame must produce exactly
        // the expected line.
        scanner.setDecodingActive(true);
        deliverFrame.run();
        assertEquals(expected, decodes.poll(5, TimeUnit.SECONDS));
        scanner.setDecodingActive(false);
        deliverFrame.run();
        // The negative check waits a fixed 200 ms of real time, then expects the queue to be
        // empty.
        Thread.sleep(200);
        assertEquals(0, decodes.size());
    }

    /** A YUV_420_888 frame with every luma byte set to y and tightly packed planes. */
    public static Image yuvFrame(int width, int height, int y) {
        // Luma is width*height bytes, all y; each chroma plane is a quarter of that with row
        // stride width/2. For example, 640x480 gives 307200 luma bytes and two 76800-byte chroma
        // planes, all zero.
        ByteBuffer luma = ByteBuffer.allocate(width * height);
        for (int i = 0; i < width * height; i++) {
            luma.put((byte) y);
        }
        final Image.Plane[] planes = {plane(luma, width, 1), plane(ByteBuffer.allocate(width * height / 4), width / 2, 1),
                plane(ByteBuffer.allocate(width * height / 4), width / 2, 1)};
        return new Image() {
            {
                // Marks the anonymous Image valid so Image's own validity checks pass, for example
                // when setCropRect is called on it.
                mIsImageValid = true;
            }

            @Override
            public int getFormat() {
                return ImageFormat.YUV_420_888;
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public long getTimestamp() {
                return 0;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Image.Plane[] getPlanes() {
                // Rewinding on every call lets the same frame be read from the start each time it
                // is fetched, since earlier reads move each buffer's position.
                for (Image.Plane plane : planes) {
                    plane.getBuffer().rewind();
                }
                return planes;
            }

            // Closing does nothing, so the same Image can be handed out again.
            @Override
            public void close() {
            }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        // Each plane reports only its strides and returns the very buffer passed in.
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }

    /** The camera2 image reader of the device: the frames the test hands it become available to the app. */
    @Implements(ImageReader.class)
    public static class ShadowFrameImageReader extends ShadowImageReader {
        /**
         * Static fields keep the last listener, its handler, the reader and the pending frame, so
         * deliver can reach the app's reader without holding a reference to it.
         */
        static ImageReader.OnImageAvailableListener listener;
        static Handler handler;
        static ImageReader reader;
        static Image frame;
        @RealObject
        private ImageReader realReader;

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener imageListener, Handler imageHandler) {
            // Records the app's listener and handler instead of registering them with a real frame
            // source.
            listener = imageListener;
            handler = imageHandler;
            // The real ImageReader the app registered on is what the listener later receives.
            reader = realReader;
        }

        @Implementation
        protected Image acquireNextImage() {
            return frame;
        }

        /**
         * Sets the frame, then posts onImageAvailable on the app's handler; handler stays null
         * until the app registers its listener, so this is only called after the camera2 preview
         * has started.
         */
        static void deliver(Image image) {
            frame = image;
            handler.post(() -> listener.onImageAvailable(reader));
        }
    }

    @Test
    @Config(shadows = ShadowFrameImageReader.class)
    public void camera2FramesReachTheDecoderThreadWhileDecodingWithTheRegionOfInterest() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        startScanner(CameraController.CameraApi.camera2);
        scanner.setDebugMode(true);
        // The region is set in view coordinates before the preview starts, and the view is then
        // laid out in portrait, 480 wide by 640 high.
        controller.setRegionOfInterest(10, 10, 100, 50);
        startCamera2Preview();
        layOut(controller.getCameraPreview(), 480, 640);
        // Camera2 frames are 640x480, so the decoder sees width 640, height 480 and row stride 640
        // on the DecodeBackground thread.
        assertFramesReachDecoderOnlyWhileDecoding(() -> ShadowFrameImageReader.deliver(yuvFrame(640, 480, 99)),
                "DecodeBackground 640x480/640 y=99");
        // The region reaches the decoder (306-309) turned into the landscape frame, as the view is in portrait.
        List<Integer> roi = new ArrayList<>();
        for (int field = 306; field <= 309; field++) {
            roi.add(NativeLib.m().getParam(field, 0));
        }
        // The expected values turn 100x50 into 50x100 and put the top at 480 - 10 - 100 = 370,
        // while the left takes the original top of 10.
        assertEquals(Arrays.asList(10, 370, 50, 100), roi);
    }

    @Test
    public void cameraXFramesReachTheDecoderThreadWhileDecoding() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        startScanner(CameraController.CameraApi.cameraX);
        RelativeLayout layout = (RelativeLayout) controller.startPreview();
        assertTrue(layout.getChildAt(0) instanceof PreviewView);

        // Locking focus and idling the main looper lets the CameraX bind started by startPreview
        // complete before frames are sent.
        controller.setFocusLocked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ProcessCameraProvider camera = ProcessCameraProvider.getInstance(context).get();
        assertFramesReachDecoderOnlyWhileDecoding(() -> {
            // Each delivery is followed by a main-looper idle so the posted analysis work runs.
            camera.deliverFrame(yuvFrame(640, 480, 77));
            shadowOf(Looper.getMainLooper()).idle();
        }, "DecodeBackground 640x480/640 y=77");
        // A frame cropped to the viewport reaches the decoder with the crop's size.
        Image cropped = yuvFrame(640, 480, 77);
        // Only a 320x240 crop is kept; the expected line shows the decoder gets the crop's size
        // and a stride of 320, not the full 640x480 buffer.
        cropped.setCropRect(new Rect(0, 0, 320, 240));
        scanner.setDecodingActive(true);
        camera.deliverFrame(cropped);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DecodeBackground 320x240/320 y=77", decodes.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void camera1PreviewFramesReachTheDecoderThreadWhileDecoding() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The camera1 shadow needs a CameraInfo registered for id 0 before the scanner opens it.
        ShadowCamera.addCameraInfo(0, info);
        startScanner(CameraController.CameraApi.camera1);
        controller.startPreview();
        Camera.Size size = controller.camera1.getParameters().getPreviewSize();
        // NV21 frames are width*height luma bytes plus half as many interleaved chroma bytes; only
        // the first luma byte is set, to 42, which the callback reports as y.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        nv21[0] = 42;
        // invokePreviewCallback hands the bytes to the preview callback the controller registered
        // on camera1.
        assertFramesReachDecoderOnlyWhileDecoding(() -> shadowOf(controller.camera1).invokePreviewCallback(nv21),
                "DecodeBackground " + size.width + "x" + size.height + "/" + size.width + " y=42");
    }

    @Test
    public void isoExposureAndCompensationAreClampedAndStored() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        startScanner(CameraController.CameraApi.camera2);
        // Compensation 5 is requested before the preview; starting it clamps the applied value to
        // the maximum of 3, while the preference keeps the requested 5.
        controller.setExposureCompensation(5);
        startCamera2Preview();
        assertEquals(3, controller.exposureCompValue);
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(context).getInt("custom_exposure_comp_val", 0));

        // setIso returns the clamped value as text, so 5000 becomes 1600 and 50 becomes 100; the
        // last call wins, and getIso reports 100.
        assertEquals("1600", controller.setIso("5000"));
        assertEquals("100", controller.setIso("50"));
        assertEquals("100", controller.getIso());
        // Custom exposure is turned on before the time is set; 2,000,000 ns lies inside
        // 1000..1,000,000,000, so it is kept and stored unchanged.
        scanner.setCustomExposure(true);
        controller.setExposureTime(2_000_000L);
        assertEquals(2_000_000L, controller.getExposure());
        assertEquals(2_000_000L, PreferenceManager.getDefaultSharedPreferences(context).getLong("custom_exposure_val", 0));
    }

    @Test
    public void customExposureOnADeviceWithoutExposureTimeRangeUsesCompensation() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Removing the exposure-time range from the registered characteristics makes custom
        // exposure use compensation, still clamped from 5 to 3.
        shadowOf(manager.getCameraCharacteristics("0")).set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, null);
        startScanner(CameraController.CameraApi.camera2);
        controller.setExposureCompensation(5);
        scanner.setCustomExposure(true);
        startCamera2Preview();
        assertEquals(3, controller.exposureCompValue);
    }

    @Test
    public void torchZoomWhiteBalanceAndFocusReachTheCamera2Request() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        startScanner(CameraController.CameraApi.camera2);
        // Settings are written to controller fields before the preview starts, so they must be
        // applied when the capture request is built.
        controller.flashMode = CameraController.OnOff.on;
        controller.zoomRatio = 2;
        controller.dataFormatting = true;
        controller.whiteBalanceValue = "CONTROL_AWB_MODE_DAYLIGHT";
        startCamera2Preview();

        // The backend's private requestBuilder is read by reflection to see what was sent to the
        // camera.
        CaptureRequest.Builder request = ReflectionHelpers.getField(controller.backend, "requestBuilder");
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));
        // Zoom 2 on the 4000x3000 active array keeps the centred half: 2000x1500, starting at
        // (1000, 750).
        assertEquals(new Rect(1000, 750, 3000, 2250), request.get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, (int) request.get(CaptureRequest.CONTROL_AWB_MODE));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void cameraIsSelectedAndClosedByIdAndUnknownIdsAreOnlyLogged() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        startScanner(CameraController.CameraApi.camera2);
        // Camera 0 faces back and is the one chosen first.
        assertEquals(CameraController.CameraFacing.back, controller.getCameraFacing());

        controller.setCameraIndex(1);
        assertEquals(CameraController.CameraFacing.front, controller.getCameraFacing());
        // An unknown id leaves the front camera in place and only logs under tag CDL.
        controller.setCameraIndex(7);
        assertEquals(CameraController.CameraFacing.front, controller.getCameraFacing());
        assertTrue(ShadowLog.getLogsForTag("CDL").stream().anyMatch(log -> log.msg.equals("Invalid Camera Device ID: 7")));

        // Index -1 closes the camera; once the background thread has caught up,
        // cameraLock.block(0) is expected to return true and streamMap to be cleared.
        controller.setCameraIndex(-1);
        awaitCameraThread();
        assertTrue(controller.cameraLock.block(0));
        assertEquals(null, controller.streamMap);
    }

    @Test
    public void backendFollowsTheCameraApiSetting() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        assertTrue(backendFor(CameraController.CameraApi.camera1) instanceof CameraV1Controller);
        assertTrue(backendFor(CameraController.CameraApi.camera2) instanceof Camera2Controller);
        assertTrue(backendFor(CameraController.CameraApi.cameraX) instanceof CameraXController);
        // With a FULL-level camera, autoSelect picks CameraX and the controller then reports
        // cameraX as its API.
        assertTrue(backendFor(CameraController.CameraApi.autoSelect) instanceof CameraXController);
        assertEquals(CameraController.CameraApi.cameraX, controller.getCameraApi());
    }

    @Test
    public void autoSelectFallsBackToCamera1AndMissingPermissionForcesCameraX() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        // A LEGACY-level camera makes autoSelect pick camera1.
        assertTrue(backendFor(CameraController.CameraApi.autoSelect) instanceof CameraV1Controller);

        scanner.close();
        controller = CameraController.getInstance(context);
        controller.setCameraApi(CameraController.CameraApi.camera1);
        // Camera1 is requested, but permission is denied before the scanner is created, so the
        // controller switches to CameraX and reports it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        scanner = BarcodeScanner.getInstance(context);
        assertTrue(controller.backend instanceof CameraXController);
        assertEquals(CameraController.CameraApi.cameraX, controller.getCameraApi());
    }

    @Test
    public void touchRegionIsTurnedIntoTheLandscapeFrameInPortrait() {
        View view = new View(context);
        layOut(view, 480, 640);
        // Orientation is switched by qualifiers after layout; each mapping call reads the current
        // orientation.
        RuntimeEnvironment.setQualifiers("port");
        controller.regionOfInterest = new Rect(0, 0, 100, 50);
        // Before the camera API is chosen there is no preview size: the region stays as it was.
        controller.mapTouchToRoi(view, 10, 20);
        assertEquals(new Rect(0, 0, 0, 0), roi());

        controller.setCameraApi(CameraController.CameraApi.camera2);
        controller.streamMap = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build();
        // With the frame 640x480 and the view 480x640 in portrait, a tap at (10, 20) maps to left
        // 20 and top 480 - 10 - 100 = 370, the 100x50 region becoming 50x100.
        controller.imageWidth = 640;
        controller.imageHeight = 480;
        controller.mapTouchToRoi(view, 10, 20);
        assertEquals(new Rect(20, 370, 70, 470), roi());
        RuntimeEnvironment.setQualifiers("land");
        // In landscape the tap becomes the top-left corner, and the region keeps its 100x50 size.
        controller.mapTouchToRoi(view, 10, 20);
        assertEquals(new Rect(10, 20, 110, 70), roi());
    }

    @Test
    public void frameSizeSetsTheVerifierResolution() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, info);
        startScanner(CameraController.CameraApi.camera1);
        controller.startPreview();
        Camera.Size size = controller.camera1.getParameters().getPreviewSize();
        // ISO 15415 verification is set before the first frame; after a decode, the frame size is
        // expected in previewWidth and previewHeight.
        VerifierConfig.getInstance(context).setVerification(VerifierConfig.VerificationMode.ISO15415);

        scanner.setDecodingActive(true);
        shadowOf(controller.camera1).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertNotNull(decodes.poll(5, TimeUnit.SECONDS));
        assertEquals(size.width, controller.previewWidth);
        assertEquals(size.height, controller.previewHeight);
    }

    @Test
    public void torchFocusModeAndTouchFocusReachTheCameraXCamera() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        startScanner(CameraController.CameraApi.cameraX);
        controller.flashMode = CameraController.OnOff.on;
        // Torch and fixed focus are set before the preview, so they must be applied at bind time;
        // fixed focus shows as AF mode OFF.
        controller.focusMode = CameraController.FocusMode.fixed;
        View preview = ((RelativeLayout) controller.startPreview()).getChildAt(0);
        controller.setFocusLocked(true);
        // The preview is laid out at 320x240, so a tap at (160, 60) lies 0.5 across and 0.25 down.
        layOut(preview, 320, 240);
        // A tap while the bind is still pending is ignored.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 60, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160, 60, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // Idling first lets the bind complete, after which getBoundCamera returns the camera the
        // controller bound.
        androidx.camera.core.Camera camera = ProcessCameraProvider.getInstance(context).get().getBoundCamera();
        assertTrue(camera.getCameraControl().isTorchEnabled());
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) camera.getCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 60, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160, 60, 0));
        // The second tap, after the bind, yields a focus-metering point at 160/320 = 0.5 and
        // 60/240 = 0.25.
        MeteringPoint point = camera.getCameraControl().getFocusMeteringAction().getMeteringPoint();
        assertEquals(0.5f, point.x, 0.001f);
        assertEquals(0.25f, point.y, 0.001f);
    }

    @Test
    public void previewStartsAndStops() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        startScanner(CameraController.CameraApi.camera1);
        RelativeLayout layout = (RelativeLayout) controller.startPreview();
        // The layout holds the backend's preview view as its first child, and the controller hands
        // out that same layout until the preview stops.
        assertSame(controller.backend.getPreviewView(), layout.getChildAt(0));
        assertSame(layout, controller.getCameraPreview());
        assertTrue(shadowOf(controller.camera1).isPreviewing());

        controller.stopPreview();
        assertFalse(shadowOf(controller.camera1).isPreviewing());
        // Stopping ends camera1 previewing, and getCameraPreview then returns a different object
        // than the old layout.
        assertNotSame(layout, controller.getCameraPreview());
    }
}
