/*
 * Sync timestamps live in a three-level map from pool id to group id to thing id. put creates
 * missing levels on the way down, and putIfNewer reads the same shape. buildSelection inlines
 * selection arguments and quotes known field names. validateSelection and validateColumns reject
 * names that are not named fields of the pool, both checking against the set that fieldNames
 * builds.
 */
package util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.db.StoreException;
import app.model.NamedField;
import db.DbUtils;

/**
 * Helpers for business object queries: sync timestamps per pool, group and thing, and the
 * selections and columns scripts send, checked against the named fields of a pool.
 */
public final class QueryFilters {

    private QueryFilters() {
    }

    public static void put(Map<Integer, Map<Integer, Map<Integer, Long>>> timestamps, Integer poolId, Integer groupId, Integer thingId, Long timestamp) {
        Map<Integer, Map<Integer, Long>> groups = timestamps.get(poolId);
        // Missing pool and group levels are created here, so callers need not build them first. An
        // existing timestamp for the thing is replaced.
        if (groups == null) {
            groups = new HashMap<>();
            timestamps.put(poolId, groups);
        }
        Map<Integer, Long> things = groups.get(groupId);
        if (things == null) {
            things = new HashMap<>();
            groups.put(groupId, things);
        }
        things.put(thingId, timestamp);
    }

    /**
     * True when the map holds no timestamp for the thing that is newer than the given one.
     */
    public static boolean putIfNewer(Map<Integer, Map<Integer, Map<Integer, Long>>> timestamps, Integer poolId, Integer groupId, Integer thingId, Long timestamp) {
        // The map is only read, never written. A null map or any missing level counts as no stored
        // timestamp.
        Map<Integer, Map<Integer, Long>> groups = timestamps == null ? null : timestamps.get(poolId);
        Map<Integer, Long> things = groups == null ? null : groups.get(groupId);
        Long existing = things == null ? null : things.get(thingId);
        // A null timestamp passes only when nothing is stored. Equal timestamps count as newer, so
        // 5 against a stored 5 gives true.
        return existing == null || (timestamp != null && timestamp >= existing);
    }

    public static Set<String> fieldNames(List<NamedField> namedFields) {
        Set<String> names = new HashSet<>();
        // A null list gives an empty set, so every name is then unknown.
        if (namedFields != null) {
            for (NamedField field : namedFields) {
                names.add(field.getName());
            }
        }
        return names;
    }

    /**
     * Puts each selection argument in place of its '?' as an escaped literal, and quotes the
     * names of named fields that stand unquoted in the selection.
     */
    public static String buildSelection(String selection, String[] selectionArgs, List<NamedField> namedFields) {
        if (selection == null) {
            return null;
        }
        Set<String> names = fieldNames(namedFields);
        StringBuilder result = new StringBuilder();
        int argument = 0;
        int i = 0;
        while (i < selection.length()) {
            char c = selection.charAt(i);
            // Quoted text is copied as is, so question marks and names inside quotes stay
            // untouched. An unterminated quote copies the rest of the selection.
            if (c == '\'' || c == '"') {
                int end = selection.indexOf(c, i + 1);
                end = end < 0 ? selection.length() : end + 1;
                result.append(selection, i, end);
                i = end;
            } else if (c == '?' && selectionArgs != null && argument < selectionArgs.length) {
                // With field color and argument red, color = ? becomes DbUtils's quoted identifier
                // for color, then " = ", then its quoted literal for red. Placeholders past the
                // last argument fall through to the final branch and stay as question marks.
                result.append(DbUtils.quote(selectionArgs[argument++]));
                i++;
            } else if (Character.isLetter(c) || c == '_' || c == '#') {
                int end = i;
                // Dots count as part of a word, so t.color is looked up whole and stays unquoted
                // unless that exact text is a field name.
                while (end < selection.length() && (Character.isLetterOrDigit(selection.charAt(end)) || selection.charAt(end) == '_' || selection.charAt(end) == '#' || selection.charAt(end) == '.')) {
                    end++;
                }
                String word = selection.substring(i, end);
                result.append(names.contains(word) ? DbUtils.quoteIdentifier(word) : word);
                i = end;
            } else {
                // Digits, spaces, operators and brackets are copied one character at a time. Since
                // a digit never starts a word, 12 stays a number.
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    /**
     * Every quoted name in the clause must be a named field of the pool or a system column
     * ("#..."), optionally after a table name.
     */
    public static void validateSelection(String where, List<NamedField> namedFields, Integer applicationId, Integer poolId) throws StoreException {
        if (where == null) {
            return;
        }
        Set<String> names = fieldNames(namedFields);
        int i = 0;
        while (i < where.length()) {
            char c = where.charAt(i);
            // For a quoted run, end points at the closing quote; otherwise it equals i, so the
            // step below advances one character.
            int end = c == '\'' || c == '"' ? where.indexOf(c, i + 1) : i;
            if (end < 0) {
                throw new StoreException("Unterminated quote in selection: " + where);
            }
            if (c == '"') {
                // Only double-quoted text is taken as a name. Single-quoted text is a literal and
                // is skipped whole.
                String name = where.substring(i + 1, end);
                // A quoted name followed directly by a dot names a table, as in "t"."color", and
                // is not checked. The quoted column after the dot is then checked on its own.
                boolean qualifiesTable = end + 1 < where.length() && where.charAt(end + 1) == '.';
                if (!qualifiesTable && !name.startsWith("#") && !names.contains(name)) {
                    throw new StoreException("Unknown field " + name + " in selection for applicationId=" + applicationId + ", poolId=" + poolId);
                }
            }
            // Moves past the closing quote, or past the single unquoted character.
            i = end + 1;
        }
    }

    public static void validateColumns(String[] columns, Set<String> names, Integer applicationId, Integer poolId) throws StoreException {
        if (columns == null) {
            return;
        }
        for (String column : columns) {
            // All double quotes are stripped, so "color" and color are checked alike.
            String name = column.replace("\"", "");
            // A star and names starting with # pass without a lookup; every other column must be
            // in names.
            if (!name.startsWith("#") && !name.equals("*") && !names.contains(name)) {
                throw new StoreException("Unknown column " + name + " for applicationId=" + applicationId + ", poolId=" + poolId);
            }
        }
    }
}
