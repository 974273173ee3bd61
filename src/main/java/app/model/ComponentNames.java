/*
 * Base for records that identify a component by application, bundle and optional module, plus
 * static helpers that build and split the string key. Subclasses pass everything to the protected
 * constructor; getComponentKey rebuilds the key with of, and getNamespace and getName take such a
 * key apart again at the first separator.
 */
package app.model;

import util.StringUtils;

/**
 * Names one component of an application: a bundle, or a module of a bundle. A bundle's key is
 * its name; a module's key is "bundle/module".
 */
public abstract class ComponentNames {
    private static final String SEPARATOR = "/";

    private final Integer applicationId;
    private final String bundleName;
    private final String moduleName;
    private final ComponentType componentType;
    private final String parentName;

    protected ComponentNames(Integer applicationId, String bundleName, String moduleName, ComponentType componentType, String parentName) {
        this.applicationId = applicationId;
        this.bundleName = bundleName;
        this.moduleName = moduleName;
        this.componentType = componentType;
        this.parentName = parentName;
    }

    public static String of(String bundleName, String moduleName) {
        // A null or empty module gives a bundle key: of("sales", "orders") gives "sales/orders",
        // and of("sales", "") gives "sales".
        return StringUtils.isEmpty(moduleName) ? bundleName : bundleName + SEPARATOR + moduleName;
    }

    public static boolean isModule(String key) {
        // Any separator anywhere makes a key a module key; null is never a module.
        return key != null && key.contains(SEPARATOR);
    }

    /**
     * The bundle part of a key.
     */
    public static String getNamespace(String key) {
        // Splits at the first separator, so "a/b/c" has namespace "a"; a key without a separator,
        // or null, comes back unchanged.
        return isModule(key) ? key.substring(0, key.indexOf(SEPARATOR)) : key;
    }

    /**
     * The module part of a key, null for a bundle key.
     */
    public static String getName(String key) {
        // Everything after the first separator, so "a/b/c" gives "b/c".
        return isModule(key) ? key.substring(key.indexOf(SEPARATOR) + 1) : null;
    }

    public Integer getApplicationId() {
        return this.applicationId;
    }

    public String getBundleName() {
        return this.bundleName;
    }

    public String getModuleName() {
        return this.moduleName;
    }

    public boolean hasModuleName() {
        return !StringUtils.isEmpty(this.moduleName);
    }

    public String getComponentName() {
        // A module reports its module name, a bundle its bundle name.
        return hasModuleName() ? this.moduleName : this.bundleName;
    }

    public String getComponentKey() {
        return of(this.bundleName, this.moduleName);
    }

    public ComponentType getComponentType() {
        return this.componentType;
    }

    /**
     * The bundle this bundle is based on, or the module this module is based on.
     */
    public String getParentName() {
        return this.parentName;
    }
}
