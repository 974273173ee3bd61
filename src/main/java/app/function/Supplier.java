/*
 * Declares a no-argument callback that returns a value of type R.
 */
package app.function;

public interface Supplier<R>
{
	/**
     * Invoke
     */
    R invoke();
}
