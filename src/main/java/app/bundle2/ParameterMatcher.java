package app.bundle2;

import java.util.Iterator;
import java.util.Map;

import app.model.ConfigValue;
import app.model.ValueType;

/**
 * Validates parameters against an expected signature.
 */
public class ParameterMatcher {


    /**
     * Utility method that renames keys in the given set of params using the renames configured.
     *
     * @param parameters The parameters.
     * @param renames    The keys that have to be renamed e.g. {'key1'  : 'key2'}
     */
    public static void renameKeys(Map<String, Object> parameters, Map<String, String> renames) {
        // Does nothing if either map is null. Renames run in the iteration order of renames, so
        // chains depend on order: with {a:b, b:c} and a processed first, the value of a ends up
        // under c.
        if (parameters != null && renames != null) {
            Iterator<Map.Entry<String, String>> iter = renames.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String fromName = entry.getKey();
                // containsKey rather than a null check, so a key mapped to null is still moved to
                // its new name.
                if (parameters.containsKey(fromName)) {
                    Object value = parameters.get(fromName);
                    // The remove must come before the put. A self-rename such as {k:k} then puts
                    // the value back; in the other order the entry would be lost.
                    parameters.remove(fromName);
                    // Overwrites any value already stored under the target key.
                    parameters.put(entry.getValue(), value);
                }
            }
        }
    }


    /**
     * Utility method to check if the actualParameters match or are compatible with the expectedParameters.
     * Required parameters must be present, present values must match the expected type and
     * parameters that are not expected are rejected.
     */
    public static boolean matchesParameters(Map<String, Object> actualParameters, Map<String, ConfigValue> expectedParameters) {
        // A null actual map matches only when nothing is expected. A non-null actual map with a
        // null expected map falls through to the final else and fails, even if the actual map is
        // empty.
        if (actualParameters == null && (expectedParameters == null || expectedParameters.size() == 0)) {
            return true;
        } else if (actualParameters != null && expectedParameters != null) {
            Iterator<Map.Entry<String, ConfigValue>> iter = expectedParameters.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ConfigValue> entry = iter.next();
                String paramName = entry.getKey();
                ConfigValue cfg = entry.getValue();
                if (cfg.isRequired()) {
                    // Presence is what counts. A required key mapped to null passes here and also
                    // skips the type check below.
                    if (!actualParameters.containsKey(paramName)) {
                        return false;
                    }
                }
                Object actualValue = actualParameters.get(paramName);
                if (actualValue != null) {
                    if (!matchesDataType(actualValue, cfg.getValueType())) {
                        return false;
                    }
                }
            }
            // reverse check for unknown params
            Iterator<Map.Entry<String, Object>> actualIter = actualParameters.entrySet().iterator();
            while (actualIter.hasNext()) {
                Map.Entry<String, Object> entry = actualIter.next();
                String paramName = entry.getKey();
                if (!expectedParameters.containsKey(paramName)) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns false, without throwing, for a null value or a null type. INT accepts only Short,
     * Integer and Long, and FLOAT only Float and Double. So 3 (Integer) fails FLOAT, 3.0 (Double)
     * fails INT, and a Byte fails both.
     */
    public static boolean matchesDataType(Object value, ValueType dataType) {
        boolean result = false;
        if (value != null && dataType != null) {
            switch (dataType) {
                case INT:
                    result = value instanceof Short || value instanceof Integer || value instanceof Long;
                    break;
                case FLOAT:
                    result = value instanceof Float || value instanceof Double;
                    break;
                case STRING:
                    result = value instanceof String;
                    break;
                case BOOLEAN:
                    result = value instanceof Boolean;
                    break;
                case ANY:
                    result = true;
                    break;
                // Reached only for a ValueType constant not listed above.
                default:
                    throw new IllegalArgumentException("matchesDataType - valueType argument may not be null.");
            }
        }
        return result;
    }

}
