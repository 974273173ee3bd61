/*
 * Registers the CortexScannerView component. Each JS instance gets a new ScannerView, the two scan
 * events are exported as direct events, and each prop setter copies its value into the view's
 * ScannerConfiguration, its BarcodeScannerHelper, or both. Several props declare defaults in their
 * annotations, and React Native passes those defaults to the setter when JS removes the prop.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Maps the JS props of the CortexScannerView component onto ScannerConfiguration and the
 * BarcodeScannerHelper. Setters that change what the view shows call refreshState(); the others only update
 * the configuration.
 */
public class CortexScanningViewManager extends SimpleViewManager<ScannerView> {

    /**
     * Must equal the component name that JS uses for the native view, since getName returns it.
     */
    private static final String REACT_CLASS = "CortexScannerView";
    private final String TAG = CortexScanningViewManager.class.getSimpleName();


    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected ScannerView createViewInstance(ThemedReactContext reactContext) {
        // Called once for each mounted component; all the prop setters below act on the instance
        // returned here.
        return new ScannerView(reactContext);
    }


    /**
     * Each constant's string serves both as the event name sent with receiveEvent and as the JS
     * prop that registers for that event.
     */
    public enum EventType {
        EVENT_ON_BARCODE_READ("onBarcodeRead"),
        EVENT_ON_BARCODES_READ("onBarcodesRead");

        private final String eventName;

        EventType(String eventName) {
            this.eventName = eventName;
        }

        @Override
        public String toString() {
            return eventName;
        }
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Builds one entry per EventType, for example onBarcodeRead mapped to {registrationName:
        // onBarcodeRead}, so the onBarcodeRead prop of the same component receives the event;
        // direct events go only to the view whose tag was dispatched and do not bubble.
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        for (EventType event : EventType.values()) {
            builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
        }
        return builder.build();
    }

    @ReactProp(name = "acceptBarcodeButtonText")
    public void setAcceptBarcodeButtonText(ScannerView scannerView, String value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setOkText(value);
        scannerView.refreshState();
    }

    @ReactProp(name = "beepNativeEnabled")
    public void setBeepNativeEnabled(ScannerView scannerView, boolean value) {
        // the native beep is always enabled, the given value is ignored
        BarcodeScannerHelper cortexScanner = scannerView.getCortexScanner();
        cortexScanner.getDeviceFeedback().enableBeep(true);
    }

    /**
     * Only the configuration flag changes here; the scanner's device feedback is handled by
     * beepNativeEnabled.
     */
    @ReactProp(name = "beepSuccessEnabled")
    public void setBeepSuccessEnabled(ScannerView scannerView, boolean value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setBeepEnabled(value);
    }

    @ReactProp(name = "checkDigitEnabled")
    public void setCheckDigitEnabled(ScannerView scannerView, boolean value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setCheckDigitEnabled(value);
    }

    @ReactProp(name = "continuousScan")
    public void setContinuousScan(ScannerView scannerView, boolean value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setPaused(value);
        scannerView.refreshState();
    }

    /**
     * Removing the prop in JS passes 5000 again; the value is stored with no range check.
     */
    @ReactProp(name = "continuousScanIdleTimeout", defaultInt = 5000)
    public void setContinuousScanIdleTimeout(ScannerView scannerView, int value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setContinuousScanIdleTimeout(value);
    }

    /**
     * Removing the prop passes 50; the value is stored unchanged.
     */
    @ReactProp(name = "continuousScanInterval", defaultInt = 50)
    public void setContinuousScanInterval(ScannerView scannerView, int value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setContinuousScanInterval(value);
    }

    /**
     * A default of 0 is what the setter receives when JS removes the prop.
     */
    @ReactProp(name = "differentSymbolTimeout", defaultInt = 0)
    public void setDifferentSymbolTimeout(ScannerView scannerView, int value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setDifferentSymbolTimeout(value);
    }

    @ReactProp(name = "disabledBarcodes")
    public void setDisabledBarcodes(ScannerView scannerView, ReadableArray disabledBarcodes) {
        // Entries that are null or not supported by BarcodeScannerHelper are dropped without notice; only
        // the rest are stored and disabled. A removed prop (null array) leaves the list empty.
        List<String> disabledBarcodeTypes = new ArrayList<>();
        BarcodeScannerHelper cortexScanner = scannerView.getCortexScanner();
        // Example: an array holding a supported name, a null and an unknown name leaves a list
        // with one element.
        for (int i = 0; disabledBarcodes != null && i < disabledBarcodes.size(); i++) {
            String barcodeType = disabledBarcodes.getString(i);
            if (barcodeType != null && BarcodeScannerHelper.isSupportedBarcodeType(barcodeType)) {
                disabledBarcodeTypes.add(barcodeType);
            }
        }

        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        // The configuration gets the filtered list as its blacklist before the scanner turns those
        // types off, so both hold the same names.
        configuration.setBlacklist(disabledBarcodeTypes);
        cortexScanner.enableBarcodeTypes(disabledBarcodeTypes, false);
    }

