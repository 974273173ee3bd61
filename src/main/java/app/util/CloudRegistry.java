/*
 * Builds the name-to-URLs map for a single cloud: a new mutable HashMap with one entry, which
 * holds a one-element URL array.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The clouds to choose from, by name, each with its URLs.
 */
public final class CloudRegistry {

    private CloudRegistry() {
    }

    public static Map<String, String[]> singleCloud(String name, String url) {
        Map<String, String[]> clouds = new HashMap<>();
        clouds.put(name, new String[] { url });
        return clouds;
    }
}
