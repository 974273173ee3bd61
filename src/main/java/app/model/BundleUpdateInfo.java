/*
 * Immutable notice of one bundle version, passed to BundleUpdateNotifier. The identifying and
 * version fields are public and final, so they can be read directly; notificationRequired is
 * reachable only through its getter.
 */
package app.model;

/**
 * A bundle that a sync brought in a new version of.
 */
public class BundleUpdateInfo {
    public final Integer applicationId;
    public final String bundleName;
    public final String title;
    public final String version;
    public final String versionInfo;
    private final boolean notificationRequired;

    public BundleUpdateInfo(Integer applicationId, String bundleName, String title, String version, String versionInfo, boolean notificationRequired) {
        this.applicationId = applicationId;
        this.bundleName = bundleName;
        this.title = title;
        this.version = version;
        this.versionInfo = versionInfo;
        this.notificationRequired = notificationRequired;
    }

    public Integer getApplicationId() {
        return this.applicationId;
    }

    /**
     * Returns bundleName exactly as given to the constructor.
     */
    public String getBundleId() {
        return this.bundleName;
    }

    public boolean isNotificationRequired() {
        return this.notificationRequired;
    }
}
