/*
 * Anything holding a resource that its owner must free by calling release.
 */
package app.model;

public interface Releasable {
    void release();
}
