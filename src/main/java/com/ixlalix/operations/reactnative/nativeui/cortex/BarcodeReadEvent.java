/*
 * Carries one BarcodeData to JS as the onBarcodeRead event. obtain reuses an instance from a pool
 * of up to three when one is free and otherwise creates one, then binds it to a view tag and a
 * barcode. dispatch turns the data into a map with target, barcodeValue, barcodeType and isGS1.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Event dispatched when a barcode was read.
 */
public class BarcodeReadEvent extends Event<BarcodeReadEvent> {
    private static final androidx.core.util.Pools.SynchronizedPool<BarcodeReadEvent> eventPool = new androidx.core.util.Pools.SynchronizedPool<>(3);

    private BarcodeData barcodeData;

    private BarcodeReadEvent() {
    }

    private void setUpEvent(int viewTag, BarcodeData barcodeData) {
        // init sets the base event's view tag and the barcode field is overwritten, so a reused
        // instance keeps nothing from its earlier use.
        super.init(viewTag);
        this.barcodeData = barcodeData;
    }

    public static BarcodeReadEvent obtain(int viewTag, BarcodeData barcodeData) {
        BarcodeReadEvent event = eventPool.acquire();
        if (event == null) {
            event = new BarcodeReadEvent();
        }
        event.setUpEvent(viewTag, barcodeData);
        return event;
    }

    private WritableMap serializeEventData() {
        WritableMap event = Arguments.createMap();
        event.putInt("target", this.getViewTag());
        event.putString("barcodeValue", barcodeData.getBarcodeValue());
        event.putString("barcodeType", barcodeData.getBarcodeType());
        event.putBoolean("isGS1", barcodeData.getIsGS1());
        return event;
    }

    @Override
    public String getEventName() {
        return CortexScanningViewManager.EventType.EVENT_ON_BARCODE_READ.toString();
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());
    }

    @Override
    public short getCoalescingKey() {
        // Events with equal barcode values share a key; the remainder keeps the sign of the hash,
        // so a hash of -40000 gives -7233, and keys stay within ±32766.
        return (short) (barcodeData.getBarcodeValue().hashCode() % Short.MAX_VALUE);
    }
}
