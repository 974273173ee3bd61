/*
 * Fixed set of pool kinds, each carrying an integer code from 0 to 4 that fromCode maps back to
 * its constant.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public enum PoolType {
    APPLICATIONDATA(0),
    BUSINESSOBJECTS(1),
    MASTERDATA(2),
    BLOBSTORAGE(3),
    ERRORS(4);

    public final int code;

    PoolType(int i) {
        this.code = i;
    }

    /**
     * Builds a new mutable list on every call, in code order, so a caller may change it without
     * affecting other callers.
     */
    public static List<PoolType> listAll() {
        List<PoolType> list = new ArrayList<>();
        list.add(APPLICATIONDATA);
        list.add(BUSINESSOBJECTS);
        list.add(MASTERDATA);
        list.add(BLOBSTORAGE);
        list.add(ERRORS);
        return list;
    }

    /**
     * Any code outside 0 to 4 yields null rather than an exception, so callers must check the
     * result.
     */
    public static PoolType fromCode(int i) {
        if (i == 0) {
            return APPLICATIONDATA;
        }
        if (i == 1) {
            return BUSINESSOBJECTS;
        }
        if (i == 2) {
            return MASTERDATA;
        }
        if (i == 3) {
            return BLOBSTORAGE;
        }
        if (i != 4) {
            return null;
        }
        return ERRORS;
    }
}
