/*
 * Context scopes paired with integer codes 0 to 4, where ALL takes code 0.
 */
package app.model;

public enum ContextScope {
    ALL(0),
    GLOBAL(1),
    APPLICATION(2),
    BUNDLE(3),
    MODULE(4);

    public final int code;

    ContextScope(int i) {
        this.code = i;
    }

    /**
     * Null or an unknown code returns null instead of throwing.
     */
    public static ContextScope fromCode(Integer i) {
        for (ContextScope scope : values()) {
            if (i != null && scope.code == i) {
                return scope;
            }
        }
        return null;
    }
}
