/*
 * Carries a list of scan results to JS as the onBarcodesRead event, pooled and set up the same way
 * as the single-barcode event. The list reference is kept as given and is serialized only when
 * dispatch runs, into a map with target and a barcodeData array.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.List;

/**
 * Event dispatched when barcodes were read.
 */
public class BarcodesReadEvent extends Event<BarcodesReadEvent> {
    private static final androidx.core.util.Pools.SynchronizedPool<BarcodesReadEvent> eventPool = new androidx.core.util.Pools.SynchronizedPool<>(3);

    private List<BarcodeData> barcodes;

    private BarcodesReadEvent() {
    }

    private void setUpEvent(int viewTag, List<BarcodeData> barcodes) {
        super.init(viewTag);
        this.barcodes = barcodes;
    }

    public static BarcodesReadEvent obtain(int viewTag, List<BarcodeData> barcodes) {
        BarcodesReadEvent event = eventPool.acquire();
        if (event == null) {
            event = new BarcodesReadEvent();
        }
        event.setUpEvent(viewTag, barcodes);
        return event;
    }

    private WritableMap serializeEventData() {
        WritableMap event = Arguments.createMap();
        event.putInt("target", this.getViewTag());
        WritableArray data = Arguments.createArray();
        // Each entry sends only the value and the type; the GS1 flag is not included here. An
        // empty list yields an empty array.
        for (BarcodeData barcode : barcodes) {
            WritableMap barcodeObject = Arguments.createMap();
            barcodeObject.putString("barcodeValue", barcode.getBarcodeValue());
            barcodeObject.putString("barcodeType", barcode.getBarcodeType());
            data.pushMap(barcodeObject);
        }
        event.putArray("barcodeData", data);
        return event;
    }

    @Override
    public String getEventName() {
        return CortexScanningViewManager.EventType.EVENT_ON_BARCODES_READ.toString();
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());
    }

    @Override
    public short getCoalescingKey() {
        // List.toString joins each BarcodeData.toString in order, so lists with the same entries
        // in the same order get the same key; an empty list hashes the string "[]".
        return (short) (barcodes.toString().hashCode() % Short.MAX_VALUE);
    }
}
