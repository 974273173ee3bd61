/*
 * Holds camera, region-of-interest and verifier state in one shared instance and hands camera work
 * to the CameraBackend in backend. Callers set a region in preview view pixels. mapTouchToRoi or
 * applyRegion convert it to frame coordinates and store it in roiLeft, roiTop, roiWidth and
 * roiHeight, through setters that throw once close has cleared the instance. setFrameSize rebuilds
 * the native verifier through initVerifierResolution when the frame size changes while
 * VerifierConfig reports verification on. Exposure settings go to default shared preferences, and
 * preview views are wrapped in one RelativeLayout that stopPreview discards.
 */
package app.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.ConditionVariable;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import com.codecorp.NativeLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import androidx.camera.view.transform.CoordinateTransform;
import logging.Logger;
import util.PreviewSize;

public class CameraController {
    /**
     * Static, so the constructor overwrites it each time getInstance builds a new instance after
     * close.
     */
    static Context appContext;

    private static CameraController instance;

    private NativeLib nativeLib;
    private VerifierConfig verifierConfig;

    PreviewSize previewSize;
    CameraFacing facing;
    Rect regionOfInterest;
    boolean enabled = false;
    /**
     * Semi-transparent green: alpha 150 of 255, with red 50, green 205 and blue 50.
     * getOverlayColor returns it.
     */
    private int overlayColor = Color.argb(150, 50, 205, 50);
    int selectedCameraId = -1;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    Rect defaultRegion = null;
    boolean customExposure = false;
    boolean focusLocked = false;
    int focusStep = 0;
    Resolution resolution = Resolution.res1280x720;
    /**
     * Last frame size the verifier was built for. It stays 0 until setFrameSize runs with
     * verification on, so the first such call with a nonzero size triggers initVerifierResolution.
     */
    int previewWidth = 0;
    int previewHeight = 0;
    int minCodeWidth = 177;
    int minCodeHeight = 177;
    int captureCount = 0;
    int frameDelay = 10;
    ConditionVariable cameraLock = new ConditionVariable(true);
    FocusMode focusMode;
    OnOff flashMode;
    boolean synchronousStop = false;
    int frameReady = 1;
    boolean previewRunning = false;
    boolean autoFocusEnabled = false;
    int autoFocusDelayMs = 500;
    int exposureStepSize = 20;
    boolean autoExposureLocked = false;
    float focusDistanceInches = 10;
    String selectedIso ="";
    Long exposureValue = 0L;
    int exposureCompValue = 0;
    float zoomRatio = 1;
    boolean dataFormatting = false;
    String whiteBalanceValue = "auto";
    int autoFocusFrameCount = 0;
    Camera camera1 = null;
    StreamConfigurationMap streamMap = null;
    int imageHeight = 0;
    int imageWidth = 0;
    /**
     * Region in frame coordinates, written by mapTouchToRoi and applyRegion. regionOfInterest
     * holds the view-pixel source.
     */
    int roiTop = 0;
    int roiLeft = 0;
    int roiHeight = 0;
    int roiWidth = 0;
    boolean rotated = false;
    boolean debugMode = false;
    boolean roiEnabled = true;
    /**
     * setFocusLocked writes this flag and isFocusLocked returns it.
     */
    boolean roiActive = false;
    /**
     * The default value. getClosestPreviewSize returns null while this is autoSelect or noCamera.
     */
    private CameraApi cameraApi = CameraApi.autoSelect;
    RelativeLayout previewLayout = null;
    CoordinateTransform roiMapper;
    private String lastCameraId = "";
    private long lastUpdate = 0L;
    private long lastRelease = 0L;
    CameraBackend backend;
    SurfaceHolder surfaceHolder;
    boolean active;
    long frameCount;

    CoordinateTransform roiTransform;
    Bitmap frameBitmap;
    Bitmap debugBitmap;
    Bitmap decodeBitmap;


    /**
     * Stores the context statically. init then loads the native library handle, the VerifierConfig
     * singleton and the preference editor that the exposure setters use.
     */
    private CameraController(Context context) {
        appContext = context;
        init();
    }

