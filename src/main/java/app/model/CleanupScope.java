/*
 * Cleanup scopes paired with the integer codes 0 to 3 they are exchanged as.
 */
package app.model;

public enum CleanupScope {
    CURRENTUSER(0),
    CURRENTAPPLICATION(1),
    CURRENTBUNDLE(2),
    CURRENTMODULE(3);

    public final int code;

    CleanupScope(int i) {
        this.code = i;
    }

    /**
     * Null or an unknown code returns null; the null check sits inside the loop, so a null input
     * still scans every constant before falling through.
     */
    public static CleanupScope fromCode(Integer i) {
        for (CleanupScope scope : values()) {
            if (i != null && scope.code == i) {
                return scope;
            }
        }
        return null;
    }
}