    @ReactProp(name = "enableAllBarcodes")
    public void setEnableAllBarcodes(ScannerView scannerView, Boolean value) {
        // The boxed parameter lets a removed prop arrive as null, which counts as false.
        boolean enableAllBarcodesEnabled = value != null ? value : false;
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setEnableAllBarcodes(enableAllBarcodesEnabled);

        // only enables barcodes, nothing is disabled when set to false
        if (enableAllBarcodesEnabled) {
            BarcodeScannerHelper cortexScanner = scannerView.getCortexScanner();
            cortexScanner.enableMissingBarcodeTypes();
        }
    }

    @ReactProp(name = "enabledBarcodes")
    public void setEnabledBarcodes(ScannerView scannerView, ReadableArray enabledBarcodes) {
        BarcodeScannerHelper cortexScanner = scannerView.getCortexScanner();

        List<String> enabledBarcodeTypes = new ArrayList<>();
        for (int i = 0; enabledBarcodes != null && i < enabledBarcodes.size(); i++) {
            // Filtered the same way as disabledBarcodes: null and unsupported names are dropped,
            // and a null array stores an empty whitelist.
            String barcodeType = enabledBarcodes.getString(i);
            if (barcodeType != null && BarcodeScannerHelper.isSupportedBarcodeType(barcodeType)) {
                enabledBarcodeTypes.add(barcodeType);
            }
        }

        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setWhitelist(enabledBarcodeTypes);
        // The whitelist and the scanner's enabled types are set from the same filtered list;
        // passing true turns these types on.
        cortexScanner.enableBarcodeTypes(enabledBarcodeTypes, true);
    }

    @ReactProp(name = "filterGS1Identifier")
    public void setFilterGS1Identifier(ScannerView scannerView, boolean value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setFilterGS1Identifier(value);
    }

    @ReactProp(name = "highlightScannedBarcode", defaultBoolean = true)
    public void setHighlightScannedBarcode(ScannerView scannerView, boolean value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        // The prop is stored as the showOverlays flag, and it defaults to true when the prop is
        // removed.
        configuration.setShowOverlays(value);
    }

    @ReactProp(name = "hintText")
    public void setHintText(ScannerView scannerView, String value) {
        Log.d(TAG, "setHintText(text=" + value + ")");
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setHint(value);
        scannerView.refreshState();
    }

    @ReactProp(name = "manualScanningButton")
    public void setManualScanningButton(ScannerView scannerView, boolean value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        // Stored as the scan button's visibility, after which refreshState runs.
        configuration.setScanButtonVisible(value);
        scannerView.refreshState();
    }

    @ReactProp(name = "manualScanningButtonText")
    public void setManualScanningButtonText(ScannerView scannerView, String value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setScanText(value);
        scannerView.refreshState();
    }

    @ReactProp(name = "nativeUIItems", defaultBoolean = true)
    public void setNativeUIItems(ScannerView scannerView, boolean value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        // nativeUIItems controls the frame visibility flag and defaults to true.
        configuration.setFrameVisible(value);
        scannerView.refreshState();
    }

    @ReactProp(name = "regionOfInterest")
    public void setRegionOfInterest(ScannerView scannerView, ReadableArray roi) {
        List<Integer> roiList = new ArrayList<>();
        // Elements are read in JS order with getInt, so the array must hold numbers; the count is
        // passed to setRegion unchecked.
        for (int i = 0; i < roi.size(); i++) {
            Integer value = roi.getInt(i);
            if (value != null) {
                roiList.add(value);
            }
        }

        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setRegion(roiList);
        scannerView.refreshState();
    }

    @ReactProp(name = "rescanBarcodeButtonText")
    public void setRescanBarcodeButtonText(ScannerView scannerView, String value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setRescanText(value);
        scannerView.refreshState();
    }

    @ReactProp(name = "sameSymbolEnabled", defaultBoolean = true)
    public void setSameSymbolEnabled(ScannerView scannerView, boolean value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setSameSymbolEnabled(value);
    }

    /**
     * The timeout for repeated symbols is stored as the configuration's generic timeout, and 60000
     * is passed when JS removes the prop.
     */
    @ReactProp(name = "sameSymbolTimeout", defaultInt = 60000)
    public void setSameSymbolTimeout(ScannerView scannerView, int value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        configuration.setTimeout(value);
    }

    @ReactProp(name = "scanningWindowMode", defaultBoolean = true)
    public void setScanningWindowMode(ScannerView scannerView, boolean value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        // Defaults to true when the prop is removed.
        configuration.setScanningWindowMode(value);
    }

    @ReactProp(name = "userConfirmationRequired")
    public void setUserConfirmationRequired(ScannerView scannerView, boolean value) {
        ScannerConfiguration configuration = scannerView.getScannerConfiguration();
        // userConfirmationRequired is stored as the configuration's verbose flag.
        configuration.setVerbose(value);
    }

}
