/*
 * Analytics component built around the app's CloudManager, which it receives at construction.
 */
package app.analytics;

import app.cloud.CloudManager;

/**
 * Usage analytics of the app; it records nothing yet.
 */
public class Analytics {
    private final CloudManager cloudManager;

    public Analytics(CloudManager cloudManager) {
        this.cloudManager = cloudManager;
    }
}
