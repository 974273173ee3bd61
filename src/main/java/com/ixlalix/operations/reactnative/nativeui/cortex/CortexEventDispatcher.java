/*
 * Sends barcode results from a scanner view to JS. Each helper casts the view's context to
 * ReactContext. Then, on the native modules queue thread, it obtains a pooled event for the view's
 * id and hands it to the event dispatcher of UIManagerModule.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

import android.view.ViewGroup;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.List;

public class CortexEventDispatcher {

    public static void dispatchBarcodeRead(final ViewGroup view, final BarcodeData barcode) {
        ReactContext reactContext = (ReactContext) view.getContext();
        reactContext.runOnNativeModulesQueueThread(new Runnable() {
            @Override
            public void run() {
                // view.getId() is read when the task runs, so at that point the id must still be
                // the view's React tag.
                BarcodeReadEvent event = BarcodeReadEvent.obtain(view.getId(), barcode);
                reactContext.getNativeModule(UIManagerModule.class)
                        .getEventDispatcher()
                        .dispatchEvent(event);
            }
        });
    }

    public static void dispatchBarcodesRead(final ViewGroup view, final List<BarcodeData> barcodes) {
        ReactContext reactContext = (ReactContext) view.getContext();
        reactContext.runOnNativeModulesQueueThread(new Runnable() {
            @Override
            public void run() {
                BarcodesReadEvent event = BarcodesReadEvent.obtain(view.getId(), barcodes);
                reactContext.getNativeModule(UIManagerModule.class)
                        .getEventDispatcher()
                        .dispatchEvent(event);
            }
        });
    }
}
