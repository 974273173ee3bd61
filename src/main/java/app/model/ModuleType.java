/*
 * Numeric codes of the two module kinds; fromCode gives null for any code other than 1 or 2.
 */
package app.model;

public enum ModuleType {
    MODULE(1),
    MODULEFLOW(2);

    public final int code;

    ModuleType(int i) {
        this.code = i;
    }

    public static ModuleType fromCode(int i) {
        for (ModuleType type : values()) {
            if (type.code == i) {
                return type;
            }
        }
        return null;
    }
}
