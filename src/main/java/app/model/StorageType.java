/*
 * Two storage kinds with fixed integer codes: STANDARD is 0 and MASTERDATA is 1.
 */
package app.model;

public enum StorageType {
    STANDARD(0),
    MASTERDATA(1);

    public final int code;

    StorageType(int i) {
        this.code = i;
    }
}
