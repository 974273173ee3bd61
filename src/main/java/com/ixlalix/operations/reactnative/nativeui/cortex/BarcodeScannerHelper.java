/*
 * Connects a React Native host to a camera barcode engine: it sets up the scanner, camera,
 * feedback and license singletons, switches symbologies on or off, and hands decoded reads to a
 * ScanListener. A read enters through onResults and goes to onBarcodeDecoded, which stops decoding
 * and preview and may drop repeats via SameSymbolFilter. It then passes the read to
 * handleDecodedBarcode, which builds a BarcodeData and delivers it. In verbose sessions the read
 * is posted to the main looper and also buffered in pendingResult or pendingResults; otherwise
 * onBarcodeEmitted is called directly. License activation and the host pause/resume callbacks
 * start and stop the camera, with paused and pausedByHost choosing what a resume does.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import util.PermissionUtils;
import app.settings.DeviceInfoProvider;
import app.db.StoreException;
import app.camera.BarcodeScanner;
import app.camera.CameraController;
import decoder.DecodeResult;
import app.camera.DeviceFeedback;
import app.camera.LicenseInfo;
import app.camera.LicenseManager;
import app.camera.BarcodeListener;
import app.camera.LicenseManager2;
import license.LicenseCallback;
import callback.ScanCallback;
import logging.Logger;
import barcode.symbology.CodabarConfig;
import barcode.symbology.Code11Config;
import barcode.symbology.Code128Config;
import barcode.symbology.Code32Config;
import barcode.symbology.Code39Config;
import barcode.symbology.Code93Config;
import barcode.symbology.Ean13Config;
import barcode.symbology.Ean8Config;
import barcode.symbology.GS1DataBar14Config;
import barcode.symbology.HongKong2Of5Config;
import barcode.symbology.Iata2Of5Config;
import barcode.symbology.Interleaved2Of5Config;
import barcode.symbology.Matrix2Of5Config;
import barcode.symbology.MsiPlesseyConfig;
import barcode.symbology.Nec2Of5Config;
import barcode.symbology.PlesseyConfig;
import barcode.symbology.Straight2Of5Config;
import barcode.symbology.TelepenConfig;
import barcode.symbology.TriopticConfig;
import barcode.symbology.UpcaConfig;
import barcode.symbology.UpceConfig;
import matrix.AztecConfig;
import matrix.DataMatrixConfig;
import matrix.DotCodeConfig;
import matrix.GridMatrixConfig;
import matrix.HanXinConfig;
import matrix.MaxiCodeConfig;
import matrix.QRCodeConfig;
import postal.AustraliaPostConfig;
import postal.CanadaPostConfig;
import postal.DutchPostConfig;
import postal.JapanPostConfig;
import postal.KoreaPostConfig;
import postal.RoyalMailConfig;
import postal.UpuTagConfig;
import postal.IntelligentMailConfig;
import postal.PlanetConfig;
import postal.PostnetConfig;
import app.cloud.CloudManager;
import stacked.CodablockFConfig;
import stacked.Code49Config;
import stacked.CompositeConfig;
import stacked.Pdf417Config;

/**
 * The engine calls back through onResults and onLicenseStatus, and React Native calls the onHost*
 * lifecycle methods, so most state changes arrive from outside rather than from direct calls.
 */
public class BarcodeScannerHelper implements LicenseCallback, ScanCallback, LifecycleEventListener {


    private final String logTag = BarcodeScannerHelper.class.getSimpleName();
    private final Context context;
    private BeepPlayer beepPlayer;
    /**
     * When true, the runnable from scheduleDecoderStart starts the preview but not the decoder;
     * onHostPause, onHostResume and setPaused write it.
     */
    private boolean paused = false;
    private DeviceFeedback deviceFeedback;
    private SameSymbolFilter duplicateFilter;
    /**
     * Supplies the verbose, paused, same-symbol, interval, scan-button and blacklist settings that
     * decoding and delivery read; it is built in initScanner.
     */
    private ScannerConfiguration session;
    private CameraController cameraController;
    private BarcodeScanner scanner;
    private LicenseManager reader;
    private LicenseManager2 license;
    /**
     * Holds the first/last-seen times widened by initScanTimeRange and the customer id and license
     * key passed to the license check.
     */
    private DeviceInfoProvider scanTimer;
    private ScanListener listener;
    /**
     * Single latest result of a verbose, non-paused session, drained by takePendingResult;
     * pendingResults below collects reads of a verbose paused session and is drained by
     * getPendingResults.
     */
    private BarcodeData pendingResult;
    private ReactContext reactContext;
    private List<BarcodeData> pendingResults;
    private Handler mainHandler;
    /**
     * Set by onHostPause and cleared by onHostResume, so only a resume that follows a host pause
     * takes the direct restart path.
     */
    private boolean pausedByHost = false;
    /**
     * Last view returned by startPreview through restartPreview or onHostResume; the runnable from
     * scheduleDecoderStart does not update it.
     */
    private View previewView;


