/*
 * Builds a fresh BundleConfiguration on each call, backed by a new empty HashMap, so no two
 * callers share the same map.
 */
package app.react;

import java.util.HashMap;

import app.model.BundleConfiguration;

/**
 * Configuration handed to the main bundle when a build enables it: empty.
 */
public class ReactConfig {

    public static BundleConfiguration getDefaultConfiguration() {
        return new BundleConfiguration(new HashMap<>());
    }
}
