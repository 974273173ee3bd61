/*
 * An immutable triple of application id, bundle name and module name, set in the constructor and
 * only read afterwards. Nothing here checks the values for null.
 */
package model;

/**
 * Names the service script of one bundle or module.
 */
public class ServiceBundle {
    private final Integer applicationId;
    private final String bundleName;
    private final String moduleName;

    public ServiceBundle(Integer applicationId, String bundleName, String moduleName) {
        this.applicationId = applicationId;
        this.bundleName = bundleName;
        this.moduleName = moduleName;
    }

    public Integer getApplicationId() {
        return applicationId;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getModuleName() {
        return moduleName;
    }
}
