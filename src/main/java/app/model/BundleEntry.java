/*
 * Named byte value scoped to one application and bundle; the name and bytes are passed up to
 * NamedValue.
 */
package app.model;

public class BundleEntry extends NamedValue {
    private final Integer applicationId;
    private final String bundleName;

    public BundleEntry(Integer applicationId, String bundleName, String name, byte[] bytes) {
        super(name, bytes);
        this.applicationId = applicationId;
        this.bundleName = bundleName;
    }
}
