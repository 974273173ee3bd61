/*
 * Abstract base for a running bundle. It registers with the superclass as ComponentType.BUNDLE and
 * keeps the bundle's name, type, version and version info in final fields set once by the
 * constructor. Subclasses supply the lifecycle, key and release behaviour of the implemented
 * interfaces. toString joins these fields with the inherited key, trigger, listener and tag state
 * into one bracketed line.
 */
package app.bundle2;

import app.cloud.HostLifecycleListener;
import app.cloud.KeyEventHandler;
import app.model.BundleType;
import app.model.ComponentType;
import app.model.Releasable;
import component.ComponentInstance;

/**
 * Abstract base class modeling a bundle instance.
 */
public abstract class BundleInstance extends ComponentInstance implements Releasable, HostLifecycleListener, KeyEventHandler {

    protected final String bundleName;
    protected final BundleType bundleType;
    protected final String version;
    protected final String versionInfo;

    public BundleInstance(Integer applicationId, String bundleName, String componentInstanceKey, BundleType bundleType, String version, String versionInfo) {
        super(applicationId, bundleName, componentInstanceKey, ComponentType.BUNDLE);
        this.bundleName = bundleName;
        this.bundleType = bundleType;
        this.version = version;
        this.versionInfo = versionInfo;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    /**
     * Example output begins "BundleInstance:[applicationId=3, bundlename=x, bundleType=..." and
     * ends with version and versionInfo. Fields that are null print as "null".
     */
    public String toString() {
        String pre = "applicationId=" + applicationId;
        pre += ", bundlename=" + bundleName;
        pre += ", bundleType=" + bundleType;
        pre += ", componentKey=" + componentKey;
        pre += ", componentInstanceKey=" + componentInstanceKey;
        pre += ", componentType=" + componentType.name();
        pre += ", callingTrigger=" + callingTrigger;
        pre += ", callingListener=" + callingListener;
        pre += ", tags=" + tags;
        pre += ", version=" + version;
        pre += ", versionInfo=" + versionInfo;
        return "BundleInstance:[" + pre + "]";
    }

}
