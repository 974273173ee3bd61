/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.ixlalix.operations.jsengine;

/**
 * Checked exception for scripts that cannot be run in a V8 runtime.
 */
public class ScriptExecutionException extends Exception {

    public ScriptExecutionException(String message) {
        super(message);
    }
}
