/*
 * Holds one int resource identifier, assigned once in a static initializer.
 */
package resources;

public final class ResourceIds {

    public static final int resourceId;

    static {
        resourceId = 2131231202;
    }
}
