/*
 * Answers both connectivity questions from the active network reported by Android's
 * ConnectivityManager. The manager is looked up through the CloudManager's context on every call,
 * so each answer reflects the network at that moment, with nothing cached.
 */
package app.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.cloud.CloudManager;
import app.cloud.ConnectivityState;

/**
 * Reads the network state from the system's ConnectivityManager.
 */
public class ConnectivityChecker implements ConnectivityState {
    private final CloudManager cloudManager;

    public ConnectivityChecker(CloudManager cloudManager) {
        this.cloudManager = cloudManager;
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) cloudManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives null, which both checks treat as having no network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True when a network is present, connected or not.
     */
    @Override
    public boolean isEnabled() {
        return getActiveNetwork() != null;
    }

    /**
     * True when the active network is connected.
     */
    @Override
    public boolean isAvailable() {
        NetworkInfo network = getActiveNetwork();
        // A network that is present but still connecting counts as enabled but not available.
        return network != null && network.isConnected();
    }
}
