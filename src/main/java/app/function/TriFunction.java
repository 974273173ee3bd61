/*
 * Declares a three-argument callback whose invoke method returns an R.
 */
package app.function;

public interface TriFunction<P1, P2, P3, R>
{
    /**
     * Apply
     */
	R invoke(P1 value1, P2 value2, P3 value3);

}
