/*
 * Callback contract for a request's outcome: a message string on failure, or an untyped result
 * object on success.
 */
package api;

/**
 * Receives the outcome of a request: exactly one of onError or onSuccess is called.
 */
public interface ApiCallback {
    void onError(String error);

    void onSuccess(Object result);
}
