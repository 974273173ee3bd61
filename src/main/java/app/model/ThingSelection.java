/*
 * Selection over one application pool, optionally narrowed to a single thing. The narrowing is
 * built into the stored selection and arguments when the object is constructed. It follows the
 * same rewriting rule as ThingKeysSelection, but has no key list, so the getters return the stored
 * values as they are.
 */
package app.model;

import com.google.gson.annotations.SerializedName;
import db.DbUtils;
import util.StringUtils;

import java.util.ArrayList;

public class ThingSelection extends PoolEntry {
    @SerializedName("selection")
    private final String selection;
    @SerializedName("selectionArgs")
    private final String[] selectionArgs;
    @SerializedName("thingId")
    private final Integer thingId;

    /**
     * With a thingId, the quoted #thingId test is joined to a non-empty selection with AND, or
     * stands alone when the selection is empty. The id as text is added after any existing
     * arguments. Example: null selection, null args and thingId 5 give quoted "#thingId" + " = ?"
     * and args {"5"}.
     */
    public ThingSelection(String applicationname, String poolname, Integer thingId, String selection, String[] selectionArgs) {
        super(applicationname, poolname);
        this.thingId = thingId;
        if (thingId == null) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            return;
        }
        // Restrict the selection to the given thing
        StringBuilder stringBuilder = StringUtils.isEmpty(selection) ? new StringBuilder() : new StringBuilder().append(selection).append(" AND ");
        this.selection = stringBuilder.append(DbUtils.quoteIdentifier("#thingId")).append(" = ?").toString();
        if (selectionArgs == null) {
            this.selectionArgs = new String[]{String.valueOf(thingId)};
            return;
        }
        ArrayList arrayList = new ArrayList();
        for (String arg : selectionArgs) {
            arrayList.add(arg);
        }
        arrayList.add(String.valueOf(thingId));
        this.selectionArgs = (String[]) arrayList.toArray(new String[0]);
    }

    public String getSelection() {
        return this.selection;
    }

    public String[] getSelectionArgs() {
        return this.selectionArgs;
    }

    public Integer getThingId() {
        return this.thingId;
    }

    @Override
    public String toString() {
        return "[applicationname=" + getApplicationName() + "poolname=" + (getPoolName() + " thingId=" + getThingId() + ", selection=" + getSelection() + ", selectionArgs=" + getSelectionArgs() + "]");
    }
}
