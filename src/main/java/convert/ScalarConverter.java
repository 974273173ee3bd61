/*
 * Strings, numbers and booleans come back as the same objects. Anything else, null included, goes
 * through String.valueOf, so null becomes the text null.
 */
package convert;

/**
 * Turns a method result that is neither map nor list into a value React Native can pass to
 * JavaScript: strings, numbers and booleans pass unchanged, anything else as its string form.
 */
public class ScalarConverter {

    public static Object convert(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return String.valueOf(value);
    }
}
