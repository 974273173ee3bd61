/*
 * Base for named values whose payload is decoded from bytes once, at construction, through
 * Serializer.deserialize; getValue returns that decoded object.
 */
package app.model;

import util.Serializer;

public abstract class NamedValue {
    protected String name;
    protected Object value;

    public NamedValue(String name, byte[] bytes) {
        this.name = name;
        this.value = Serializer.deserialize(bytes);
    }

    public Object getValue() {
        return this.value;
    }
}
