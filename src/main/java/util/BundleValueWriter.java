/*
 * Stores one value in an Android Bundle. It tests the value's runtime type in a fixed order and
 * calls the matching typed put method, so a reader gets the value back with the matching getter.
 */
package util;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Puts a value into a Bundle under the type it has.
 */
public final class BundleValueWriter {

    private BundleValueWriter() {
    }

    public static void put(Bundle bundle, String key, Object value) {
        // A null value is stored as a null String, so the key exists and getString returns null
        // for it.
        if (value == null) {
            bundle.putString(key, null);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Bundle) {
            bundle.putBundle(key, (Bundle) value);
        } else if (value instanceof Serializable) {
            // This branch is reached only after the specific types, because String and the boxed
            // numbers are Serializable too. A Short, for example, ends up stored here as
            // Serializable.
            bundle.putSerializable(key, (Serializable) value);
        } else {
            // Values that are not Serializable are stored as their toString text.
            bundle.putString(key, value.toString());
        }
    }
}
