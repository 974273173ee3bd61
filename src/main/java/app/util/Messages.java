/*
 * Builds the error text for a store that is used before login.
 */
package app.util;

public final class Messages {

    private Messages() {
    }

    public static String storeNotInitialized(String storeName) {
        return storeName + " is not initialized. Log in first.";
    }
}
