/*
 * A checked sync failure. When it is built from a cause, its message is the cause's toString.
 */
package syncapi;

public class SyncException extends Exception {
    public SyncException(String message) {
        super(message);
    }

    public SyncException(Throwable cause) {
        super(cause);
    }
}
