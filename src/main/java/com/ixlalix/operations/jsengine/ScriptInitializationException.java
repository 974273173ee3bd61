/*
 * Checked exception for failures while loading scripts into a JS runtime; V8Instance wraps store
 * errors from service-bundle loading in it.
 */
package com.ixlalix.operations.jsengine;

public class ScriptInitializationException extends Exception {

    public ScriptInitializationException(Exception e) {
        super(e);
    }

    public ScriptInitializationException(String message) {
        super(message);
    }

    public ScriptInitializationException(String message, Exception e) {
        super(message, e);
    }
}