    private void init() {
        getNativeLib();
        getVerifierConfig();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        editor = preferences.edit();
    }

    private boolean isNoCamera() {
        return getCameraApi().equals(CameraApi.noCamera);
    }

    private NativeLib getNativeLib() {
        if (nativeLib == null) {
            nativeLib = NativeLib.m();
        }
        return nativeLib;
    }

    /**
     * Creates the shared instance lazily. The context is used only on creation, so later calls
     * ignore theirs. After close, the next call builds a fresh instance whose fields start from
     * their defaults.
     */
    public static CameraController getInstance(Context context) {
        if (instance == null) {
            instance = new CameraController(context);
        }
        return instance;
    }

    /**
     * Both native verifier calls use handle 1, the same handle VerifierConfig passes to CRD_Set.
     */
    private int freeVerifier() {
        return nativeLib.CRD_FreeVerifier(1);
    }

    private int initVerifier(int width, int height, int w, int h) {
        return nativeLib.CRD_InitVerifier(1, width, height, w, h);
    }

    /**
     * Bounds current to limits[0]..limits[1] and assumes limits[0] <= limits[1]. With limits {100,
     * 3200}, 50 gives 100, 6400 gives 3200 and 800 stays 800.
     */
    private int clamp(int current, int[] limits) {
        if (current < limits[0]) {
            return limits[0];
        }
        return current > limits[1] ? limits[1] : current;
    }

    private VerifierConfig getVerifierConfig() {
        if (verifierConfig == null) {
            verifierConfig = VerifierConfig.getInstance(appContext);
        }
        return verifierConfig;
    }

    /**
     * Asks BarcodeUtils for the supported size nearest the requested one. The candidates come from
     * the Camera1 parameters or the Camera2 YUV_420_888 output sizes, chosen by getCameraApi. The
     * target ratio is height over width, so 1280x720 gives 0.5625. Returns null when the matching
     * camera object is unset, or when the API is autoSelect or noCamera.
     */
    private PreviewSize getClosestPreviewSize(int width, int height) {
        if (getCameraApi().equals(CameraApi.camera1)) {
            Logger.info("CDL", "mCameraObjROI:" + camera1);
            if (camera1 == null) {
                return null;
            }
            Camera.Parameters cameraParameters = camera1.getParameters();
            List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
            double targetRatio = (1.0 * height) / width;
            return BarcodeUtils.getClosestPreviewSizeRoiCamera1(previewSizes, width, height, targetRatio);
        } else if (getCameraApi().equals(CameraApi.camera2) || getCameraApi().equals(CameraApi.cameraX)) {
            Logger.info("CDL", "mStreamConfigurationMapObjROi:" + streamMap);
            if (streamMap == null) {
                return null;
            }
            Size[] previewSizes = streamMap.getOutputSizes(ImageFormat.YUV_420_888);
            double targetRatio = (1.0 * height) / width;
            return BarcodeUtils.getClosestPreviewSizeRoiCamera2(previewSizes, width, height, targetRatio);
        }
        return null;
    }

    /**
     * Maps regionOfInterest from view pixels to frame coordinates through roiTransform and stores
     * the result. Float edges are truncated, so a mapped left of 12.9 becomes 12. Leaves the ROI
     * fields unchanged when ROI is disabled or when no region or roiMapper is set.
     */
    void applyRegion() {
        if (!roiEnabled) return;
        if (regionOfInterest == null) return;
        if (roiMapper == null) return;

        RectF rect = new RectF(
                regionOfInterest.left,
                regionOfInterest.top,
                regionOfInterest.right,
                regionOfInterest.bottom
        );
        roiTransform.mapRect(rect);
        int width = (int) rect.width();
        int height = (int) rect.height();
        int left = (int) rect.left;
        int top = (int) rect.top;
        setRoiLeft(left);
        setRoiTop(top);
        setRoiWidth(width);
        setRoiHeight(height);
    }

