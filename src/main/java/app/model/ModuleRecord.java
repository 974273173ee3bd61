/*
 * Keeps a module's type next to the component names held by ComponentNames.
 */
package app.model;

/**
 * A stored module of a bundle.
 */
public class ModuleRecord extends ComponentNames {
    private final ModuleType moduleType;

    public ModuleRecord(String bundleName, String moduleName, int applicationId, ModuleType moduleType, int priority, String parentModuleName) {
        // MODULEFLOW modules register as the MODULEFLOW component type; every other type, null
        // included, registers as MODULE.
        super(applicationId, bundleName, moduleName, moduleType == ModuleType.MODULEFLOW ? ComponentType.MODULEFLOW : ComponentType.MODULE, parentModuleName);
        this.moduleType = moduleType;
    }

    public ModuleType getModuleType() {
        return this.moduleType;
    }
}
