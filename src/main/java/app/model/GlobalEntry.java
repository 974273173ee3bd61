/*
 * A named byte value not tied to any application or bundle.
 */
package app.model;

public class GlobalEntry extends NamedValue {

    public GlobalEntry(String name, byte[] bytes) {
        super(name, bytes);
    }
}
