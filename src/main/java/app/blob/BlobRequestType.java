/*
 * Blob operations with the integer codes they are stored under; fromValue maps a code back to its
 * constant.
 */
package app.blob;

public enum BlobRequestType {
    DOWNLOAD(1), UPLOAD(2), DELETE(3), DOWNLOAD_PATH(4);

    public final int value;

    BlobRequestType(int value) {
        this.value = value;
    }

    /** Null for an unknown or missing value. */
    public static BlobRequestType fromValue(Integer value) {
        if (value != null) {
            for (BlobRequestType type : values()) {
                // The Integer is unboxed for the comparison; for example 2 gives UPLOAD and 5
                // falls through to null.
                if (type.value == value) {
                    return type;
                }
            }
        }
        return null;
    }
}