    /**
     * scanTimer must be assigned before initScanTimeRange and initScanner, because both read it.
     * mainHandler and pendingResults must exist before initScanner starts the license check, whose
     * callback can lead to posted deliveries.
     */
    public BarcodeScannerHelper(ReactContext context) {
        this.context = context;
        scanTimer = CloudManager.getInstance().getLoginState();
        this.reactContext = context;
        mainHandler = new Handler(Looper.getMainLooper());
        pendingResults = new ArrayList<>();
        initScanTimeRange();
        initScanner();
        this.reactContext.addLifecycleEventListener(this);
    }

    /**
     * For dataMatrix the type is renamed to "SymbologyType_DataMatrix"; every other symbology
     * keeps the engine's name. When the license manager is enabled, the first three characters are
     * treated as a code identifier and removed. For example, "]d2010" becomes "010", while a
     * three-character string is kept whole.
     */
    private void handleDecodedBarcode(String data, String symbologyType) {
        String type = symbologyType;
        if (symbologyType.equals(BarcodeListener.SymbologyType.dataMatrix.name()))
            type = "SymbologyType_DataMatrix";

        BarcodeData barcodeData;
        if (license.isEnabled()) {

            // The GS1 flag is true only for a dataMatrix read starting "]d2" or a QR read starting
            // "]Q3"; every other prefix and type gives false.
            boolean isGs1Code = (symbologyType.equals(BarcodeListener.SymbologyType.dataMatrix.name()) && data.startsWith("]d2"))
                    || (symbologyType.equals(BarcodeListener.SymbologyType.qrCode.name()) && data.startsWith("]Q3"));
            // strip the code identifier
            if (data.length() >= 4)
                barcodeData = new BarcodeData(data.substring(3), type, isGs1Code);
            else
                barcodeData = new BarcodeData(data, type, isGs1Code);

        } else {

            barcodeData = new BarcodeData(data, type, false);
        }


        // The single slot is cleared on every read, so after a paused-session read it is empty and
        // only the list holds the result.
        pendingResult = null;
        BarcodeData emitted = barcodeData;
        if (session.isVerbose()) {
            if (session.isPaused())
                pendingResults.add(emitted);
            else
                pendingResult = emitted;

            // Delivery is posted to the main looper, so the listener runs on the UI thread
            // whichever thread decoded. The listener is read when the post runs, not when it is
            // queued, and the result is dropped if it has been cleared by then.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onBarcodeRead(emitted);
                }
            });
        } else {
            // In a non-verbose session nothing is buffered, and the listener runs synchronously on
            // whatever thread delivered onResults.
            if (listener != null)
                listener.onBarcodeEmitted(emitted);
        }
        session.isSingleShot();
    }

    /**
     * Runs on the activity's UI thread; stopping first lets startPreview begin from a stopped
     * camera, and the new view is kept for getPreviewView.
     */
    private void restartPreview() {

        reactContext.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                cameraController.stopPreview();
                previewView = cameraController.startPreview();
            }
        });

    }

    /**
     * Widens the recorded range so that it includes the current time. For example, with firstSeen
     * 1000, lastSeen 2000 and now 3000, firstSeen stays 1000 and lastSeen becomes 3000. A
     * StoreException is swallowed, so the steps after the failing call are skipped.
     */
    private void initScanTimeRange() {
        try {
            CloudManager.getInstance().getCloudSettings().resetState();
            Long now = System.currentTimeMillis();
            Long firstSeen = this.scanTimer.getFirstSeen();
            Long lastSeen = this.scanTimer.getLastSeen();
            this.scanTimer.setFirstSeen(Math.min(firstSeen, now));
            this.scanTimer.setLastSeen(Math.max(lastSeen, now));
        } catch (StoreException e) {
        }
    }

    /**
     * Turns decoding on, enables the license manager so handleDecodedBarcode strips code
     * identifiers, and locks focus only if it is not already locked.
     */
    private void enableScanning() {
        // allow scanning
        scanner.setDecodingActive(true);
        license.setEnabled(true);

        if (!cameraController.isFocusLocked())
            cameraController.setFocusLocked(true);
    }

    /**
     * Used on host pause; it releases focus only when it is locked, mirroring enableScanning.
     */
    private void unlockFocus() {

        if (cameraController.isFocusLocked())
            cameraController.setFocusLocked(false);
    }

    /**
     * The filter is rebuilt once session exists, so that the duplicate check reads the real
     * configuration. A decode limit of 1 with multi-read off makes onResults see one result at a
     * time, and decoded bytes are read as ISO-8859-1. The license check runs last, so all
     * symbology settings are in place before onLicenseStatus can enable scanning.
     */
    private void initScanner() {

        beepPlayer = new BeepPlayer();
        duplicateFilter = new SameSymbolFilter(session);
        scanner = BarcodeScanner.getInstance(context);
        scanner.setCallback(this);
        license = LicenseManager2.getInstance(context);
        reader = LicenseManager.getInstance(context);
        cameraController = CameraController.getInstance(context);
        cameraController.setAutoExposure(true);
        scanner.setCaptureSource(BarcodeScanner.CaptureSource.camera);
        scanner.setDebugMode(true);
        scanner.setMultiReadMode(false);
        scanner.setRepeatCheckEnabled(false);
        scanner.setAdvancedMode(true);
        scanner.setImageCaptureMode(BarcodeScanner.CaptureMode.disable);
        scanner.setDecodeLimit(1);
        scanner.setEncoding(StandardCharsets.ISO_8859_1.name());
        deviceFeedback = DeviceFeedback.getInstance(context);
        deviceFeedback.enableVibrate(true);
        deviceFeedback.enableBeep(true);
        session = new ScannerConfiguration(this);
        duplicateFilter = new SameSymbolFilter(session);
        this.reactContext.addLifecycleEventListener(this);
        // start with every barcode type turned off
        disableAllBarcodeTypes();
        // activate device for license key
        reader.setCustomerId(scanTimer.getCustomerId());
        reader.checkLicense(scanTimer.getLicenseKey(), this);
    }

    /**
     * Case-sensitive match against the BarcodeType constant names; a null or unknown name returns
     * false. Callers can use it to avoid the exception that enableBarcodeType throws for unknown
     * names.
     */
    public static boolean isSupportedBarcodeType(String barcodeType) {
        BarcodeType[] barCodes = BarcodeType.values();
        for (int i = 0; i < barCodes.length; i++) {
            BarcodeType type = barCodes[i];
            if (type.name().equals(barcodeType))
                return true;
        }
        return false;
    }

    /**
     * The paused flag is read when the posted runnable runs, not when it is queued, so a setPaused
     * call in between still takes effect. The preview is always restarted, but its returned view
     * is not stored.
     */
    private void scheduleDecoderStart() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraController.startPreview();
                if (!paused) startDecoder();
            }
        });
    }

    /**
     * Decoding and preview are stopped before anything else, so the engine stops producing reads
     * while this one is handled. A failure there is logged and handling continues.
     */
    public void onBarcodeDecoded(String barcode, String symbologyType) {

        new StringBuilder().append("onReceivedDecodedData: ").append(barcode).append(" symbologyType:").append(symbologyType);
        try {
            stopDecoder();
            stopPreview();
        } catch (Exception e) {
            Log.e(logTag, "Error in receivedDecodedData-stopDecoder()");
        }
        // In a paused session this thread is blocked for getContinuousScanInterval() milliseconds before
        // decoding restarts. For example, a value of 800 holds the calling thread for 800 ms.
        if (session.isPaused()) {
            // The duplicate filter is consulted only when isSameSymbolEnabled() is true; otherwise
            // every read is handled.
            if (session.isSameSymbolEnabled() && duplicateFilter.isDuplicate(barcode)) {
                Log.e(logTag, "Ignoring barcode (same symbol timeout)");
            } else {
                handleDecodedBarcode(barcode, symbologyType);
            }
            // wait before restarting the decoder so the same barcode is not read again right away
            SystemClock.sleep(session.getContinuousScanInterval());
            try {
                startDecoder();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(logTag, "Error in onBarcodeRead-startDecoder()");
            }
        } else {
            // startDecoder only reactivates decoding; the preview stopped above is not restarted
            // on this path.
            if (session.isSameSymbolEnabled() && duplicateFilter.isDuplicate(barcode)) {
                Log.e(logTag, "Ignoring barcode (same symbol timeout)");
                // restart the decoder
                try {
                    startDecoder();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(logTag, "Error in onBarcodeRead-startDecoder()");
                }
                return;
            }
            // An accepted read here leaves decoding and preview stopped. Scanning resumes only
            // through startScanning, onHostResume or a license activation.
            handleDecodedBarcode(barcode, symbologyType);

        }
    }

    @Override
    public void onHostDestroy() {
        destroy();
    }

    /**
     * Each step has its own try, so a failing beep release does not skip closing the scanner.
     * scanner.close runs later on the main looper, after runnables already queued there, so an
     * exception it throws is not caught by this try.
     */
    public void destroy() {

        reactContext.removeLifecycleEventListener(this);
        try {
            beepPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    scanner.close();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null listener makes onResults drop every result; posts already queued read the field again
     * when they run.
     */
    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Affects only the next runnable from scheduleDecoderStart and onHostResume's choice; it does
     * not stop decoding that is already active.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Reactivates decoding only; the preview, focus and license state are left as they are.
     */
    public void startDecoder() {
        Logger.debug(logTag, "startDecoder()");

        scanner.setDecodingActive(true);
    }

    /**
     * Below API 23 the camera permission is granted at install, so no runtime check is needed.
     * Without the permission nothing is scheduled and no error is reported.
     */
    public void startScanning() {
        Logger.debug(logTag, "startScanning()");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionUtils.hasPermission(context, Manifest.permission.CAMERA)) {
            scheduleDecoderStart();
        }
    }

    public void stopPreview() {
        Logger.debug(logTag, "stopCameracPreview()");

        cameraController.stopPreview();
    }

    public void stopDecoder() {
        Logger.debug(logTag, "stopDecoder()");

        scanner.setDecodingActive(false);
    }

    /**
     * Stops both decoding and preview; it is package-private, unlike the separate public
     * stopDecoder and stopPreview.
     */
    void stopScanning() {
        Logger.debug(logTag, "stopScanning()");

        scanner.setDecodingActive(false);
        cameraController.stopPreview();
    }

    /**
     * Only the first result is looked at, and only when its status is success; an empty array, a
     * failed status or a null listener leaves decoding and preview untouched.
     */
    @Override
    public void onResults(DecodeResult[] decodeResults) {
        if (listener != null) {
            if (decodeResults.length > 0) {
                DecodeResult result = decodeResults[0];
                if (result.status == DecodeResult.Status.success) {
                    onBarcodeDecoded(result.barcodeData, result.symbologyName);
                }
            }
        }
    }

    /**
     * Only an activated license restarts the preview and enables scanning. An expired license and
     * every other status show a Toast and leave scanning off.
     */
    @Override
    public void onLicenseStatus(LicenseInfo licenseInfo) {

        switch (licenseInfo.status) {

            case activated:
                restartPreview();
                enableScanning();
                break;
            case expired:
                Toast.makeText(context, "BarcodeScanning License expired. Please contact your system administrator.", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(context, "BarcodeScanning License invalid. Please contact your system administrator.", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onError(int i) {

    }

    @Override
    public void onMessage(String s) {

    }

    /**
     * Empties only the paused-session list; the single pendingResult slot is left as it is.
     */
    public void clearPendingResults() {
        pendingResults.clear();
    }

    public void resetDuplicateFilter() {
        duplicateFilter.reset();
    }

    /**
     * Every BarcodeType passes through enableBarcodeType, so the per-type sub-settings such as
     * checksum and minimum length are written as well, because those calls do not depend on the
     * flag.
     */
    public void disableAllBarcodeTypes() {
        BarcodeType[] barCodes = BarcodeType.values();
        for (int i = 0; i < barCodes.length; i++) {
            BarcodeType type = barCodes[i];
            enableBarcodeType(type.name(), false);
        }
    }

    /**
     * Enables every type whose name is not in the session blacklist; blacklisted types are not
     * switched off and keep whatever state they had.
     */
    public void enableMissingBarcodeTypes() {
        BarcodeType[] barCodes = BarcodeType.values();
        for (int i = 0; i < barCodes.length; i++) {
            BarcodeType type = barCodes[i];
            if (session.getBlacklist().contains(type.name()))
                continue;

            enableBarcodeType(type.name(), true);
        }
    }

    /**
     * Sets both flags so onHostResume takes the direct restart path. Preview stops and focus
     * unlocks, but the decoder's active flag is not changed here.
     */
    @Override
    public void onHostPause() {
        paused = true;
        pausedByHost = true;
        cameraController.stopPreview();
        unlockFocus();
    }

    @Override
    public void onHostResume() {
        // paused becomes true when the scan button is visible and false otherwise; it gates only
        // the scheduled path below.
        paused = session.isScanButtonVisible() ? true : false;

        // The direct path restarts the preview and enables decoding regardless of the paused value
        // just computed.
        if (pausedByHost) {
            previewView = cameraController.startPreview();
            enableScanning();
            pausedByHost = false;
        } else {
            // restart the preview and the decoder
            scheduleDecoderStart();
        }
    }

    /**
     * Settings are written through the context per symbology. BarcodeType.valueOf throws
     * IllegalArgumentException for a name that is not a constant, so only null names and a null
     * context return quietly. Sub-settings such as checksums are written whether enabling or
     * disabling.
     */
    public void enableBarcodeType(String barcodeType, boolean enabled) {
        if (context == null || barcodeType == null)
            return;

        new StringBuilder().append("enableBarcodeType: ").append(barcodeType).append(" enabled=").append(enabled);

        switch (BarcodeType.valueOf(barcodeType)) {
            case australia_post: {
                AustraliaPostConfig config = new AustraliaPostConfig();
                config.setEnabled(context, enabled);
                break;
            }
            case aztec: {
                AztecConfig config = new AztecConfig();
                config.setEnabled(context, enabled);

                config.setMode(context, AztecConfig.Mode.either);
                // Inverted symbols are enabled for Aztec regardless of the enabled flag.
                config.setInverted(context, true);
                break;
            }
            case canada_post: {
                CanadaPostConfig config = new CanadaPostConfig();
                config.setEnabled(context, enabled);
                break;
            }
            case codabar: {
                CodabarConfig config = new CodabarConfig();
                config.setEnabled(context, enabled);
                break;
            }
            case codablockf: {
                CodablockFConfig config = new CodablockFConfig();
                config.setEnabled(context, enabled);
                break;
            }
            case code11: {
                Code11Config config = new Code11Config();
                config.setEnabled(context, enabled);
                config.setChecksum(context, Code11Config.Code11Checksum.disable);
                config.setStripChecksum(context, false);
                break;
            }
            case code128: {
                Code128Config config = new Code128Config();
                config.setEnabled(context, enabled);
                // A minimum length of 1 accepts any non-empty Code 128 read; Code 39, Code 93,
                // IATA and MSI Plessey below use the same limit.
                config.setMinimumLength(context, 1);
                break;
            }
            case code32: {
                Code32Config config = new Code32Config();
                config.setEnabled(context, enabled);
                break;
            }
            case code39: {
                Code39Config config = new Code39Config();
                config.setEnabled(context, enabled);
                config.setMinimumLength(context, 1);
                config.setFullAscii(context, false);
                config.setChecksum(context, Code39Config.Code39Checksum.disable);
                break;
            }
            case code49: {
                Code49Config config = new Code49Config();
                config.setEnabled(context, enabled);
                break;
            }
            case code93: {
                Code93Config config = new Code93Config();
                config.setEnabled(context, enabled);
                config.setMinimumLength(context, 1);
                break;
            }
            case composite_code: {
                CompositeConfig config = new CompositeConfig();
                config.setEnabled(context, enabled);
                // The CC-A, CC-B and CC-C component flags follow the main flag, so composite codes
                // are switched as a whole.
                config.setCcaEnabled(context, enabled);
                config.setCcbEnabled(context, enabled);
                config.setCccEnabled(context, enabled);
                break;
            }
            case data_matrix: {
                DataMatrixConfig config = new DataMatrixConfig();
                config.setEnabled(context, enabled);
                config.setMode(context, DataMatrixConfig.Mode.either);
                // Rectangular and square Data Matrix forms follow the enabled flag together with
                // the main flag.
                config.setRectangularEnabled(context, enabled);
                config.setSquareEnabled(context, enabled);
                break;
            }
            case dot_code: {
                DotCodeConfig config = new DotCodeConfig();
                config.setEnabled(context, enabled);
                config.setStackedEnabled(context, enabled);
                config.setMode(context, DotCodeConfig.Mode.either);
                break;
            }
            case dutch_post: {
                DutchPostConfig config = new DutchPostConfig();
                config.setEnabled(context, enabled);
                break;
            }
            case ean13: {
                Ean13Config config = new Ean13Config();
                config.setEnabled(context, enabled);
                config.setSupplement2Digit(context, false);
                config.setSupplement5Digit(context, false);
                config.setSupplementAddSpace(context, false);
                config.setSupplementRequired(context, false);
                break;
            }
            case ean8: {
                Ean8Config config = new Ean8Config();
                config.setEnabled(context, enabled);
                config.setSupplement2Digit(context, false);
                config.setSupplement5Digit(context, false);
                config.setSupplementAddSpace(context, false);
                config.setSupplementRequired(context, false);
                break;
            }
            case grid_matrix: {
                GridMatrixConfig config = new GridMatrixConfig();
                config.setEnabled(context, enabled);
                config.setRotated(context, true);
                config.setMode(context, GridMatrixConfig.Mode.either);
                break;
            }
            case gs1_databar: {
                GS1DataBar14Config config = new GS1DataBar14Config();
                // GS1 DataBar has no single switch here; each decoding variant is set to the
                // enabled flag instead.
                config.setAllDecoding(context, enabled);
                config.setOmniTruncatedDecoding(context, enabled);
                config.setStackedDecoding(context, enabled);
                config.setLimitedDecoding(context, enabled);
                config.setExpandedDecoding(context, enabled);
                config.setExpandedDecoding(context, enabled);
                break;
            }
            case hanxin_code: {
                HanXinConfig config = new HanXinConfig();
                config.setEnabled(context, enabled);
                break;
            }
            case hong_kong_2_of_5: {
                HongKong2Of5Config config = new HongKong2Of5Config();
                config.setEnabled(context, enabled);
                config.setChecksum(context, HongKong2Of5Config.HongKong2Of5Checksum.disable);
                break;
            }
            case iata_2_of_5: {
                Iata2Of5Config config = new Iata2Of5Config();
                config.setEnabled(context, enabled);
                config.setMinimumLength(context, 1);
                config.setChecksum(context, Iata2Of5Config.ChecksumMode.disable);
                break;
            }
            case interleaved_2_of_5: {
                Interleaved2Of5Config config = new Interleaved2Of5Config();
                config.setEnabled(context, enabled);
                config.setRejectPartialDecode(context, false);
                config.setQuietZone(context, false);
                config.setLengthPlusQuietZone(context, 8);
                config.setChecksum(context, Interleaved2Of5Config.ChecksumMode.disable);
                break;
            }
            case japan_post: {
                JapanPostConfig config = new JapanPostConfig();
                config.setEnabled(context, enabled);
                break;
            }
            case korea_post: {
                KoreaPostConfig config = new KoreaPostConfig();
                config.setEnabled(context, enabled);
                break;
            }
            case matrix_2_of_5: {
                Matrix2Of5Config config = new Matrix2Of5Config();
                config.setEnabled(context, enabled);
                config.setChecksum(context, Matrix2Of5Config.ChecksumMode.disable);
                break;
            }
            case maxi_code: {
                MaxiCodeConfig config = new MaxiCodeConfig();
                config.setEnabled(context, enabled);
                break;
            }
            // Only the MicroPDF417 flag is set on a Pdf417Config, so pdf417 and micropdf417 are
            // switched independently.
            case micropdf417: {
                Pdf417Config config = new Pdf417Config();
                config.setMicroPdf417Enabled(context, enabled);
                break;
            }
            // Only the Micro QR flag is touched, so qr_code and microqr are switched independently.
            case microqr: {
                QRCodeConfig config = new QRCodeConfig();
                config.setMicroQrEnabled(context, enabled);
                break;
            }
            case msi_plessey: {
                MsiPlesseyConfig config = new MsiPlesseyConfig();
                config.setEnabled(context, enabled);
                config.setMinimumLength(context, 1);
                config.setChecksum(context, MsiPlesseyConfig.ChecksumMode.disable);
                break;
            }
            case nec_2_of_5: {
                Nec2Of5Config config = new Nec2Of5Config();
                config.setEnabled(context, enabled);
                config.setChecksum(context, Nec2Of5Config.ChecksumMode.disable);
                break;
            }
            case pdf417: {
                Pdf417Config config = new Pdf417Config();
                config.setEnabled(context, enabled);
                break;
            }
            case plessey: {
                PlesseyConfig config = new PlesseyConfig();
                config.setEnabled(context, enabled);
                break;
            }
            case qr_code: {
                QRCodeConfig config = new QRCodeConfig();
                // Model 1, Model 2 and the main QR flag all follow enabled, so disabling qr_code
                // turns off both models.
                config.setModel1Enabled(context, enabled);
                config.setModel2Enabled(context, enabled);
                config.setEnabled(context, enabled);
                config.setMode(context, QRCodeConfig.Mode.either);
                break;
            }
            case royal_mail: {
                RoyalMailConfig config = new RoyalMailConfig();
                config.setEnabled(context, enabled);
                break;
            }
            case straight_2_of_5: {
                Straight2Of5Config config = new Straight2Of5Config();
                config.setEnabled(context, enabled);
                config.setChecksum(context, Straight2Of5Config.ChecksumMode.disable);
                break;
            }
            case telepen: {
                TelepenConfig config = new TelepenConfig();
                config.setEnabled(context, enabled);
                break;
            }
            case trioptic: {
                TriopticConfig config = new TriopticConfig();
                config.setEnabled(context, enabled);
                break;
            }
            case upca: {
                UpcaConfig config = new UpcaConfig();
                config.setEnabled(context, enabled);
                config.setSupplement2Digit(context, false);
                config.setSupplement5Digit(context, false);
                config.setSupplementAddSpace(context, false);
                config.setSupplementRequired(context, false);
                break;
            }
            case upce: {
                UpceConfig config = new UpceConfig();
                config.setEnabled(context, enabled);
                config.setSupplement2Digit(context, false);
                config.setSupplement5Digit(context, false);
                config.setSupplementAddSpace(context, false);
                config.setSupplementRequired(context, false);
                // UPC-E expansion is kept off, so reads are not expanded to UPC-A form.
                config.setExpansion(context, false);
                break;
            }
            case upu: {
                UpuTagConfig config = new UpuTagConfig();
                config.setEnabled(context, enabled);
                break;
            }
            case usps_intelligent_mail: {
                IntelligentMailConfig config = new IntelligentMailConfig();
                config.setEnabled(context, enabled);
                break;
            }
            case usps_planet: {
                PlanetConfig config = new PlanetConfig();
                config.setEnabled(context, enabled);
                break;
            }
            case usps_postnet: {
                PostnetConfig config = new PostnetConfig();
                config.setEnabled(context, enabled);
                break;
            }
            // BarcodeType constants without a case here are accepted without changing any setting.
            default:
                break;
        }

    }

    /**
     * A null list is ignored. An unknown name throws from enableBarcodeType partway through,
     * leaving the earlier names already applied.
     */
    public void enableBarcodeTypes(List<String> barcodes, boolean enabled) {
        if (context == null || barcodes == null)
            return;

        for (String codeType : barcodes) {
            enableBarcodeType(codeType, enabled);
        }
    }

    public DeviceFeedback getDeviceFeedback() {
        return deviceFeedback;
    }

    /**
     * Null until restartPreview or the host-resume path has stored a preview view.
     */
    public View getPreviewView() {
        return previewView;
    }

    /**
     * Null when the slot is empty. The returned copy always has the GS1 flag false, and the slot
     * is emptied.
     */
    public BarcodeData takePendingResult() {
        if (pendingResult == null)
            return null;
        BarcodeData barcodeData = new BarcodeData(pendingResult.getBarcodeValue(), pendingResult.getBarcodeType(), false);
        pendingResult = null;
        return barcodeData;
    }

    /**
     * Returns a copy of the buffered reads and empties the buffer; for example, three buffered
     * reads give a list of 3, and a second call returns an empty list.
     */
    public List<BarcodeData> getPendingResults() {
        List<BarcodeData> forEmit = new ArrayList<>();
        forEmit.addAll(pendingResults);
        pendingResults.clear();
        return forEmit;

    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Changes made through the returned object are seen by the next read, since
     * handleDecodedBarcode and onBarcodeDecoded query it on every result.
     */
    public ScannerConfiguration getSession() {
        return session;
    }


}
