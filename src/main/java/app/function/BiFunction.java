package app.function;

/**
 * Takes two arguments and returns a single result.
 */
public interface BiFunction<P1, P2, R>
{
    /**
     * Applies this function to the given arguments.
     *
     * @param value1 the first function argument
     * @param value2 the second function argument
     * @return the function result
     */
    R apply(P1 value1, P2 value2);
}
