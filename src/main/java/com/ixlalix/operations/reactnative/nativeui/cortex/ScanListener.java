/*
 * Two callbacks through which decoded barcode data is passed to a listener.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

public interface ScanListener {
   void onBarcodeEmitted(BarcodeData data);
   void onBarcodeRead(BarcodeData data);
}
