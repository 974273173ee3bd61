/*
 * Describes a stored bundle: ComponentNames holds its identity, component type and parent, and
 * this class adds menu, priority and auto-start settings, a title and version text.
 */
package app.model;

/**
 * A stored bundle.
 */
public class BundleRecord extends ComponentNames {
    private final BundleType bundleType;
    private final Boolean showInMainMenu;
    private final Integer priority;
    private final Boolean autoStart;
    private final String title;
    private final String version;
    private final String versionInfo;

    public BundleRecord(String bundlename, int applicationId, BundleType bundleType, String parentBundlename, Boolean showInMainMenu, int priority, Boolean autoStart, String title, String version, String versionInfo) {
        // The module name is always null here, and only FLOWBUNDLE maps to BUNDLEFLOW; BUNDLE,
        // ABSTRACTBUNDLE and a null bundleType all map to BUNDLE. For example a FLOWBUNDLE named
        // "sales" gets component key "sales" and type BUNDLEFLOW.
        super(applicationId, bundlename, null, bundleType == BundleType.FLOWBUNDLE ? ComponentType.BUNDLEFLOW : ComponentType.BUNDLE, parentBundlename);
        this.bundleType = bundleType;
        this.showInMainMenu = showInMainMenu;
        // The int parameter is boxed, so getPriority never returns null for a record built here.
        this.priority = priority;
        this.autoStart = autoStart;
        this.title = title;
        this.version = version;
        this.versionInfo = versionInfo;
    }

    public BundleType getBundleType() {
        return this.bundleType;
    }

    public Boolean getShowInMainMenu() {
        return this.showInMainMenu;
    }

    public Integer getPriority() {
        return this.priority;
    }

    public Boolean getAutoStart() {
        return this.autoStart;
    }

    public String getTitle() {
        return this.title;
    }

    public String getVersion() {
        return this.version;
    }

    public String getVersionInfo() {
        return this.versionInfo;
    }
}
