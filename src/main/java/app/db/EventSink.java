package app.db;

import app.model.ListenerEntry;

/**
 * A callback target. Unlike the stores, it declares no exceptions and has no clearAll.
 */
public interface EventSink {

   void onEvent(Integer applicationId, String message);

   void onEventData(Integer applicationId, ListenerEntry entry);
}
