/*
 * Callback contract that receives one BundleUpdateInfo for each bundle update to be reported.
 */
package app.events;

import app.model.BundleUpdateInfo;

public interface BundleUpdateNotifier {
    void notifyUpdate(BundleUpdateInfo updateInfo);
}
