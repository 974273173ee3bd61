/*
 * A named byte value that also records the application id, bundle name and module name it belongs
 * to; the name and bytes go to NamedValue.
 */
package app.model;

public class ModuleEntry extends NamedValue {
    private final Integer applicationId;
    private final String bundleName;
    private final String moduleName;

    public ModuleEntry(Integer applicationId, String bundleName, String moduleName, String name, byte[] bytes) {
        super(name, bytes);
        this.applicationId = applicationId;
        this.bundleName = bundleName;
        this.moduleName = moduleName;
    }
}
