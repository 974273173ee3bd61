/*
 * Adds listener entries per application and removes them by bundle name.
 */
package app.db;

import app.model.ListenerEntry;

public interface EventSink {

   void removeListeners(Integer applicationId, String bundleName);

   void addListener(Integer applicationId, ListenerEntry entry);
}