    /**
     * -1 releases the camera, waiting for it when synchronousStop is set. checkOpen throws first
     * if the instance was closed. Any other index must appear in getCameraIds as its decimal
     * string, so 0 must match "0". Otherwise, or if the lookup throws, the request is only logged.
     */
    public void setCameraIndex(int camera) {
        if (camera == -1) {
            Logger.trace("CDL", "closeCamera()");
            checkOpen();
            backend.releaseCamera(synchronousStop);
            Logger.info("CDL", "Camera Stopped");
            return;
        }

        try {
            String[] ids = getCameraIds();
            List<String> ids2 = Arrays.asList(ids);
            if (camera != -1 && ids2.contains(String.valueOf(camera))) {
                backend.setCamera(camera);
            } else {
                Logger.info("CDL", "Invalid Camera Device ID: " + camera);
            }
        } catch (Exception e) {
            Logger.info("CDL", "Error at setting camera: " + camera + " \nException: " + e.getMessage());
        }

    }

    public void setCameraApi(CameraApi apiValue) {
        try {
            cameraApi = apiValue;
        } catch (Exception e) {
            Logger.info("CDL", "unable to setCameraAPI: " + e.getMessage());
        }
    }

    /**
     * Persisted only when customExposure is false, the opposite of setExposureTime. The value is
     * applied through the backend either way.
     */
    public void setExposureCompensation(int value) {
        exposureCompValue = value;
        if (!customExposure) {
            editor.putInt("custom_exposure_comp_val", value);
            editor.commit();
        }

        backend.setExposureCompensation();
    }

    /**
     * Clamps the request to the first and last entries of the backend's ISO list, stores it as a
     * string and pushes it to the backend. With values 100..3200, "6400" returns "3200". Returns
     * "" when the backend has no list. A non-numeric value or an empty list throws.
     */
    public String setIso(String value) {
        ArrayList<String> isoValues = getIsoValues();
        if (isoValues == null) {
            return "";
        }
        int[] limits  = {
                Integer.parseInt(isoValues.get(0)),
                Integer.parseInt(isoValues.get(isoValues.size()-1))
        };
        int clamped = clamp(Integer.parseInt(value), limits);
        selectedIso =String.valueOf(clamped);
        backend.setSensitivityBoost();
        return selectedIso;
    }

    public void setExposureTime(Long value) {
        exposureValue = value;
        // The key custom_exposure_val is written only in custom mode. The backend is updated
        // either way.
        if (this.customExposure) {
            editor.putLong("custom_exposure_val", value);
            editor.commit();
        }

        backend.setFixedExposureTime();
    }

    /**
     * Writes the same flag that isDecodeEnabled returns. No backend call is made.
     */
    public void setAutoExposure(boolean value) {
        if (value != enabled) {
            enabled = value;
        }
    }

    /**
     * Stores the state in roiActive for isFocusLocked and forwards it to the backend's
     * setVideoCapturing.
     */
    public void setFocusLocked(boolean locked) {
        roiActive = locked;
        backend.setVideoCapturing(locked);
    }

    /**
     * The backend preview starts before the checks. A null view or a closed instance then returns
     * null. The wrapper is built only on the first call after stopPreview, and later calls return
     * the existing wrapper even if the backend hands back a different view.
     */
    public View startPreview() {
        Logger.trace("CDL", "startCameraPreview()");
        View view = backend.startPreview();
        if (instance == null) return null;
        if (view == null) return null;
        if (previewLayout == null) {
            previewLayout = new RelativeLayout(appContext);
            previewLayout.addView(view, 0);
        }
        return previewLayout;
    }

    /**
     * Stops the backend preview and drops the wrapper, so the next startPreview or
     * getCameraPreview builds a new one. Returns at once if the instance is closed.
     */
    public void stopPreview() {
        Logger.trace("CDL", "stopCameraPreview()");
        if (instance == null) return;
        backend.stopCameraPreview(synchronousStop);
        if (previewLayout != null) {
            previewLayout.removeAllViewsInLayout();
            previewLayout.invalidate();
            previewLayout = null;
        }
    }

