/*
 * Keeps the CloudManager it is constructed with, as Analytics and ConnectivityChecker do.
 */
package app.data;

import app.cloud.CloudManager;

/**
 * App-wide data holder created at start; no member is read yet.
 */
public class DataStore {
    private final CloudManager cloudManager;

    public DataStore(CloudManager cloudManager) {
        this.cloudManager = cloudManager;
    }
}
