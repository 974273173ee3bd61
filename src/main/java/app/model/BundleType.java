/*
 * Bundle kinds paired with the integer codes they are stored under.
 */
package app.model;

public enum BundleType {
    BUNDLE(1),
    ABSTRACTBUNDLE(2),
    FLOWBUNDLE(3);

    public final int value;

    BundleType(int i) {
        this.value = i;
    }

    /**
     * Linear scan over the three constants; a code outside 1 to 3 returns null rather than
     * throwing.
     */
    public static BundleType fromValue(int i) {
        for (BundleType type : values()) {
            if (type.value == i) {
                return type;
            }
        }
        return null;
    }
}
