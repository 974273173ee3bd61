/*
 * Names the storage areas a backup can target; each label is the same text as the constant's own
 * name.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public enum BackupLocation {
    SANDBOX("SANDBOX"),
    INTERNALSDCARD("INTERNALSDCARD"),
    REMOVABLESDCARD("REMOVABLESDCARD");

    public final String label;

    BackupLocation(String label) {
        this.label = label;
    }

    /**
     * Builds a new mutable list in declaration order on every call, so a caller may change it
     * without affecting other callers.
     */
    public static List<BackupLocation> listAll() {
        List<BackupLocation> list = new ArrayList<>();
        list.add(SANDBOX);
        list.add(INTERNALSDCARD);
        list.add(REMOVABLESDCARD);
        return list;
    }
}
