package app.util;

/**
 * Imported by CloudManager; it calls no member of it. Flags are parsed by util.FeatureFlags.
 */
public final class BooleanParser {

    private BooleanParser() {
    }
}
