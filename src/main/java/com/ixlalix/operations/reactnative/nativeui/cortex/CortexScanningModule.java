/*
 * Gives JS commands that act on a mounted ScannerView found by its view tag: accept one or all
 * pending scan results, clear them, restart scanning, or release the scanner. Each command queues
 * a UIBlock, so the view lookup and the scanner call run only when the UI manager executes its
 * pending operations, after view operations queued earlier. Results go back through onResult.
 * Exceptions thrown inside a block reach onError with TAG and the method name prefixed, and this
 * includes a failed cast when the tag belongs to another view type. releaseScanner has no
 * callbacks.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.List;

public class CortexScanningModule extends ReactContextBaseJavaModule {
    /**
     * Prefixes both the log lines and the error strings sent to onError.
     */
    private static final String TAG = CortexScanningModule.class.getSimpleName();

    // This is the name the ReactNative application will use to import the module.
    @Override
    public String getName() {
        return "CortexScanningModule";
    }

    public CortexScanningModule(ReactApplicationContext context) {
        super(context);
    }

    @ReactMethod
    public void acceptBarcode(final int viewTag, final Callback onResult, final Callback onError) {
        Log.d(TAG, "acceptBarcode: " + viewTag);
        getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    // resolveView returns a plain View; the cast throws for other view types, and
                    // the catch below turns that into an onError call.
                    ScannerView view = (ScannerView) nativeViewHierarchyManager.resolveView(viewTag);
                    if (view != null) {
                        BarcodeData barcodeData = view.getCortexScanner().takePendingResult();
                        // notify the application that the barcode was accepted, it can now save/process results
                        if (barcodeData != null) {
                            // The event uses the viewTag that JS supplied, so JS receives it on
                            // the same component it addressed.
                            BarcodeReadEvent event = BarcodeReadEvent.obtain(viewTag, barcodeData);
                            getReactApplicationContext().getNativeModule(UIManagerModule.class)
                                    .getEventDispatcher()
                                    .dispatchEvent(event);
                        }
                        onResult.invoke();
                    }
                } catch (Exception e) {
                    onError.invoke(TAG + ".acceptBarcode() failed: " + e.getMessage());
                }
            }
        });
    }

    @ReactMethod
    public void acceptBarcodes(final int viewTag, final Callback onResult, final Callback onError) {
        Log.d(TAG, "acceptBarcodes: " + viewTag);
        getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    ScannerView view = (ScannerView) nativeViewHierarchyManager.resolveView(viewTag);
                    if (view != null) {
                        // The event keeps this list reference and serializes it only at dispatch,
                        // so any changes made to the list before then show up in what JS receives.
                        List<BarcodeData> pendingResultsList = view.getCortexScanner().getPendingResults();
                        // notify the application that the barcode was accepted, it can now save/process results
                        if (pendingResultsList != null) {
                            BarcodesReadEvent event = BarcodesReadEvent.obtain(viewTag, pendingResultsList);
                            getReactApplicationContext().getNativeModule(UIManagerModule.class)
                                    .getEventDispatcher()
                                    .dispatchEvent(event);
                        }
                    }
                    onResult.invoke();
                } catch (Exception e) {
                    onError.invoke(TAG + ".acceptBarcodes() failed: " + e.getMessage());
                }
            }
        });
    }

    @ReactMethod
    public void clearBarcodes(final int viewTag, final Callback onResult, final Callback onError) {
        Log.d(TAG, "clearBarcodes: " + viewTag);
        getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    ScannerView view = (ScannerView) nativeViewHierarchyManager.resolveView(viewTag);
                    if (view != null) {
                        view.getCortexScanner().clearPendingResults();
                    }
                    onResult.invoke();
                } catch (Exception e) {
                    onError.invoke(TAG + ".clearBarcodes() failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Releases the {@link BarcodeScannerHelper} of the {@link ScannerView} previously identified with the given viewTag.
     * @param viewTag the viewTag of the {@link ScannerView} whose resources must be released
     */
    @ReactMethod
    public void releaseScanner(final int viewTag) {
        Log.d(TAG, "releaseScanner with viewTag: " + viewTag);
        // Runs in a UI block like the other commands, so destroy is called only after view
        // operations queued earlier have been executed.
        getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    ScannerView view = (ScannerView) nativeViewHierarchyManager.resolveView(viewTag);
                    if (view != null) {
                        view.getCortexScanner().destroy();
                    }
                } catch (Exception e) {
                    // Failures are only printed; JS gets no signal that the release failed.
                    e.printStackTrace();
                }
            }
        });
    }

    @ReactMethod
    public void rescanBarcode(final int viewTag, final Callback onResult, final Callback onError) {
        Log.d(TAG, "rescan: " + viewTag);
        getReactApplicationContext().getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                try {
                    ScannerView view = (ScannerView) nativeViewHierarchyManager.resolveView(viewTag);
                    if (view != null) {
                        view.getCortexScanner().startScanning();
                    }
                    onResult.invoke();
                } catch (Exception e) {
                    onError.invoke(TAG + ".rescanBarcode() failed: " + e.getMessage());
                }
            }
        });
    }
}
