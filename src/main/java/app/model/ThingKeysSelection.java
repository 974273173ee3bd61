/*
 * Describes a query over one pool of an application: a selection string with ? placeholders and
 * its arguments, optionally narrowed to one thing and to a set of keys, plus a select function
 * name. The thing restriction is folded into the stored selection and arguments at construction.
 * The key restriction is added only when getSelectionWithKeys and getSelectionArgs are read. Those
 * two getters must be used as a pair: each appends its part in the same order, so placeholders and
 * arguments stay aligned. Fields carry Gson names for JSON mapping.
 */
package app.model;

import com.google.gson.annotations.SerializedName;
import db.DbUtils;
import util.StringUtils;

import java.util.ArrayList;

public class ThingKeysSelection extends PoolEntry {
    @SerializedName("keys")
    private final String[] keys;
    @SerializedName("selectFunction")
    private final String selectFunction;
    @SerializedName("selection")
    private final String selection;
    @SerializedName("selectionArgs")
    private final String[] selectionArgs;
    @SerializedName("thingId")
    private final Integer thingId;

    /**
     * With a thingId, a test on the quoted #thingId column is appended with AND to any non-empty
     * selection, and the id as text becomes the last argument. Example: selection "a = ?", args
     * {"x"}, thingId 7 give selection "a = ? AND " + quoted "#thingId" + " = ?" and args {"x",
     * "7"}. Without a thingId, selection and args are stored unchanged.
     */
    public ThingKeysSelection(String applicationname, String poolname, Integer thingId, String selectfunction, String selection, String[] selectionArgs, String[] keys) {
        super(applicationname, poolname);
        this.thingId = thingId;
        this.selectFunction = selectfunction;
        if (thingId == null) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
        } else {
            // Restrict the selection to the given thing
            StringBuilder stringBuilder = StringUtils.isEmpty(selection) ? new StringBuilder() : new StringBuilder().append(selection).append(" AND ");
            this.selection = stringBuilder.append(DbUtils.quoteIdentifier("#thingId")).append(" = ?").toString();
            if (selectionArgs == null) {
                this.selectionArgs = new String[]{String.valueOf(thingId)};
            } else {
                // The caller's array is copied into a new, longer array instead of being modified.
                ArrayList arrayList = new ArrayList();
                for (String arg : selectionArgs) {
                    arrayList.add(arg);
                }
                arrayList.add(String.valueOf(thingId));
                this.selectionArgs = (String[]) arrayList.toArray(new String[0]);
            }
        }
        this.keys = keys;
    }

    public ThingKeysSelection(ThingKeysSelection thingKeysSelection) {
        this(thingKeysSelection.applicationName, thingKeysSelection.poolName, thingKeysSelection.thingId, thingKeysSelection.selectFunction, thingKeysSelection.selection, thingKeysSelection.selectionArgs, thingKeysSelection.keys);
    }

    public String[] getKeys() {
        return this.keys;
    }

    public String getSelectFunction() {
        return this.selectFunction;
    }

    /**
     * With no keys, the stored selection is returned unchanged and may be null. Otherwise an IN
     * list with one placeholder per key is added, joined with AND only when a selection exists.
     * Example: selection S and keys {"k1", "k2"} give S + " AND " + quoted "#key" + " IN (?, ?)";
     * an empty selection gives just the IN part.
     */
    public String getSelectionWithKeys() {
        String[] keys = this.keys;
        if (keys == null || keys.length <= 0) {
            return this.selection;
        }
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(this.selection)) {
            sb.append(this.selection);
        }
        if (sb.length() > 0) {
            sb.append(" AND ");
        }
        sb.append(DbUtils.quoteIdentifier("#key")).append(" IN (");
        int i = 0;
        while (true) {
            String[] allKeys = this.keys;
            if (i >= allKeys.length) {
                return sb.append(")").toString();
            }
            // A comma follows every placeholder except the last.
            sb.append("?");
            if (i < this.keys.length - 1) {
                sb.append(", ");
            }
            i++;
        }
    }

    /**
     * Mirrors getSelectionWithKeys: stored arguments come first, then every key in order, so each
     * key fills one IN placeholder. With no keys, the stored array itself is returned. Otherwise a
     * new array is built, and a null stored array simply contributes nothing.
     */
    public String[] getSelectionArgs() {
        String[] keys = this.keys;
        if (keys == null || keys.length <= 0) {
            return this.selectionArgs;
        }
        ArrayList<String> args = new ArrayList<>();
        if (this.selectionArgs != null) {
            for (String arg : this.selectionArgs) {
                args.add(arg);
            }
        }
        for (String key : keys) {
            args.add(key);
        }
        return args.toArray(new String[0]);
    }

    public Integer getThingId() {
        return this.thingId;
    }

    @Override
    public String toString() {
        return "[applicationname=" + getApplicationName() + "poolname=" + (getPoolName() + " thingId=" + getThingId() + ", selectFunction=" + getSelectFunction() + ", selection=" + getSelectionWithKeys() + ", selectionArgs=" + getSelectionArgs() + ", keys=" + getKeys() + "]");
    }
}
