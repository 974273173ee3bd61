/*
 * Holds one scan result (its value, type name and GS1 flag), set once in the constructor and read
 * by the barcode events when they are serialized.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

public class BarcodeData {
    private String barcodeValue;
    private String barcodeType;
    private boolean isGS1;

    public BarcodeData(String barcodeValue, String barcodeType, boolean isGS1) {
        this.barcodeValue = barcodeValue;
        this.barcodeType = barcodeType;
        this.isGS1 = isGS1;
    }

    public String getBarcodeType() {
        return barcodeType;
    }

    public String getBarcodeValue() {
        return barcodeValue;
    }

    /**
     * Boxes the primitive flag, so the result is never null.
     */
    public Boolean getIsGS1() {
        return isGS1;
    }

    @Override
    public String toString() {
        return "BarcodeData=[barcodeValue=" + barcodeValue +
                ", barcodeType=" + barcodeType +
                ", isGS1=" + isGS1 + "]";
    }
}
