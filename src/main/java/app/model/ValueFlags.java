/*
 * Shared Short flag constants with the values 1, 2 and 3.
 */
package app.model;

public interface ValueFlags {
    public static final Short FLAG_ONE = (short) 1;
    public static final Short FLAG_TWO = (short) 2;
    public static final Short FLAG_THREE = (short) 3;
}
