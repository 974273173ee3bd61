/*
 * Kinds of component: bundle or module, each either plain or as a flow.
 */
package app.model;

public enum ComponentType {
    BUNDLE,
    BUNDLEFLOW,
    MODULE,
    MODULEFLOW
}
