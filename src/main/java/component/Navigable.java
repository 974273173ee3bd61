/*
 * Lifecycle every component instance follows: start begins it, resume continues it with a
 * stack-size count from the caller, and proceed and previous return whether they navigated
 * internally.
 */
package component;

import java.util.Map;

import app.model.BundleConfiguration;

public interface Navigable {
    void start(BundleConfiguration configuration, String triggerName, String listenerName, Map<String, Object> contextData) throws ComponentException;

    void resume(String triggerName, String listenerName, Map<String, Object> contextData, int callStackSize) throws ComponentException;

    boolean proceed(Map<String, Object> contextData) throws ComponentException;

    boolean previous() throws ComponentException;
}