    /**
     * Each ROI setter logs, then calls checkOpen, which throws IllegalStateException after close,
     * before it stores the value.
     */
    void setRoiHeight(int height) {
        Logger.trace("CDL", "regionOfInterestHeight("+height+")");
        checkOpen();
        roiHeight = height;
    }

    /**
     * Rebuilds the verifier only when the size differs from the stored one and verification is on.
     * The stored size changes only in that case, so turning verification on later rebuilds on the
     * next frame even at an unchanged size.
     */
    void setFrameSize(int width, int height) {
        if (width != previewWidth || height != previewHeight) {
            if (verifierConfig.verificationMode > 0) {
                initVerifierResolution(verifierConfig.getVerification(), width, height, minCodeWidth, minCodeHeight);
                previewWidth = width;
                previewHeight = height;
            }
        }
    }

    /**
     * x and y are offsets from regionOfInterest's top-left. In portrait, a null
     * getClosestPreviewSize leaves the previous ROI fields unchanged.
     */
    void mapTouchToRoi(View view, int x, int y) {
        if (!roiEnabled) return;
        if (regionOfInterest == null) return;

        Rect roiRegion = regionOfInterest;
        int roiWidth = roiRegion.width();
        int roiHeight = roiRegion.height();
        int touchX = x + roiRegion.left;
        int touchY = y + roiRegion.top;

        // A region with negative width or height, or a touch above or left of the view origin, is
        // ignored.
        if (roiWidth < 0 || roiHeight < 0 || touchX < 0 || touchY < 0) return;

        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        // Nearest supported size to the current image size. Only the portrait branch uses it.
        PreviewSize size = getClosestPreviewSize(imageWidth, imageHeight);
        int orientation = appContext.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (size == null) return;
            // Portrait view coordinates are rotated into the landscape preview frame
            float scale = Math.min((float) size.height/viewWidth, (float) size.width/viewHeight);
            touchX = Math.round((float) touchX * scale);
            touchY = Math.round((float) touchY * scale);

            // Example: size 1280x720, a 1080x1920 view, a 540x300 region at 0,0 and a touch at
            // 100,200. The scale is 0.667 and the touch becomes 67,133. Width and height swap to
            // 200 and 360, left becomes 133, and top becomes max(720 - 360 - 67, 0) = 293.
            int scaledWidth = Math.round((float) roiWidth * scale);
            roiWidth = Math.round((float) roiHeight * scale);
            roiHeight = scaledWidth;

            int newLeft = touchY;
            int newTop = Math.max(size.height - scaledWidth - touchX, 0);

            touchX = newLeft;
            touchY = newTop;
        }
        // In landscape the view coordinates are stored without scaling.
        setRoiLeft(touchX);
        setRoiTop(touchY);
        setRoiWidth(roiWidth);
        setRoiHeight(roiHeight);
    }

    /**
     * Always frees the native verifier first, then records the mode in VerifierConfig. For NONE
     * the verifier stays freed.
     */
    void initVerifierResolution(VerifierConfig.VerificationMode mode,  int width, int height, int min_w, int min_h) {
        freeVerifier();
        Logger.info("CDL","free CRD_InitVerifier Resolution:(" + resolution + ")");
        VerifierConfig.getInstance(appContext).setVerification(mode);
        if (mode != VerifierConfig.VerificationMode.NONE) {
            // Example: 4000x3000 with a minimum of 200x200 becomes 2560x2048 and 177x177.
            if (isNoCamera()) {
                // Without a camera the verifier input size is capped
                initVerifier(Math.min(width, 2560),Math.min(height, 2048),
                        Math.min(min_w, 177), Math.min(min_h, 177));
                Logger.info("CDL","init CRD_InitVerifier:(" + Math.min(width, 2560) + "," +Math.min(height, 2048) +")");
            } else {
                initVerifier(width, height, min_w, min_h);
                Logger.info("CDL","init CRD_InitVerifier:(" + width + "," + height +")");
            }
        }
    }

    void setRoiLeft(int left) {
        Logger.trace("CDL", "regionOfInterestLeft("+left+")");
        checkOpen();
        roiLeft = left;
    }

    /**
     * Turns width and height into right and bottom edges, so 10, 20, 100, 50 gives a rect from
     * 10,20 to 110,70. The Rect is reused after the first call.
     */
    void setDefaultRegion(int left, int top, int width, int height) {
        Logger.trace("CDL", String.format(Locale.getDefault(), "setDefaultRegionOfInterest(%d, %d, %d, %d)", left, top, width, height));
        if (defaultRegion == null) {
            defaultRegion = new Rect(0, 0, 0, 0);
        }
        defaultRegion.left = left;
        defaultRegion.right = left + width;
        defaultRegion.top = top;
        defaultRegion.bottom = top + height;
    }

    /**
     * The region in preview view pixels, as left, top, width, height. Each frame maps it into
     * frame coordinates for the decoder.
     */
    public void setRegionOfInterest(int left, int top, int width, int height) {
        regionOfInterest = new Rect(left, top, left + width, top + height);
    }

    /**
     * Guards the setters after close. close only clears the static reference, so a caller still
     * holding this object fails only at these checks.
     */
    void checkOpen() {
        if (instance == null) {
            Logger.info("CDL", "Shared object has already been closed!");
            throw new IllegalStateException("Shared object has already been closed!");
        }
    }

    void setRoiTop(int top) {
        Logger.trace("CDL", "regionOfInterestTop("+top+")");
        checkOpen();
        roiTop = top;
    }

    /**
     * Only drops the static reference. The camera, the preview and the native verifier are not
     * released here.
     */
    void close() {
        if (instance != null) {
            instance = null;
        }
    }

    void setRoiWidth(int width) {
        Logger.trace("CDL", "regionOfInterestWidth("+width+")");
        checkOpen();
        roiWidth = width;
    }

    /**
     * Size for the configured resolution, which starts as res1280x720.
     */
    PreviewSize getDecoderSize() {
        Logger.trace("CDL", "currentSizeOfDecoderVideo()");
        checkOpen();
        return BarcodeUtils.resolutionToSize(resolution);
    }

    protected int getOverlayColor() {
        return overlayColor;
    }

    /**
     * Uses the same wrapper as startPreview but asks the backend for its view instead of starting
     * the preview. The view is appended rather than inserted at index 0.
     */
    View getCameraPreview() {
        Logger.trace("CDL", "getCameraPreview()");
        View view = backend.getPreviewView();
        if (instance == null) return null;
        if (view == null) return null;
        if (previewLayout == null) {
            previewLayout = new RelativeLayout(appContext);
            previewLayout.addView(view);
        }
        return previewLayout;
    }

    public CameraApi getCameraApi() {
        return cameraApi;
    }

    /**
     * autoSelect is the default. noCamera caps the verifier size in initVerifierResolution.
     * camera1, camera2 and cameraX choose the size source in getClosestPreviewSize.
     */
    public enum CameraApi {
        camera1,
        camera2,
        cameraX,
        autoSelect,
        noCamera
    }

    /**
     * Each id is a decimal camera index, which setCameraIndex matches against.
     */
    public String[] getCameraIds() {
        return backend.getConnectedCameras();
    }

    public long getExposure() {
        return backend.getFixedExposureTime();
    }

    public boolean isDecodeEnabled() {
        return enabled;
    }

    public ArrayList<String> getIsoValues() {
        return backend.getIsoValues();
    }

    public String getIso() {
        return backend.getSensitivityBoostValue();
    }

    public CameraFacing getCameraFacing() {
        return backend.getCameraFacing();
    }

    public boolean isFocusLocked() {
        return roiActive;
    }

    /**
     * Supported resolutions for the camera preview.
     */
    public enum Resolution {
        res3840x2160,
        res1920x1080,
        res1280x720,
        res640x480
    }

    public enum OnOff {
        off,
        on
    }

    public enum FocusMode {
        auto, fixed, far
    }

    public enum CameraFacing {
        back,
        front
    }

}
