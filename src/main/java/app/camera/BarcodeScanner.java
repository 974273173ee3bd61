/*
 * Decodes barcodes from 8-bit gray frames, from a camera or from supplied images, through a native
 * decoder library and delivers the results to a ScanCallback. decode() writes the frame and its
 * settings into numbered native parameters, runs the decoder between closing and reopening
 * decodeGate, and maps the returned status to a DecodeResult status. On success,
 * processDecodedResults reads each code's bytes, corners, symbology and optional codeword and
 * grade data back by field number, then draws overlays on the main thread and delivers the
 * results. One shared instance comes from getInstance; close() clears it, after which
 * checkNotClosed throws until getInstance builds a new one. Optional gain control changes ISO and
 * exposure before a decode, and captured bitmaps are written to files on a separate save thread.
 */
package app.camera;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import callback.ScanCallback;
import decoder.DecodeResult;

import com.codecorp.NativeLib;

import logging.Logger;

import util.PreviewSize;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public class BarcodeScanner {

    /**
     * The shared instance: getInstance builds it when this is null, close() sets it back to null,
     * and checkNotClosed throws while it is null.
     */
    private static BarcodeScanner instance = null;
    private static Context appContext = null;

    /**
     * Exposure ladder in milliseconds, each step twice the one before; adjustGain in MODE2 moves
     * at most one index per call and writes the chosen step back as nanoseconds.
     */
    private final static double[] exposureStepsMs = {1d, 2d, 4d, 8d, 16d, 32d, 64d, 128d};
    /**
     * Decode gate for camera frames: decode() returns early while this is false unless in image
     * mode. A single-read success and stopDecoding clear it; startDecoding sets it.
     */
    private boolean decoding = true;

    /**
     * Overlay views may only be touched on the UI thread, so decode and processDecodedResults post
     * their view work through this handler.
     */
    Handler mainHandler;

    private LicenseManager configHelper;

    private ImageProcessor imageProcessor;

    private DeviceFeedback deviceFeedback;
    private WindowManager windowManager;
    private DisplayMetrics displayMetrics;

    /**
     * Views added by drawOverlay; removeOverlays empties the list and takes them off the preview
     * at the start of the next decode.
     */
    private ArrayList<CodeOverlayView> overlays = new ArrayList<>();
    private int executionCount = 0;
    private CameraController cameraController;
    private String encodingCharset = "UTF-8";

    /**
     * Reused by renderBitmap across frames and reallocated only when width times height changes.
     */
    private int[] pixelBuffer;

    // Default 1
    private int codeCount = 1;
    /**
     * When above -1, applyLimit multiplies by this value instead of the resolution-based limit.
     */
    private int fixedCodeIndex = -1;
    // Default false
    private boolean dumpMode = false;
    // Default false
    private boolean advancedMode = false;
    // Default false
    private boolean compactMode = false;
    // Default disable.
    private CaptureMode captureMode = CaptureMode.disable;
    private NativeLib nativeLib;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    HandlerThread backgroundThread;
    Handler backgroundHandler;
    /**
     * Starts open. decode closes it just before the native decode call and opens it right after,
     * and close() waits on it for up to 2000 ms so teardown does not begin while a native decode
     * is still running.
     */
    private ConditionVariable decodeGate = new ConditionVariable(true);
    /**
     * Chooses which status index decode reads after a decode: codeCount while true, 0 once false.
     * setMultiReadMode(true) sets it to false.
     */
    private boolean firstPass = true;
    private boolean repeatCheckEnabled = false;
    /**
     * Keys seen by isRepeatResult, each made of the decoded text plus the symbology name; it grows
     * until the repeat check is turned off.
     */
    private HashSet seenResults = new HashSet(2000);

    /**
     * Scratch result that decode replaces on each call; processDecodedResults overwrites its
     * fields for each code and copies them into a new DecodeResult so results already queued keep
     * their values.
     */
    private DecodeResult currentResult;
    /**
     * Results waiting for the next onResults call; decode makes a new list on each call, and it is
     * set to null once delivered.
     */
    private List pendingResults;
    private VerifierConfig verificationManager;
    /**
     * Direct buffer compared by identity in decode: a frame passed as this same object is never
     * rendered to a bitmap.
     */
    private ByteBuffer emptyBuffer = ByteBuffer.allocateDirect(100);
    private CaptureSource captureSource = CaptureSource.camera;
    private ByteBuffer resultBuffer;
    private ByteBuffer frameBuffer;
    private ByteBuffer rotatedBuffer;
    private ByteBuffer decodeBuffer;
    private ByteBuffer previewBuffer;
    private ByteBuffer scratchBuffer;
    private ByteBuffer debugBuffer;
    private boolean saveImages;
    private ByteBuffer roiBuffer;
    private boolean multiRead = false;
    /**
     * Number of distinct texts a multi-read collects before delivery; no code is collected while
     * this is not greater than the number already held.
     */
    private int expectedCount = 0;
    /**
     * Passed to the native decoder on every decode call.
     */
    private int maxResultsCount = 0;
    /**
     * Maintains a list of decoded results.
     */
    private LinkedHashSet multiResults;
    /**
     * Decoded texts of the current multi-read; used to reject a repeated text even though each
     * DecodeResult is a new object that multiResults would accept.
     */
    private LinkedHashSet multiResultKeys;
    private ScanCallback resultCallback;
    private boolean closed = false;
    /**
     * Per-code decode times followed by a frame total. Single reads drop the old times each frame,
     * while multi-reads keep them until a collection starts afresh.
     */
    private List decodeTimes = new ArrayList();
    /**
     * Corner lists for the overlays of the current frame; cleared at the start of each
     * processDecodedResults call.
     */
    private List decodedPoints = new ArrayList();
    HandlerThread decoderThread;
    Handler decoderHandler;
    private HandlerThread saveThread;
    private Handler saveHandler;

    /**
     * Single-code suppression state: the same text decoded again within minDecodeIntervalMs of the
     * last kept read is skipped.
     */
    private String lastBarcode = "";
    private long lastDecodeTime = 0;
    private long minDecodeIntervalMs = 0;

    /**
     * Only reached from getInstance. initNative has to run before initNativeDefaults so the
     * decoder exists before parameters are set on it, and the background thread starts before
     * anything can post to it.
     */
    private BarcodeScanner(Context context) {
        appContext = context;
        // Components come first because the steps below call into cameraController, deviceFeedback and
        // configHelper.
        initComponents();

        if (appContext == null) {
            Logger.errorWithStack("CDL", "Context must not be null:", new Throwable());
        }

        // Without camera permission the camera API is forced to cameraX before any backend is
        // chosen.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Logger.warn("CDL", "camera permission not granted! Camera API set to cameraX");
            cameraController.setCameraApi(CameraController.CameraApi.cameraX);
        }

        File logCacheDir = appContext.getExternalFilesDir(null);

        // Makes sure the app's external files directory exists.
        if (!logCacheDir.exists()) {
            logCacheDir.mkdirs();
        }

        mainHandler = new Handler(Looper.getMainLooper());

        startBackgroundThread();

        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefsEditor = prefs.edit();

        emptyBuffer.rewind();
        decodedPoints.clear();
        decodeTimes.clear();

        // Vibration starts off; vibrateIfEnabled only vibrates once it has been enabled.
        deviceFeedback.enableVibrate(false);

        windowManager = (WindowManager) appContext.getSystemService(appContext.WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        configHelper.isLicensed();
        initNative();
        initNativeDefaults();

        // In camera mode this picks a camera backend and starts the save thread; in image mode
        // neither happens.
        if (!isImageMode()) {
            setCaptureSource(CaptureSource.camera);
        }
    }

    /**
     * Static, so it is shared by every instance; each successful decode increments it and
     * stopDecodeCountHandler resets it to 0.
     */
    private static int decodeCountPerMin = 0;
    private Handler decodeCountHandler;
    private int lastStatus;

    private enum AgcMethod {
        METHOD1,
        METHOD2,
        METHOD3,
    }

    /**
     * Compared with agcDelay in decode to decide whether a gain-control pass runs; decodeWithAgc
     * resets both to 0.
     */
    int isoCount = 0;
    int isoCountSecond = 0;

    public static enum AgcMode {
        DISABLE,
        MODE1,
        MODE2,
        AUTO,
    }

    /**
     * The first gain-control pass reads gain from one native field and every later pass from
     * another; this counts the passes.
     */
    private int agcSequence = 0;
    private int agcDelay = 20;
    /**
     * DISABLE skips gain control. MODE1 and MODE2 run it when the counters reach agcDelay and
     * clamp ISO differently; other modes leave ISO unclamped.
     */
    AgcMode agcMode = AgcMode.DISABLE;

    public enum CameraLevel {
        level0,
        level1,
        level2,
        level3,
        level11,
        level12,
        level21,
        level61
    }

    int fixedIso = -1;
    long lastExposure = -1;
    int lastGain = -1;

    private int agcTarget = 115;
    private long lastFrameTime = -1;
    private float compoundGain = -1f;
    private AgcMethod agcMethod = AgcMethod.METHOD3;


    /**
     * Checks if the scanned result is a repeated.
     *
     * @param result         the decoded text
     * @param symbologyIndex the symbology of the result
     * @return true if the result has been decoded already.
     */
    private boolean isRepeatResult(String result, BarcodeListener.SymbologyType symbologyIndex) {
        String key;

        // With the repeat check off, the set is emptied and nothing counts as a repeat. Keys join
        // text and symbology name, so one text in two symbologies gives two keys.
        if (!repeatCheckEnabled) {
            seenResults.clear();
            return false;
        }

        Logger.trace("Size: ", seenResults.size() + "");
        key = result + getSymbologyName(symbologyIndex);

        if (seenResults.contains(key)) {
            return true;
        }

        // Added only after a miss, so the first sighting of a key returns false and every later
        // one returns true until the check is turned off.
        seenResults.add(key);

        return false;
    }

    /**
     * Thin wrappers for reading results: each forwards to one native call, passing the field
     * number, size and result position through unchanged.
     */
    private byte[] readBytes(int buffer, int size, int offset) {
        return getNativeLib().h(buffer, size, offset);
    }

    private int readCount() {
        return getNativeLib().c();
    }

    private int readInt(int count) {
        return getNativeLib().i(count);
    }

    /**
     * FULL hardware level gives true and LEGACY gives false. Other levels give true only when the
     * reported minimum focus distance is above 0, and the Camera2 API reports 0 for a fixed-focus
     * lens. Any exception, such as unboxing a missing level, gives false.
     */
    private boolean isFocusDistanceSupported(CameraCharacteristics cameraCharacteristics) {
        try {
            int level = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                return true;
            } else if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                return false;
            } else {
                float minFocusDistance = getMinFocusDistance(cameraCharacteristics);
                if (minFocusDistance > 0.0f) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            Logger.error("CDL", "Error in isFocusDistanceSupported:" + e.getMessage());
            Logger.debug("CDL", "Focus distance not supported");
            return false;
        }
    }

    /**
     * Called from decode only with a status from 1 to 899, which is taken as the number of codes
     * in the frame. Each code is read into currentResult and copied into pendingResults (single
     * read) or into the multi-read sets, then overlays are posted and results delivered. It
     * returns true early on a repeat or when the interval filter dropped every code; otherwise it
     * returns result > 0.
     */
    private boolean processDecodedResults(final ByteBuffer buffer, int width, int height, int result) {


        List symbologyList = new ArrayList();
        final ArrayList decodedData = new ArrayList();
        DecodeResult decodeResult;
        int length;
        byte[] barcodeByteArray;


        // With image saving on, each successful frame turns decoding off and stops the decoder
        // thread.
        if (saveImages) {
            stopDecoding();
        }
        if (decodedPoints.size() > 0) {
            decodedPoints.clear();
        }

        if (multiRead) {
            if (multiResults == null) {
                multiResults = new LinkedHashSet();
            }

            if (multiResultKeys == null) {
                multiResultKeys = new LinkedHashSet();
            }
            // Old times are only dropped when a new collection starts with both sets empty, so a
            // multi-read keeps the times of every frame until its results are delivered.
            if (multiResultKeys != null && multiResultKeys.size() == 0 && multiResults.size() == 0 && decodeTimes.size() > 0) {
                decodeTimes.clear();
            }
        } else if (decodeTimes.size() > 0) {
            decodeTimes.clear();
        }

        // Set once an extended symbology is read; kept across results
        int flag = 0;
        // get the list of barcode
        for (int i = 0; i < result; i++) {
            // A new list for each code, because this same list is handed to the copied
            // DecodeResult and to decodedPoints; reusing one list would make them share points.
            currentResult.points = new ArrayList();

            length = readIntAt(403, i);
            Logger.trace("CDL", "Barcode result length " + length);
            barcodeByteArray = readBytes(404, length, i);
            currentResult.rawData = barcodeByteArray;
            currentResult.barcodeData = BarcodeUtils.bytesToString(currentResult.rawData, encodingCharset);
            // Applies only when one code is read at a time. With an interval of 500 ms, the same
            // text 300 ms after the last kept read is skipped entirely (no points, time or
            // result), while at 600 ms it is kept and the timer restarts. A different text
            // replaces lastBarcode and also restarts the timer.
            if (minDecodeIntervalMs > 0 && codeCount == 1) {
                if (TextUtils.equals(lastBarcode, currentResult.barcodeData)) {
                    if ((System.currentTimeMillis() - lastDecodeTime) <= minDecodeIntervalMs) {
                        continue;
                    } else {
                        Logger.trace("CDL", "update mResult.barcodeData time:" + currentResult.barcodeData);
                    }
                } else {
                    lastBarcode = currentResult.barcodeData;
                }
                lastDecodeTime = System.currentTimeMillis();
            }
            decodedData.add(currentResult.barcodeData);

            int decodeTime = readIntAt(411, i);
            Logger.trace("CDL", "mResult.barcodeData decodeTimeArray[" + i + "]: " + decodeTime);
            decodeTimes.add(decodeTime);


            //获取二维码四点xy
            byte[] xyArray;
            // 32 bytes hold four corners of 8 bytes each: x in the first four bytes and y in the
            // next four, least significant byte first. The second corner, for example, reads x
            // from bytes 8 to 11 and y from 12 to 15.
            xyArray = readBytes(400, 32, i);

            // read the four corner points (little-endian x, y) and collect them
            int startIndex = 0;
            for (int j = 0; j < 4; j++) {
                int x = BarcodeUtils.bytesToInt(xyArray[startIndex + 3],
                        xyArray[startIndex + 2],
                        xyArray[startIndex + 1],
                        xyArray[startIndex]
                );
                int y = BarcodeUtils.bytesToInt(xyArray[startIndex + 7],
                        xyArray[startIndex + 6],
                        xyArray[startIndex + 5],
                        xyArray[startIndex + 4]
                );
                if (!isImageMode()) {
                    PointF point;
                    float[] coordi = new float[2];
                    coordi[0] = x;
                    coordi[1] = y;
                    // cameraX and autoSelect map points in place through roiMapper when it exists,
                    // or keep raw frame coordinates otherwise; other camera APIs go through
                    // mapPointToScreen. Image mode always keeps raw coordinates.
                    if (cameraController.getCameraApi() == CameraController.CameraApi.cameraX || cameraController.getCameraApi() == CameraController.CameraApi.autoSelect) {
                        if (cameraController.roiMapper != null) {
                            cameraController.roiMapper.mapPoints(coordi);
                        }
                        x = (int) coordi[0];
                        y = (int) coordi[1];
                        currentResult.points.add(j, new PointF(x, y));
                    } else {
                        point = mapPointToScreen(new PointF(x, y));
                        currentResult.points.add(j, point);
                    }
                } else {
                    currentResult.points.add(j, new PointF(x, y));
                }
                startIndex += 8;
            }


            // A symbology of 0 from the first field means the code is read again from a second
            // field and looked up in the extended table.
            int symbology = readIntAt(402, i);
            if (symbology == 0) {
                symbology = readIntAt(412, i);
                flag = 1;
            }
            if (flag == 0) {
                currentResult.symbology = BarcodeUtils.symbologyFromFlags(symbology);
            } else {
                currentResult.symbology = BarcodeUtils.extendedSymbologyFromFlags(symbology);
                // In image mode the flag resets after each code; in camera mode, once set, every
                // later code of the frame also uses the extended table.
                if (isImageMode()) {
                    flag = 0;
                }
            }
            currentResult.symbologyName = currentResult.symbology.name();


            // Codeword details are read only in advanced mode; the before and after byte arrays
            // stay null when the codeword count is 0 or less.
            if (advancedMode) {
                int numCodewords = readIntAt(421, i);
                Logger.trace("CDL", "numCodewords " + numCodewords);
                int numCwBlocksShort = readIntAt(424, i);
                Logger.trace("CDL", "numCwBlocks Short " + numCwBlocksShort);
                int numCwBlocksLong = readIntAt(425, i);
                Logger.trace("CDL", "numCwBlocks Long " + numCwBlocksLong);
                int numCwBlocksData = readIntAt(426, i);
                Logger.trace("CDL", "numCwBlocks mResult.rawData " + numCwBlocksData);
                int numCwBlocksEc = readIntAt(427, i);
                Logger.trace("CDL", "numCwBlocks ec " + numCwBlocksEc);
                byte[] bytesBefore = null;
                byte[] bytesAfter = null;
                if (numCodewords > 0) {
                    bytesBefore = readBytes(422, numCodewords, i);
                    Logger.trace("CDL", "eccBefore " + BarcodeUtils.bytesToString(bytesBefore, encodingCharset));
                    bytesAfter = readBytes(423, numCodewords, i);
                    Logger.trace("CDL", "eccAfter " + BarcodeUtils.bytesToString(bytesAfter, encodingCharset));
                }
                currentResult.ecc = new DecodeResult.EccData(numCodewords, numCwBlocksShort,
                        numCwBlocksLong, numCwBlocksData,
                        numCwBlocksEc, bytesBefore, bytesAfter);
            }
            Logger.debug("CDL", "p_result verificationType: " + verificationManager.getVerification());

            // All fourteen grade values are read at position 0 rather than at the code's position,
            // so every code of one frame carries the same grades. They are stored in the order
            // they are read.
            if (verificationManager.getVerification() != VerifierConfig.VerificationMode.NONE) {
                int[] results = new int[14];
                int gradeFinal = getNativeResult(470, 0);
                Logger.debug("CDL", "P_RESULT_GRADE_FINAL 0~4: " + gradeFinal);
                results[0] = gradeFinal;
                int gradeReferenceDecode = getNativeResult(471, 0);
                Logger.debug("CDL", "P_RESULT_GRADE_REFERENCE_DECODE 0 or 4: " + gradeReferenceDecode);
                results[1] = gradeReferenceDecode;
                int gradeContrast = getNativeResult(472, 0);
                Logger.debug("CDL", "P_RESULT_GRADE_CONTRAST 0~4: " + gradeContrast);
                results[2] = gradeContrast;

                int scoreContrast = getNativeResult(473, 0);
                Logger.debug("CDL", "P_RESULT_SCORE_CONTRAST 0~100: " + scoreContrast);
                results[3] = scoreContrast;

                int gradeModulation = getNativeResult(474, 0);
                Logger.debug("CDL", "P_RESULT_GRADE_MODULATION 0~4: " + gradeModulation);
                results[4] = gradeModulation;

                int gradeReflectanceMargin = getNativeResult(475, 0);
                Logger.debug("CDL", "P_RESULT_GRADE_REFLECTANCE_MARGIN 0~4: " + gradeReflectanceMargin);
                results[5] = gradeReflectanceMargin;

                int gradeFixePatternDamage = getNativeResult(476, 0);
                Logger.debug("CDL", "P_RESULT_GRADE_FIXED_PATTERN_DAMAGE 0~4: " + gradeFixePatternDamage);
                results[6] = gradeFixePatternDamage;

                int gradeAxialNonuniformity = getNativeResult(477, 0);
                Logger.debug("CDL", "P_RESULT_GRADE_AXIAL_NONUNIFORMITY 0~4: " + gradeAxialNonuniformity);
                results[7] = gradeAxialNonuniformity;

                int scoreAxialNonuniformity = getNativeResult(478, 0);
                Logger.debug("CDL", "P_RESULT_SCORE_AXIAL_NONUNIFORMITY >=0: " + scoreAxialNonuniformity);
                results[8] = scoreAxialNonuniformity;

                int gradeGridNonuniformity = getNativeResult(479, 0);
                Logger.debug("CDL", "P_RESULT_GRADE_GRID_NONUNIFORMITY 0~4: " + gradeGridNonuniformity);
                results[9] = gradeGridNonuniformity;

                int scoreGridNonuniformity = getNativeResult(480, 0);
                Logger.debug("CDL", "P_RESULT_SCORE_GRID_NONUNIFORMITY >=0: " + scoreGridNonuniformity);
                results[10] = scoreGridNonuniformity;

                int gradeUnusedErrorCorrect = getNativeResult(481, 0);
                Logger.debug("CDL", "P_RESULT_GRADE_UNUSED_ERROR_CORRECT 0~4: " + gradeUnusedErrorCorrect);
                results[11] = gradeUnusedErrorCorrect;

                int scoreUnusedErrorCorrect = getNativeResult(482, 0);
                Logger.debug("CDL", "P_RESULT_SCORE_UNUSED_ERROR_CORRECT 0~100: " + scoreUnusedErrorCorrect);
                results[12] = scoreUnusedErrorCorrect;

                int apertureSizeUsed = getNativeResult(483, 0);
                Logger.debug("CDL", "P_RESULT_APERTURE_SIZE_USED 50 or 80: " + apertureSizeUsed);
                results[13] = apertureSizeUsed;


                currentResult.grades = new DecodeResult.Grades(results[0], results[1], results[2], results[3], results[4],
                        results[5], results[6], results[7], results[8], results[9],
                        results[10], results[11], results[12], results[13]);
            }


            // In camera mode with saving on and a frame delay of at least 2, the frame is rendered
            // now so captureDecodedImage can save it before the results are delivered.
            if (!isImageMode()) {
                if (saveImages) {
                    if (cameraController.frameDelay >= 2) {
                        cameraController.frameBitmap = renderBitmap(buffer, width, height, cameraController.frameCount, currentResult.barcodeData, getSymbologyName(currentResult.symbology));
                    }
                }
            }
            if (pendingResults == null) {
                pendingResults = new ArrayList();
            }

            Logger.debug("CDL","Calling receivedDecodedData(\n Barcode Data: " + currentResult.barcodeData + "\n Raw Sym: " + currentResult.symbology + "\n )");
            symbologyList.add(currentResult.symbology);
            // process and check for config/license QR first

            int code42 = readIntAt(420, i);
            if (code42 == 101) {
                if (currentResult.barcodeData.contains(" ")) {
                    BarcodeUtils.applyConfiguration(appContext, currentResult.barcodeData);
                    currentResult.status = DecodeResult.Status.decodedQRConfigCode;
                    currentResult.symbology = BarcodeListener.SymbologyType.qrConfigurationCode;
                } else if (currentResult.barcodeData.contains("CDSDKLIC\"")) {
                    stopDecoding();
                    currentResult.status = DecodeResult.Status.decodedQRConfigCode;
                    currentResult.symbology = BarcodeListener.SymbologyType.qrConfigurationCode;
                    configHelper.useStoredKey = true;
                    configHelper.checkLicense(BarcodeUtils.parseLicense(appContext, currentResult.barcodeData), configHelper.callback);
                    currentResult.licenseResult = configHelper.licenseResult;
                } else {
                    currentResult.status = DecodeResult.Status.failedQRConfigCode;
                    currentResult.symbology = BarcodeListener.SymbologyType.qrConfigurationCode;
                }
                decodedPoints.add(currentResult.points);
            } else if (multiRead) {

                // Multi-read collects only in camera mode, only while fewer texts than expected
                // are held, and only when a callback is set. The key set is added to first, so a
                // repeated text short-circuits and neither set changes; progress reports the
                // distinct text count, and reaching the expected count turns decoding off.
                if (!isImageMode() && expectedCount > multiResultKeys.size()) {
                    if (resultCallback != null) {
                        decodeResult = new DecodeResult();
                        decodeResult.status = currentResult.status;
                        decodeResult.barcodeData = currentResult.barcodeData;
                        decodeResult.rawData = currentResult.rawData;
                        decodeResult.symbologyName = currentResult.symbologyName;
                        decodeResult.symbology = currentResult.symbology;
                        decodeResult.ecc = currentResult.ecc;
                        decodeResult.points = currentResult.points;
                        decodeResult.grades = currentResult.grades;
                        decodeResult.licenseResult = currentResult.licenseResult;

                        if (multiResultKeys.add(decodeResult.barcodeData) && multiResults.add(decodeResult)) {
                            if (resultCallback != null) {
                                resultCallback.onProgress(multiResultKeys.size());
                            }

                            if (multiResults.size() == expectedCount) {
                                setDecodingActive(false);
                            }

                        }
                    }
                }
            } else {
                decodedPoints.add(currentResult.points);
            }


            // In single-read mode every code, configuration codes included, is copied into the
            // pending list for delivery.
            if (!multiRead) {
                decodeResult = new DecodeResult();
                decodeResult.status = currentResult.status;
                decodeResult.barcodeData = currentResult.barcodeData;
                decodeResult.rawData = currentResult.rawData;
                decodeResult.symbologyName = currentResult.symbologyName;
                decodeResult.symbology = currentResult.symbology;
                decodeResult.ecc = currentResult.ecc;
                decodeResult.points = currentResult.points;
                decodeResult.grades = currentResult.grades;
                decodeResult.licenseResult = currentResult.licenseResult;
                pendingResults.add(decodeResult);
            }
        }

        //绘制当前所有条码位置 |  Show all barcode overlays
        if (!isImageMode() && cameraController.isDecodeEnabled() && decodedPoints != null) {
            new StringBuilder().append("Decoded Data: - ").append(decodedPoints.size());
            // A copy, since this thread clears and refills decodedPoints while the main thread draws.
            final List<List<PointF>> allPoints = new ArrayList<>(decodedPoints);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < allPoints.size(); i++) {
                        List<PointF> mPoints = allPoints.get(i);
                        drawOverlay(mPoints);
                    }
                }
            });
        }

        // The frame total is read at position 0 and appended after the per-code times.
        int totalDecodeTime = getNativeResult(411, 0);
        Logger.trace("CDL", "mResult.barcodeData decodeTime totalTime: " + totalDecodeTime);
        decodeTimes.add(totalDecodeTime);


        // Multi-read results are delivered once the distinct text count equals the expected count;
        // both sets are then cleared so the next collection starts empty.
        if (multiRead) {
            if (!isImageMode() && multiResultKeys.size() == expectedCount) {
                beepIfEnabled();
                vibrateIfEnabled();
                if (resultCallback != null) {
                    resultCallback.onResults((DecodeResult[]) multiResults.toArray(new DecodeResult[multiResults.size()]));
                    multiResults.clear();
                    multiResultKeys.clear();

                }

            }
        } else {
            // The repeat check uses currentResult, which by now holds the last code of the frame.
            // A repeat returns before feedback and delivery.
            if (!isImageMode() && isRepeatResult(currentResult.barcodeData, currentResult.symbology)) {
                return true;
            }

            // Empty when the interval filter skipped every code, in which case there is no
            // feedback and no callback.
            if (decodedData.isEmpty()) {
                return true;
            }
            // beepIfEnabled beeps and vibrateIfEnabled vibrates, each only when enabled in DeviceFeedback.
            beepIfEnabled();
            vibrateIfEnabled();

            if (resultCallback != null) {
                // The decoded image is queued for saving before the results are delivered.
                if (!isImageMode()) {
                    captureDecodedImage();
                }

                resultCallback.onResults((DecodeResult[]) pendingResults.toArray(new DecodeResult[pendingResults.size()]));
                // Reset so notifyFinalResult builds a new list rather than appending to results
                // already delivered.
                pendingResults = null;
            }
        }
        return (result > 0);
    }

    private byte[] readBytesAt(int field, int length) {
        return getNativeLib().f(field, length);
    }

    private int readTotal() {
        return getNativeLib().d();
    }

    private int readIntAt(int field, int position) {
        return getNativeLib().g(field, position);
    }

    /**
     * Writes the per-frame code limit: the count is 1 in multi-read and codeCount otherwise,
     * multiplied by fixedCodeIndex when that is above -1, else by maxCodes. With codeCount 2 at
     * 1920x1080, decode passes 100 and the limit becomes 200; fixedCodeIndex 0 makes it 0.
     */
    private void applyLimit(int maxCodes) {
        int scannerCount;
        if (multiRead) {
            scannerCount = 1;
        } else {
            scannerCount = codeCount;
        }

        if (fixedCodeIndex > -1) {
            setNativeParam(310, scannerCount * fixedCodeIndex);
        } else {
            setNativeParam(310, scannerCount * maxCodes);
        }
    }

    /**
     * Returns the native call's result, which the callers here ignore.
     */
    private int setNativeParam(int key, int value) {
        return getNativeLib().j(key, value);

    }

    /**
     * Saves the first decoded image on the save thread.
     */
    private void captureDecodedImage() {
        Logger.trace("CDL", "captureDecodedImageInBuffer()");

        checkNotClosed();
        // Saves only in firstDecoded mode, with saving on, a frame delay of at least 2 and a
        // rendered frame. The bitmap is held in a local so the save thread writes the frame
        // captured now, then clears the controller's reference.
        if (saveImages == true && cameraController.frameDelay >= 2) {
            if (captureMode == CaptureMode.firstDecoded) {
                final Bitmap decodedBitmap = cameraController.frameBitmap;
                if (decodedBitmap != null) {

                    // The shared counter is added to the file name so two saves within one second
                    // still get different names.
                    final String timestamp = DateFormat.format("yyyy-MM-dd HH-mm-ss", new Date()).toString();
                    final String fName = String.format(Locale.getDefault(), "%s-%d-Decoded Image", timestamp, BarcodeUtils.counter++);

                    saveHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            BarcodeUtils.saveBitmapPng(appContext, fName, decodedBitmap);
                            cameraController.frameBitmap = null;
                        }
                    });
                }
            }
        }
    }

    /**
     * Stores the value in configHelper.retryCount; close() passes -1.
     */
    private void setDecodeMode(int enabled) {
        configHelper.retryCount = enabled;
    }

    private void captureFirstImage() {
        Logger.trace("CDL", "captureFirstImageInBuffer()");

        checkNotClosed();
        // Used by capture mode first: decode renders the debug bitmap on the first frame after
        // captureCount resets and calls this to save it on the save thread.
        if (saveImages == true && cameraController.frameDelay >= 2) {

            final Bitmap firstBitmap = cameraController.debugBitmap;
            if (firstBitmap != null) {

                final String timestamp = DateFormat.format("yyyy-MM-dd HH-mm-ss", new Date()).toString();
                final String fName = String.format(Locale.getDefault(), "%s-%d-Debug Image", timestamp, BarcodeUtils.counter++);

                saveHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BarcodeUtils.saveBitmapPng(appContext, fName, firstBitmap);
                        cameraController.debugBitmap = null;
                    }
                });

            }
        }
    }

    /**
     * Lazy getters. initComponents calls all of them during construction, which is why the rest of
     * the class reads the fields directly.
     */
    private CameraController getCameraController() {
        if (cameraController == null) {
            cameraController = CameraController.getInstance(appContext);
        }
        return cameraController;
    }

    private DeviceFeedback getDeviceFeedback() {
        if (deviceFeedback == null) {
            deviceFeedback = DeviceFeedback.getInstance(appContext);
        }
        return deviceFeedback;
    }

    private LicenseManager getConfigHelper() {
        if (configHelper == null) {
            configHelper = LicenseManager.getInstance(appContext);
        }
        return configHelper;
    }

    /**
     * ByteBuffer.clear only resets position and limit; setting the fields to null is what lets the
     * buffers be collected.
     */
    private void releaseBuffers() {


        if (frameBuffer != null) {
            frameBuffer.clear();
        }
        frameBuffer = null;


        if (rotatedBuffer != null) {
            rotatedBuffer.clear();
        }
        rotatedBuffer = null;



        if (debugBuffer != null) {
            debugBuffer.clear();
        }
        debugBuffer = null;


        if (decodeBuffer != null) {
            decodeBuffer.clear();
        }
        decodeBuffer = null;


        if (previewBuffer != null) {
            previewBuffer.clear();
        }
        previewBuffer = null;


        if (scratchBuffer != null) {
            scratchBuffer.clear();
        }
        scratchBuffer = null;


        if (resultBuffer != null) {
            resultBuffer.clear();
        }
        resultBuffer = null;

    }


    private void initImageProcessor() {
        if (imageProcessor == null) {
            imageProcessor = ImageProcessor.getInstance(appContext);
        }
    }

    /**
     * Zeroes four native parameters right after the decoder is created.
     */
    private void resetNativeDefaults() {
        setNativeParam(359, 0);
        setNativeParam(360, 0);
        setNativeParam(361, 0);
        setNativeParam(362, 0);
    }

    private VerifierConfig getVerificationManager() {
        if (verificationManager == null) {
            verificationManager = VerifierConfig.getInstance(appContext);
        }
        return verificationManager;
    }

    /**
     * The native library is obtained first because the helpers after it are built when the
     * constructor still has to call into the decoder.
     */
    private void initComponents() {
        getNativeLib();
        getConfigHelper();
        getCameraController();
        getDeviceFeedback();
        getVerificationManager();
        initImageProcessor();
    }

    /**
     * 创建解码器 | Init Camera decoder instance
     */
    private void initNative() {
        // Creates the native decoder; a status other than 1 afterwards is only logged and
        // construction carries on.
        nativeLib.n();
        readCount();
        if (getNativeStatus() != 1) {
            Logger.error("CDL", "Error creating CRD handle------------------------------");

        }
        resetNativeDefaults();
    }

    /**
     * Returns true as soon as any camera on the device passes isFocusDistanceSupported, false when
     * none does or when listing cameras throws. setCaptureSource uses it to pick the backend under
     * autoSelect.
     */
    private boolean isCamera2FixedFocus() {
        try {
            CameraManager cameraManager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager != null) {
                String[] cameraIds;
                cameraIds = cameraManager.getCameraIdList();
                for (String cameraId : cameraIds) {
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                    if (isFocusDistanceSupported(cameraCharacteristics)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("CDL", "Error in isCamera2FixedFocusSupported(): " + e.getMessage());
        }
        return false;
    }

    /**
     * Zeroes the static per-minute counter even when no handler exists, then drops any pending
     * handler work.
     */
    private void stopDecodeCountHandler() {
        decodeCountPerMin = 0;
        if (decodeCountHandler == null) {
            return;
        }
        Logger.debug("CDL", "stopDecodeCountPerMinHandler()");
        decodeCountHandler.removeCallbacksAndMessages(null);
        decodeCountHandler = null;
    }

    /**
     * True when the camera API is noCamera or the capture source is image; most camera-only steps
     * in decode and processDecodedResults test this.
     */
    private boolean isImageMode() {
        return cameraController.getCameraApi().equals(CameraController.CameraApi.noCamera) || getCaptureSource() == CaptureSource.image;
    }

    private NativeLib getNativeLib() {
        if (nativeLib == null) {
            // Created once on first use and reused for every native call.
            nativeLib = NativeLib.m();
        }
        return nativeLib;
    }

    /**
     * Notifies a listener that all decoding is completed.
     */
    private void notifyFinalResult() {
        // Delivers currentResult, carrying a no-decode or error status, after anything already
        // pending; nothing is delivered when no callback is set.
        if (resultCallback != null) {
            if (pendingResults == null) {
                pendingResults = new ArrayList();
            }
            pendingResults.add(currentResult);
            resultCallback.onResults((DecodeResult[]) pendingResults.toArray(new DecodeResult[pendingResults.size()]));
            pendingResults = null;

        }
    }


    private void vibrateIfEnabled() {
        if (deviceFeedback.isVibrateEnabled()) {
            deviceFeedback.vibrate();
        }
    }

    /**
     * A missing key makes unboxing throw, which gives 0, the same value a fixed-focus lens
     * reports.
     */
    private float getMinFocusDistance(CameraCharacteristics cameraCharacteristics) {
        float minFocusDistance;
        try {
            minFocusDistance = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        } catch (Exception e) {
            Logger.info("CDL", "LENS_INFO_MINIMUM_FOCUS_DISTANCE not supported");
            minFocusDistance = 0;

        }
        return minFocusDistance;
    }

    private int getNativeStatus() {
        return getNativeLib().a();
    }

    /**
     * Returns the index of the exposureStepsMs entry nearest the exposure in ms; ties keep the lower
     * index. 3 ms is 1 from both 2 and 4 and gives index 1; 40 ms gives index 5 (32).
     */
    private int findNearestExposureIndex(double exposureMs) {
        int nearestIndex = 0;
        double minDelta = Double.MAX_VALUE;

        for (int i = 0; i < exposureStepsMs.length; i++) {
            double delta = Math.abs(exposureStepsMs[i] - exposureMs);
            if (delta < minDelta) {
                minDelta = delta;
                nearestIndex = i;
            }
        }
        return nearestIndex;
    }


    /**
     * Further wrappers: each passes its key, value, buffer or index straight to one native call.
     * setNativeFlag sends true as 1 and false as 0.
     */
    private int getNativeStatusAt(int index) {
        return getNativeLib().b(index);
    }

    private int getNativeResult(int field, int index) {
        return getNativeLib().e(field, index);
    }

    private int setNativeBuffer(int key, ByteBuffer buffer) {
        return getNativeLib().k(key, buffer);
    }

    private int setNativeFlag(int key, boolean value) {
        return getNativeLib().j(key, value ? 1 : 0);
    }

    /**
     * Converts a VerificationMode setting to an integer flag that can be passed to the
     * native decode library.
     *
     * @param verificationMode is a {@link VerifierConfig.VerificationMode}.
     * @return an integer flag.
     */
    private int toVerificationCode(VerifierConfig.VerificationMode verificationMode) {
        switch (verificationMode) {
            case ISO15415:
                return 1;
            case AIMDPM:
                return 2;
            case NONE:
            default:
                return 0;
        }
    }

    private Bitmap makeBitmap(final ByteBuffer byteBuffer, int width, int height, final long threadName) {
        return renderBitmap(byteBuffer, width, height, threadName, null, null);

    }

    /**
     * Gets a shared instance of the BarcodeScanner library.
     *
     * @param context Cannot be null.
     * @return A singleton instance of BarcodeScanner.
     */
    public static BarcodeScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BarcodeScanner(context);
        }
        return instance;
    }

    /**
     * Treats the buffer from its start as width times height packed 8-bit luminance bytes with no
     * row padding and expands each to opaque gray ARGB, so byte 0x80 becomes 0xFF808080. A buffer
     * shorter than width times height throws BufferUnderflowException. A non-empty ROI is outlined
     * in red 2 dp wide.
     */
    private Bitmap renderBitmap(ByteBuffer buffer,int width,int height,long frameCount,String debugData,String debugSymbol){
        Logger.debug("CDL","CAB - " + "width=" + width + " height=" + height);

        long renderStart = System.currentTimeMillis();

        buffer.rewind();

        int nPixels = width * height;
        if(pixelBuffer == null || pixelBuffer.length != nPixels){
            pixelBuffer = new int[nPixels];
        }

        for (int i = 0; i < nPixels; ++i){
            int gray = buffer.get() & 0xff;
            pixelBuffer[i] = 0xFF000000 | (gray << 16) | (gray << 8) | gray;
        }

        //create source bitmap: default config for ARGB8888
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixelBuffer, 0, width, 0, 0, width, height);

        //prepare Canvas to draw on bitmap
        Canvas canvas = new Canvas(bmp);
        Paint mPaint = new Paint();

        //read ROI rect from shared library
        Rect roi = getRoi();
        if (roi != null && roi.height() != 0 && roi.width() != 0) {
            //draw red border around the ROI
            mPaint.setColor(0xffff0000);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2 * appContext.getResources().getDisplayMetrics().density);
            Logger.debug("CDL", "CAB - ROI " + roi);
            canvas.drawRect(roi.left, roi.top, roi.right, roi.bottom, mPaint);
        }

        Paint plainText = new Paint();
        plainText.setColor(0xffffffff);
        long diff = System.currentTimeMillis() - renderStart;
        Logger.trace("CDL","Bitmap paint time " + diff + " ms");
        return bmp;
    }

    public static String getSymbologyName(BarcodeListener.SymbologyType symbologyIndex) {

        return BarcodeListener.getName(symbologyIndex);
    }

    private void beepIfEnabled() {
        if (deviceFeedback.isBeepEnabled()) {
            deviceFeedback.playBeep();
        }
    }

    private long lastExposureTimeNs = 0;
    /**
     * Scales ISO by the native gain. METHOD2 multiplies by gain/100 and METHOD1 by its square;
     * METHOD3 computes gain squared over ((gain + 100) times 50). With ISO 200, a gain of 100
     * keeps 200 under every method, and a gain of 200 gives 800 under METHOD1 and about 533 under
     * METHOD3. MODE1 clamps to the supported range and MODE2 also trades exposure steps for ISO.
     * The result is truncated to an int, and the exposure is written only in MODE2.
     */
    private void adjustGain(float compoundGain) {
        // curISO is parsed from getIso(); a non-numeric string throws
        // NumberFormatException.
        float curISO = Float.parseFloat(cameraController.getIso());
        // Nanoseconds to milliseconds for findNearestExposureIndex.
        double exposureMs = cameraController.getExposure() / 1_000_000d;
        int currentIndex = findNearestExposureIndex(exposureMs);
        float newISO = curISO;
        Log.e("CDL","agc compoundGain:" + compoundGain + " curISO:" + curISO + " mAGCSequenceNumber:" + agcSequence);
        switch (agcMethod) {
            case METHOD1:
                newISO = curISO * (compoundGain / 100.00f) * (compoundGain / 100.00f);
                break;
            case METHOD2:
                newISO = curISO * (compoundGain / 100.00f);
                break;
            case METHOD3:
                newISO = curISO * (compoundGain * compoundGain) / ((compoundGain + 100) * 50.0f);
                break;
        }

        // The list is taken as ascending, with the first entry the minimum and the last the
        // maximum; an empty list throws.
        ArrayList<String> isoList = cameraController.getIsoValues();
        float maxISO = Float.parseFloat(isoList.get(isoList.size() - 1));
        float minISO = Float.parseFloat(isoList.get(0));
        if (agcMode == AgcMode.MODE1) {
            if (newISO < minISO) {
                newISO = minISO;
            } else if (newISO > maxISO) {
                newISO = maxISO;
            }
        } else if (agcMode == AgcMode.MODE2) {
            if (newISO >= minISO && newISO <= maxISO) {
                float doubledISO = newISO * 2;
                if (doubledISO <= maxISO && currentIndex > 0) {
                    currentIndex--;
                    newISO = doubledISO;
                }
            } else if (newISO < minISO) {
                if (currentIndex > 0) {
                    currentIndex--;
                    newISO = newISO * 2;
                    if (newISO < minISO) {
                        newISO = minISO;
                    }
                } else {
                    newISO = minISO;
                }
            } else if (newISO > maxISO) {
                if (currentIndex < exposureStepsMs.length - 1) {
                    currentIndex++;
                    newISO = newISO / 2;
                    if (newISO > maxISO) {
                        newISO = maxISO;
                    }
                } else {
                    newISO = maxISO;
                }
            }
        }
        cameraController.setIso(String.valueOf((int) newISO));
        lastAgcGain = newISO;
        if (agcMode == AgcMode.MODE2) {
            cameraController.setExposureTime((long) (exposureStepsMs[currentIndex] * 1_000_000));
            lastExposureTimeNs = (long) (exposureStepsMs[currentIndex] * 1_000_000);
        }
    }

    private float lastAgcGain = 0;

    /**
     * The iterator's remove keeps the loop valid while the list shrinks. decode posts this to the
     * main thread, as views have to be removed there.
     */
    private void removeOverlays() {
        for (Iterator<CodeOverlayView> iter = overlays.listIterator(); iter.hasNext(); ) {
            CodeOverlayView changedView = (CodeOverlayView) iter.next();
            iter.remove();
            ((RelativeLayout) cameraController.getCameraPreview()).removeView(changedView);
        }
    }

    /**
     * Sets default values for some settings in the native decoder.
     */
    private void initNativeDefaults() {
        setNativeParam(99, 1782480773);
        setNativeParam(8, 0);
    }

    /**
     * Loads the frame into a separate parameter set for gain metering, with a centred window a
     * quarter in from each edge and half the frame in size; for 1280x720 that is left 320, top
     * 180, width 640, height 360. It then reads a gain and passes it to adjustGain.
     */
    private void
    decodeWithAgc(ByteBuffer buffer, int width, int height, int stride) {
        isoCount = 0;
        isoCountSecond = 0;
        setNativeBuffer(50, buffer);
        setNativeParam(51, width);
        setNativeParam(52, height);
        setNativeParam(53, stride);
        setNativeParam(302, width / 4);
        setNativeParam(303, height / 4);
        setNativeParam(304, width / 2);
        setNativeParam(305, height / 2);
        int gain = getNativeResult(agcSequence == 0 ? 28 : 29, 0);
        ++agcSequence;
        adjustGain(gain);
    }


    /**
     * Draws a border over a barcode.
     *
     * @param mPoints the barcode points.
     */
    private void drawOverlay(List<PointF> mPoints) {
        int borderWidth = 0;
        int borderHeight = 0;

        RelativeLayout cameraPreview = (RelativeLayout) (cameraController.getCameraPreview());

        borderWidth = cameraPreview.getChildAt(0).getWidth();
        borderHeight = cameraPreview.getChildAt(0).getHeight();

        WindowManager wm = (WindowManager) appContext.getSystemService(appContext.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (Exception e) {
            size.x = cameraPreview.getWidth();
            size.y = cameraPreview.getHeight();
        }

        int surfaceViewHeight = size.y;
        // This reduces to the preview's measured height.
        int visibleHeight = surfaceViewHeight - (surfaceViewHeight - cameraPreview.getMeasuredHeight());
        PreviewSize configSize = cameraController.previewSize;
        // Half the part of the child that extends past the visible height; a 2000 px child with
        // 1800 px visible gives an offset of 100.
        int diffHeight = borderHeight > visibleHeight ? (int) ((borderHeight - visibleHeight) * 0.5) : 0;

        float caliX = 0;
        float caliY = 0;

        if (borderWidth <= borderHeight) {
            caliX = (float) borderWidth / configSize.height;
            caliY = (float) borderHeight / configSize.width;
        } else {
            caliX = (float) borderHeight / configSize.height;
            caliY = (float) borderWidth / configSize.width;
        }
        if (mPoints != null) {
            CodeOverlayView view = new CodeOverlayView(appContext, mPoints, borderWidth, borderHeight, diffHeight, caliX, caliY);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            overlays.add(view);
            cameraPreview.addView(view);
            cameraPreview.invalidate();
        }
    }


    /**
     * Close and release all resources associated with the shared instance.
     */
    public void close() {
        Logger.debug("CDL", "closeSharedObject()");
        checkNotClosed();
        if (!isImageMode()) {
            cameraController.setCameraIndex(-1);
            cameraController.frameBitmap = null;
            cameraController.debugBitmap = null;
            cameraController.decodeBitmap = null;
            cameraController.captureCount = 0;
            cameraController.frameCount = 0;
            if (saveThread != null) {
                saveThread.quit();
                saveThread = null;
                saveHandler = null;
            }
            // A timeout returns false, and teardown carries on either way.
            decodeGate.block(2000);
            stopDecoderThread();
        } else if (saveThread != null) {
            // A save thread started for the camera source before the switch to images is quit too.
            saveThread.quit();
            saveThread = null;
            saveHandler = null;
        }
        // Only when the license check passes are the two native reads made, the licensed flag
        // cleared and the decode mode set to -1.
        if (configHelper.isLicensed()) {
            readTotal();
            readCount();
            configHelper.licensed = false;
            setDecodeMode(-1);
        }
        if (multiRead) {
            multiRead = false;
            if (multiResults != null) {
                multiResults.clear();
            }
            if (multiResultKeys != null) {
                multiResultKeys.clear();
            }
            expectedCount = 0;
        }
        if (deviceFeedback != null) {
            deviceFeedback.releaseTone();
        }
        decodedPoints.clear();
        decodeTimes.clear();
        if (roiBuffer != null) {
            roiBuffer.clear();
            roiBuffer = null;
        }
        if (resultCallback != null) {
            resultCallback = null;
        }
        // From here on checkNotClosed throws, and the next getInstance call builds a new scanner.
        instance = null;
        closed = false;
        cameraController.debugMode = false;
        cameraController.rotated = false;
        cameraController.roiWidth = 0;
        cameraController.roiTop = 0;
        cameraController.roiLeft = 0;
        cameraController.roiHeight = 0;
        windowManager = null;
        displayMetrics = null;
        cameraController.regionOfInterest = null;
        lastDecodeTime = 0;
        lastBarcode = null;
        releaseBuffers();
        stopDecodeCountHandler();
        stopBackgroundThread();
        cameraController.close();
    }

    // 处理每一帧解码
    public void decode(ByteBuffer buffer, int width, int height, int stride) {

        // Overlays from the previous frame are removed on the main thread before new ones are
        // drawn.
        if (overlays != null && overlays.size() > 0) {
            if (!isImageMode() && isDecoding()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeOverlays();
                    }
                });
            }
        }

        if (isImageMode()) {
            cameraController.initVerifierResolution(verificationManager
                    .getVerification(), width, height, 177, 177);
        }

        // Made before the early returns, so each call starts from a new result and an empty
        // pending list.
        currentResult = new DecodeResult();
        pendingResults = new ArrayList<>();


        if (instance != null && buffer != null) {
            if (!isDecoding() && !isImageMode()) return;

            int result;

            imageProcessor.setStep(0);

            long start = System.currentTimeMillis();
            if (isImageMode()) {
                configHelper.isLicensed();
            }

            // Rewound so the decoder and renderBitmap read from the first byte.
            buffer.rewind();

            // Gain control runs only when its counters reach agcDelay; MODE2 needs both counters
            // there.
            if (agcMode != AgcMode.DISABLE) {
                if (agcMode == AgcMode.MODE1) {
                    Log.e("CDL", "agc decode iso count:" + isoCount);
                    Log.e("CDL", "agc decode iso count delay:" + agcDelay);
                    if (isoCount >= agcDelay) {
                        decodeWithAgc(buffer, width, height, stride);
                    }
                } else if (agcMode == AgcMode.MODE2) {
                    if (isoCount >= agcDelay && isoCountSecond >= agcDelay) {
                        decodeWithAgc(buffer, width, height, stride);
                    }
                }
            }

            // The frame and its geometry have to be set before the decode call below.
            setNativeBuffer(0, buffer);
            setNativeParam(1, width);
            setNativeParam(2, height);
            setNativeParam(3, stride);

            setNativeParam(311, maxResultsCount);

            int verifyType = toVerificationCode(verificationManager.getVerification());

            setNativeParam(35, verifyType);

            if (cameraController.debugMode) {
                setNativeParam(306, cameraController.roiLeft);
                setNativeParam(307, cameraController.roiTop);
                setNativeParam(308, cameraController.roiWidth);
                setNativeParam(309, cameraController.roiHeight);
                setNativeFlag(350, cameraController.rotated);
            }

            setNativeParam(268, advancedMode ? 1 : 0);
            // Half width goes in the upper 16 bits and half height in the lower 16: 1280x720 gives
            // (640 << 16) | 360, which is 41943400. Division binds tighter than the shift.
            setNativeParam(314, (width / 2 << 16 | (height / 2)));
            // frameDelay is clamped to 0 to 10 by setDecodeLimit, so this value ranges from 0 to
            // 1000.
            setNativeParam(313, cameraController.frameDelay * 100);

            if (!isImageMode()) {
                Logger.trace("CDL", "Starting decode");

                // 1920x1080 and 3840x2160 allow 100 codes per unit of count and other resolutions
                // 50.
                if (cameraController.resolution == CameraController.Resolution.res1920x1080 || cameraController.resolution == CameraController.Resolution.res3840x2160) {
                    applyLimit(100);
                } else {
                    applyLimit(50);
                }


                if (saveImages && cameraController.frameDelay >= 2 && buffer != emptyBuffer) {
                    cameraController.decodeBitmap = makeBitmap(buffer, width, height, 0);

                    // In capture mode first, only the first frame after captureCount resets is
                    // saved as the debug image.
                    if (captureMode == CaptureMode.first) {
                        if (++cameraController.captureCount == 1) {
                            cameraController.debugBitmap = makeBitmap(buffer, width, height, 0);
                            captureFirstImage();
                        }
                    }
                } else {
                    cameraController.decodeBitmap = null;
                }

                decodeGate.close();

                // Both branches call readInt; only the status index differs, codeCount on the
                // first pass and 0 afterwards.
                if (!firstPass) {
                    readInt(codeCount);
                    result = getNativeStatusAt(0);
                } else {
                    readInt(codeCount);
                    result = getNativeStatusAt(codeCount);
                }
                decodeGate.open();
                Logger.debug("CDL", "CRD_DecodeMulti returns - " + result);
            } else {
                // Image mode skips the camera decode; this value is replaced by the image-mode
                // decode just below.
                result = -100;
            }
            if (isImageMode()) {
                applyLimit(100);
                decodeGate.close();
                if (!firstPass) {
                    readInt(codeCount);
                    result = getNativeStatusAt(0);
                } else {
                    readInt(codeCount);
                    result = getNativeStatusAt(codeCount);
                }
                decodeGate.open();
            }

            // If decoding was turned off while this frame was being decoded, a camera result is
            // dropped without a callback.
            if (!isDecoding() && !isImageMode()) {
                return;
            }

            lastStatus = result;
            long end = System.currentTimeMillis();
            Logger.trace("CDL", "Decode time " + (end - start) + " ms");
            Logger.trace("CDL", "Decode successful status code " + result);


            // Holds the elapsed milliseconds of this decode.
            if (!isImageMode())
                cameraController.frameCount = end - start;


            // 1 to 899 counts the decoded codes. 0 ends the search with a no-decode result, 999 is
            // also no-decode, and 900 and up are logged errors; any other value keeps the status a
            // new DecodeResult starts with. Every non-success status is delivered through
            // notifyFinalResult.
            if (!(result > 0 && result < 900)) {
                if (result == 999) {
                    Logger.trace("CDL", "DECODE_QUIT");
                    currentResult.status = DecodeResult.Status.noDecode;
                } else if (result == 900) {
                    currentResult.status = DecodeResult.Status.unknown;
                    Logger.error("CDL", "ERR_INVALID_HANDLE");
                } else if (result == 901) {
                    currentResult.status = DecodeResult.Status.unknown;
                    Logger.error("CDL", "ERR_INSUFFICIENT_MEMORY");
                } else if (result == 902) {
                    currentResult.status = DecodeResult.Status.unknown;
                    Logger.error("CDL", "ERR_INVALID_PROPERTY");
                } else if (result == 903) {
                    currentResult.status = DecodeResult.Status.unknown;
                    Logger.error("CDL", "ERR_INVALID_VALUE");
                } else if (result == 904) {
                    currentResult.status = DecodeResult.Status.unknown;
                    Logger.error("CDL", "ERR_RESERVED_1");
                } else if (result == 905) {
                    currentResult.status = DecodeResult.Status.decodingDisabled;
                    Logger.error("CDL", "ERR_NO_SYMBOLOGY_ENABLED");
                } else if (result == 906) {
                    currentResult.status = DecodeResult.Status.noUniqueDecode;
                    Logger.error("CDL", "ERR_MULTICODE_UNSUPPORTED");
                } else if (result == 912) {
                    currentResult.status = DecodeResult.Status.unknown;
                    Logger.error("CDL", "ERR_EXECUTION_COUNT_EXCEEDED");
                } else if (result == 0) {
                    currentResult.status = DecodeResult.Status.noDecode;
                    notifyFinalResult();
                    Logger.trace("CDL", "SEARCH_COMPLETED");
                    if (!isImageMode()) {
                        cameraController.frameReady = 1;
                    }
                    return;
                }
                notifyFinalResult();


            } else {
                // A single-read success turns decoding off, so later camera frames return early
                // until startDecoding runs.
                if (!multiRead) {
                    decoding = false;
                }

                Logger.trace("CDL", "Decode successful");
                currentResult.status = DecodeResult.Status.success;
                decodeCountPerMin++;

                executionCount++;
                Logger.error("ExecutionCount: ", executionCount + "");

                boolean decodeSuccess = processDecodedResults(buffer, width, height, result);

                if (decodeSuccess) {
                    cameraController.captureCount = 0;
                    if (!isImageMode())
                        cameraController.frameReady = 1;
                    return;
                }
            }

            // Errors reach this point and still mark the controller ready for another frame.
            if (!isImageMode()) {
                cameraController.frameReady = 1;
            }
        }
    }

    /**
     * Reads the info length, then that many bytes as ASCII; a length of 0 or less returns the
     * fixed fallback text.
     */
    public String getDecoderInfo() {
        // 通过 NativeLib 获取解码器信息
        int length = getNativeResult(398, 0);
        if (length > 0) {
            byte[] data = readBytesAt(399, length);
            return BarcodeUtils.bytesToAscii(data);
        }
        return "cd(Unknown)";
    }

    public void setCustomExposure(boolean useCustom) {
        cameraController.customExposure = useCustom;
    }

    // 返回解码状态 | Current status of decoding loop
    public boolean isDecoding() {
        return decoding;
    }

    /**
     * Get region of interest.
     *
     * @return Region of interest rectangle for barcode image data processing.
     */
    public Rect getRoi() {
        int height = getNativeResult(309, 0);
        int width = getNativeResult(308, 0);
        int left = getNativeResult(306, 0);
        int top = getNativeResult(307, 0);
        Rect roi = new Rect(0, 0, 0, 0);
        roi.left = left;
        roi.right = left + width;
        roi.top = top;
        roi.bottom = top + height;

        if (cameraController.regionOfInterest != null && cameraController.regionOfInterest != roi) {
            roi = cameraController.regionOfInterest;
        }

        return roi;
    }

    public CaptureSource getCaptureSource() {
        return captureSource;
    }

    // 内部方法:检查解码器是否已关闭 | Mostly for internal use - check handle still valid
    void checkNotClosed() {
        if (null == instance) {
            Logger.error("CDL", "Shared object has already been closed!");
            throw new IllegalStateException("Shared object has already been closed!");
        }
    }

    // 内部方法:停止后台线程 | Mostly for internal use - stop background thread
    synchronized void stopBackgroundThread() {
        Logger.debug("CDL", "stopBackgroundThread()");

        if (null == backgroundHandler)
            return;

        final HandlerThread thread = backgroundThread;
        if (null != thread) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    thread.quit();
                }
            });
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    // 内部方法:停止解码线程 | Mostly for internal use - stop decode thread
    synchronized void stopDecoderThread() {
        Logger.debug("CDL", "stopDecoderThread()");

        if (null == decoderHandler)
            return;

        // Pending decode work is dropped first so the posted quit runs next.
        decoderHandler.removeCallbacksAndMessages(null);

        final HandlerThread thread = decoderThread;
        if (null != thread) {
            decoderHandler.post(new Runnable() {
                @Override
                public void run() {
                    thread.quit();
                }
            });
        }

        decoderThread = null;
        decoderHandler = null;
    }

    // 内部方法:停止循环解码 | Mostly for internal use - stop decode loop
    synchronized void stopDecoding() {
        Logger.debug("CDL", "stopDecoding()");

        // frameReady is 0 while stopped; startDecoding and decode() set it to 1.
        cameraController.frameReady = 0;
        decoding = false;
        if (null != decoderHandler) {
            decoderHandler.removeCallbacksAndMessages(null);
        }
        stopDecoderThread();
    }

    /**
     * Set debug mode.
     *
     * @param dbgMode true to enable debugging, false to disable it.
     */
    public void setDebugMode(boolean dbgMode) {
        cameraController.debugMode = dbgMode;
    }

    /**
     * Sets a listener to start receiving callbacks when barcode data is scanned.
     *
     * @param callback A {@link ScanCallback} instance
     */
    public void setCallback(ScanCallback callback) {
        Logger.debug("CDL", "setCallback(" + callback + ")");

        checkNotClosed();

        resultCallback = callback;
    }

    /**
     * Enable or disable Advanced Mode
     * <p>When enabled, codeword details are read for each decoded result.</p>
     *
     * @param advancedMode true to enable Advanced Mode, false to disable it.
     */
    public void setAdvancedMode(boolean advancedMode) {
        this.advancedMode = advancedMode;
    }

    /**
     * Start or stop Decoding
     *
     * @param receiving specify true to enable decoding, false to disable.
     */
    public void setDecodingActive(boolean receiving) {

        if (!receiving) {
            stopDecoding();
        } else if (receiving) {
            Logger.debug("CDL", "startDecoding()");
            checkNotClosed();
            startDecoding();
        }
    }

    /**
     * Selects the character encoding to use for converting decoded barcodes into text.
     *
     * @param encodingName is a {@link String}. Cannot be null
     */
    public void setEncoding(String encodingName) {
        // Accepts HEX by name or any charset name Java supports; other names keep the previous
        // encoding, UTF-8 by default. A null name throws and an illegal charset name throws from
        // Charset.isSupported.
        Logger.debug("CDL", "setEncodingCharsetName(" + encodingName + ")");
        if (encodingName.equalsIgnoreCase(EncodingType.HEX.name()) || Charset.isSupported(encodingName)) {
            encodingCharset = encodingName;
        }
    }

    /**
     * Enable scanned image capture mode 设置截图模式
     * @param captureSignedImage the capture mode to use.
     */
    public void setImageCaptureMode(CaptureMode captureSignedImage) {

        // 检查 Android 6.0+ 外部存储权限 | Check external storage permission for Android 6.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
            if (ContextCompat.checkSelfPermission(appContext, permission) != PackageManager.PERMISSION_GRANTED) {
                Logger.error("CDL", "Requires External Storage permission to be granted to enable Image Capture mode.");
                Logger.debug("CDL", "enableScannedImageCapture(false)");
                saveImages = false;
                this.captureMode = CaptureMode.disable;
                return;
            }
        }

        Logger.debug("CDL", "enableScannedImageCapture(" + captureSignedImage + ")");

        checkNotClosed();

        this.captureMode = captureSignedImage;
        if (captureMode == CaptureMode.disable) {
            saveImages = false;
        } else if (captureMode == CaptureMode.first || captureMode == CaptureMode.firstDecoded) {
            saveImages = true;
        }
    }

    /**
     * Enable or disable the repeat check: with it on, a code already seen is not reported again.
     */
    public void setRepeatCheckEnabled(boolean enabled) {
        repeatCheckEnabled = enabled;
    }

    /**
     * Enable or disable multicode reading.
     * <p>Collected multicode results are cleared on every call.</p>
     *
     * @param multiScanEnable set to true to enable, otherwise false.
     */
    public void setMultiReadMode(boolean multiScanEnable) {

        multiRead = multiScanEnable;
        if (multiResults != null) {
            multiResults.clear();
        }

        if (multiResultKeys != null) {
            multiResultKeys.clear();
        }

        decodedPoints.clear();
        decodeTimes.clear();

        // Enabling clears firstPass, so decode reads status index 0; disabling leaves firstPass as
        // it is.
        if (multiScanEnable) {

            firstPass = false;
        }


    }

    /**
     * Sets the camera controller's frame delay, clamped to the range 0..10.
     *
     * @param codesToFind the requested value.
     */
    public void setDecodeLimit(int codesToFind) {
        // For example, 15 becomes 10 and -3 becomes 0. Image capture only runs when this value is
        // at least 2.
        if (codesToFind > 10) {
            cameraController.frameDelay = 10;
        } else if (codesToFind < 0) {
            cameraController.frameDelay = 0;
        } else {
            cameraController.frameDelay = codesToFind;
        }
    }

    /**
     * Sets the capture source to a camera or an image.
     */
    public void setCaptureSource(CaptureSource source) {
        captureSource = source;
        if (captureSource == CaptureSource.image) {
            try {
                cameraController.setCameraIndex(-1);
                if (cameraController.getCameraApi() != CameraController.CameraApi.noCamera) {
                    cameraController.setCameraApi(CameraController.CameraApi.noCamera);
                }
            } catch (Exception e) {

            }

        } else if (captureSource == CaptureSource.camera) {

            cameraController.flashMode = CameraController.OnOff.off;
            cameraController.facing = CameraController.CameraFacing.back;
            cameraController.focusMode = CameraController.FocusMode.auto;
            cameraController.autoFocusEnabled = false;

            captureMode = CaptureMode.disable;

            cameraController.frameBitmap = null;
            cameraController.debugBitmap = null;
            cameraController.decodeBitmap = null;

            cameraController.captureCount = 0;
            cameraController.frameCount = 0;

            switch (cameraController.getCameraApi()) {
                case camera1:
                    cameraController.backend = new CameraV1Controller(cameraController, this);
                    break;

                case camera2:
                    cameraController.backend = new Camera2Controller(cameraController, true, this);
                    break;
                case cameraX:
                    cameraController.backend = new CameraXController(cameraController, this);
                    break;

                // autoSelect uses CameraX only when isCamera2FixedFocus passes and none of the
                // three device checks match; otherwise it uses the Camera1 backend.
                case autoSelect:
                default:
                    if (isCamera2FixedFocus() && !DeviceFeedback.isSm900A()
                            && !DeviceFeedback.isHighEndSamsung()
                            && !DeviceFeedback.isLgV495()) {
                        cameraController.backend = new CameraXController(cameraController, this);
                    } else {
                        cameraController.backend = new CameraV1Controller(cameraController, this);
                    }
                    break;

            }

            // captureDecodedImage and captureFirstImage post to this handler; an earlier one is quit.
            if (saveThread != null) {
                saveThread.quit();
            }
            saveThread = new HandlerThread("SaveBitmap");
            saveThread.start();
            saveHandler = new Handler(saveThread.getLooper());

        }
    }

    /**
     * Maps a point on a preview frame onto the camera SurfaceView boundaries.
     */
    PointF mapPointToScreen(PointF mPoint) {
        RelativeLayout cameraPreview = (RelativeLayout) cameraController.getCameraPreview();

        int diffHeight = 0;
        int borderWidth = cameraPreview.getChildAt(0).getWidth();
        int borderHeight = cameraPreview.getChildAt(0).getHeight();

        WindowManager wm = (WindowManager) appContext.getSystemService(appContext.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (Exception e) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        int surfaceViewHeight = size.y;
        int visibleHeight = surfaceViewHeight - (surfaceViewHeight - cameraController.getCameraPreview().getMeasuredHeight());
        PreviewSize configSize = cameraController.previewSize;
        if (borderHeight > visibleHeight) {
            diffHeight = (int) ((borderHeight - visibleHeight) * 0.5);
        }

        // The conditional yields a float, so the division is done in floating point.
        float calibrator = (borderWidth <= borderHeight ? (float) borderWidth : borderHeight) / configSize.height;
        float xVal = mPoint.x * calibrator;
        float yVal = mPoint.y * calibrator;

        int axis = wm.getDefaultDisplay().getRotation();
        if (cameraController.getCameraFacing() == CameraController.CameraFacing.front) {
            switch (axis) {
                case 0:
                    return new PointF(borderWidth + yVal * -1.0f, xVal * -1.0f + borderHeight - diffHeight);
                case 1:
                    return new PointF(xVal * -1.0f + borderWidth, (yVal * -1.0f + borderHeight) * -1.0f - (borderHeight * -1 + diffHeight));
                case 2:
                    return new PointF(borderWidth + yVal * -1.0f, xVal - diffHeight);
                case 3:
                    return new PointF(xVal * 1.0f + 0.0f, (yVal * -1.0f + borderHeight) * 1.0f - diffHeight);
            }
        } else if (cameraController.getCameraFacing() == CameraController.CameraFacing.back) {
            switch (axis) {
                case 0:
                    return new PointF(borderWidth + yVal * -1.0f, xVal - diffHeight);
                case 1:
                    return new PointF(xVal * 1.0f + 0.0f, yVal * 1.0f - diffHeight);
                case 2:
                    return new PointF(borderWidth + yVal * -1.0f, xVal * -1.0f + borderHeight - diffHeight);
                case 3:
                    return new PointF(xVal * -1.0f + borderWidth, yVal * -1.0f - (borderHeight * -1 + diffHeight));
            }
        }
        return null;
    }

    //Method to post to the background thread
    void postToBackground(Runnable action) {
        // Posted work only runs while the background thread is alive; after stopBackgroundThread
        // the action is dropped and an error logged.
        if (null != backgroundHandler) {
            backgroundHandler.post(action);
        } else {
            Logger.error("CDL", "mBackgroundHandler is null!");
        }
    }

    void postDelayedToBackground(Runnable action, int delayMillis) {
        if (null != backgroundHandler) {
            backgroundHandler.postDelayed(action, delayMillis);
        } else {
            Logger.error("CDL", "mBackgroundHandler is null!");
        }
    }

    /**
     * A second call while the thread exists is only logged; the constructor makes the first call.
     */
    synchronized void startBackgroundThread() {
        Logger.debug("CDL", "startBackgroundThread()");
        if (null != backgroundThread) {
            Logger.error("CDL", "Background thread already started!");
            return;
        }

        // Background thread for camera work
        backgroundThread = new HandlerThread("CameraBackground", Process.THREAD_PRIORITY_BACKGROUND);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Started on demand by startDecoding and set back to null by stopDecoderThread, so a later
     * startDecoding makes a new one.
     */
    synchronized void startDecodeThread() {
        Logger.debug("CDL", "startDoDecodeBackgroundThread()");
        if (null != decoderThread) {
            Logger.error("CDL", "The DeDecode thread already started!");
            return;
        }
        decoderThread = new HandlerThread("DecodeBackground", Process.THREAD_PRIORITY_BACKGROUND);
        decoderThread.start();
        decoderHandler = new Handler(decoderThread.getLooper());
    }

    /**
     * Resetting captureCount lets capture mode first save another debug image in the new run.
     */
    synchronized void startDecoding() {
        Logger.debug("CDL", "startDecoding()");

        checkNotClosed();

        cameraController.captureCount = 0;
        decoding = true;
        cameraController.frameReady = 1;

        if (null == decoderHandler) {
            startDecodeThread();
        }
    }

    /**
     * Encoding methods. You can pass these values to {@link BarcodeScanner#setEncoding} to set the
     * character encoding for converting barcode data into text.
     */
    public enum EncodingType {
        ASCII,
        ISO8859_1,
        UTF8,
        UTF16,
        UTF16BE,
        UTF16LE,
        SHIFTJIS,
        HEX
    }

    /**
     * Image capture modes. You can pass these values to {@link BarcodeScanner#setImageCaptureMode(CaptureMode)}
     */

    public enum CaptureMode {
        disable,   // Do not save anything
        first,     // Save the first processed bitmap
        firstDecoded, // Save the first decoded bitmap
    }

    /**
     * image makes isImageMode true, which routes decode through the image branch and skips
     * camera-only steps.
     */
    public enum CaptureSource {
        camera, image;
    }

    /**
     * Draws a border through the four corner points of a decoded barcode.
     */
    private class CodeOverlayView extends View {
        float x1;
        float y1;
        float x2;
        float y2;
        float x3;
        float y3;
        float x4;
        float y4;
        float viewWidth;
        int viewHeight;
        int offsetY;
        Context context;

        /**
         * Only the first four points are kept, so the list must hold at least four; the width,
         * height and offset are stored with them.
         */
        public CodeOverlayView(Context context, List points, int width, int height, int offsetY, float scaleX, float scaleY) {
            super(context);
            setPoints(points);
            viewWidth = width;
            viewHeight = height;
            this.offsetY = offsetY;
            this.context = context;
        }

        /**
         * Draws a closed four-sided outline through the corners in order 1 to 2 to 3 to 4 and back
         * to 1, 10 px wide in the controller's overlay color.
         */
        private void drawBorder(Canvas canvas) {
            Paint paint = new Paint();
            paint.setColor(cameraController.getOverlayColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10.0f);
            Path path = new Path();
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);
            path.lineTo(x4, y4);
            path.lineTo(x1, y1);
            canvas.drawPath(path, paint);
        }

        private void setPoints(List points) {
            x1 = ((PointF) points.get(0)).x;
            y1 = ((PointF) points.get(0)).y;
            x2 = ((PointF) points.get(1)).x;
            y2 = ((PointF) points.get(1)).y;
            x3 = ((PointF) points.get(2)).x;
            y3 = ((PointF) points.get(2)).y;
            x4 = ((PointF) points.get(3)).x;
            y4 = ((PointF) points.get(3)).y;
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Draws nothing when the window service cannot be obtained.
            if ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE) == null) {
                return;
            }
            drawBorder(canvas);
        }
    }


}
