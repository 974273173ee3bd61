/*
 * Value kinds with integer codes 1 to 6, and fromCode maps a code back to its constant.
 */
package app.model;

public enum ValueType {
    INT(1),
    FLOAT(2),
    STRING(3),
    BOOLEAN(4),
    ANY(5),
    BLOB_BASE64(6);

    public final int code;

    ValueType(int i) {
        this.code = i;
    }

    /**
     * Code 0, negative codes and anything above 6 return null, so the result needs a null check.
     */
    public static ValueType fromCode(int i) {
        switch (i) {
            case 1:
                return INT;
            case 2:
                return FLOAT;
            case 3:
                return STRING;
            case 4:
                return BOOLEAN;
            case 5:
                return ANY;
            case 6:
                return BLOB_BASE64;
            default:
                return null;
        }
    }
}
