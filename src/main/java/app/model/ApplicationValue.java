/*
 * A NamedValue that also records the id of the application that owns it.
 */
package app.model;

public class ApplicationValue extends NamedValue {
    private final Integer applicationId;

    public ApplicationValue(Integer applicationId, String name, byte[] bytes) {
        super(name, bytes);
        this.applicationId = applicationId;
    }
}
