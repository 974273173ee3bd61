/*
 * Immutable record of one file stored for a bundle, identified by file name, bundle name and
 * application id, with an executable flag fixed at construction.
 */
package app.model;

/**
 * A file stored for a bundle. The file name is the bundle version it belongs to.
 */
public class BundleFileEntry {
    private final String filename;
    private final String bundleName;
    private final Integer applicationId;
    private final boolean executable;

    public BundleFileEntry(String filename, String bundleName, Integer applicationId, boolean executable) {
        this.filename = filename;
        this.bundleName = bundleName;
        this.applicationId = applicationId;
        this.executable = executable;
    }

    public String getFilename() {
        return this.filename;
    }

    public String getBundleName() {
        return this.bundleName;
    }

    public Integer getApplicationId() {
        return this.applicationId;
    }
}
