/*
 * Holds one business object query as plain immutable values, filled by name from JSON through the
 * SerializedName keys or built in code. All derivation happens once in the main constructor and
 * the getters return the stored values. The copy constructor sends every field, computed columns
 * included, back through that constructor, so a copy shares the same arrays as its source.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import db.DbUtils;

/**
 * A business object query as scripts and the DataManager send it. The constructors complete it:
 * distinct is never null, and the projection (getColumns) starts with the row key, followed by
 * the requested fields, or the stored value when no field is requested. Join queries project the
 * fields as given (table-qualified).
 */
public class BoQuery extends PoolEntry {
    @SerializedName("thingId")
    private final Integer thingId;
    @SerializedName("key")
    private final String key;
    @SerializedName("distinct")
    private final Boolean distinct;
    @SerializedName("fields")
    private final String[] fields;
    @SerializedName("joins")
    private final String[] joins;
    @SerializedName("selection")
    private final String selection;
    @SerializedName("selectionArgs")
    private final String[] selectionArgs;
    @SerializedName("groupBy")
    private final String groupBy;
    @SerializedName("having")
    private final String having;
    @SerializedName("sortOrder")
    private final String sortOrder;
    @SerializedName("limit")
    private final String limit;
    @SerializedName("columns")
    private final String[] columns;

    public BoQuery(String applicationname, String poolname, Integer thingId, String key, Boolean distinct, String[] fields, String[] joins, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit, String[] columns) {
        // The application and pool names go to PoolEntry; the copy constructor reads them back as
        // applicationName and poolName.
        super(applicationname, poolname);
        this.thingId = thingId;
        this.key = key;
        // Normalized here so callers can unbox getDistinct without a null check.
        this.distinct = distinct != null ? distinct : Boolean.FALSE;
        this.fields = fields;
        this.joins = joins;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.groupBy = groupBy;
        this.having = having;
        this.sortOrder = sortOrder;
        this.limit = limit;
        // Supplied columns are kept unchanged, so a copy keeps its source's projection instead of
        // recomputing it, and a caller can override the derived projection entirely.
        this.columns = columns != null ? columns : projection(fields, joins);
    }

    public BoQuery(BoQuery boQuery) {
        this(boQuery.applicationName, boQuery.poolName, boQuery.thingId, boQuery.key, boQuery.distinct, boQuery.fields, boQuery.joins, boQuery.selection, boQuery.selectionArgs, boQuery.groupBy, boQuery.having, boQuery.sortOrder, boQuery.limit, boQuery.columns);
    }

    private static String[] projection(String[] fields, String[] joins) {
        // Join queries skip both the key column and quoting: the fields array itself is returned,
        // or an empty array when fields is null.
        if (joins != null && joins.length > 0) {
            return fields != null ? fields : new String[0];
        }
        List<String> columns = new ArrayList<>();
        // The row key always comes first, so index 0 of a non-join projection is the key column.
        columns.add(DbUtils.quoteIdentifier("#key"));
        // With no requested fields the projection is exactly two entries: quoted #key, then quoted
        // #value.
        if (fields == null || fields.length == 0) {
            columns.add(DbUtils.quoteIdentifier("#value"));
        } else {
            for (String field : fields) {
                // Names already starting with a double quote and the bare wildcard pass through;
                // all others are quoted. For fields ["name", "\"age\"", "*"] the result is quoted
                // #key, quoted name, "age" unchanged, then *.
                columns.add(field.startsWith("\"") || field.equals("*") ? field : DbUtils.quoteIdentifier(field));
            }
        }
        return columns.toArray(new String[0]);
    }

    public Integer getThingId() {
        return this.thingId;
    }

    public String getKey() {
        return this.key;
    }

    public Boolean getDistinct() {
        return this.distinct;
    }

    public String[] getFields() {
        return this.fields;
    }

    public String[] getJoins() {
        return this.joins;
    }

    public String[] getColumns() {
        return this.columns;
    }

    public String getSelection() {
        return this.selection;
    }

    public String[] getSelectionArgs() {
        return this.selectionArgs;
    }

    public String getGroupBy() {
        return this.groupBy;
    }

    public String getHaving() {
        return this.having;
    }

    public String getSortOrder() {
        return this.sortOrder;
    }

    public String getLimit() {
        return this.limit;
    }

    /** True for a join query: the stores then read the joined pools' tables. */
    public boolean hasJoins() {
        return this.joins != null && this.joins.length > 0;
    }

    /**
     * True only when some field is exactly "*"; a prefixed form such as t.* does not count, and
     * null fields give false.
     */
    public boolean includesWildcard() {
        if (this.fields != null) {
            for (String field : this.fields) {
                if ("*".equals(field)) {
                    return true;
                }
            }
        }
        return false;
    }
}
