/*
 * Checked error for component navigation failures, optionally wrapping the exception behind them.
 */
package component;

public class ComponentException extends Exception {

    public ComponentException(Exception e) {
        super(e);
    }

    public ComponentException(String message) {
        super(message);
    }
}
