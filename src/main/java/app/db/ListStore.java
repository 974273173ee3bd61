package app.db;

import java.util.List;

import app.model.LogAction;
import app.model.LogLevel;
import app.model.LogRecord;

/**
 * Returned by StoreManager.getCounterStore and backed by the errors database; clearCaches empties
 * it.
 */
public interface ListStore extends Store {

   void insert(Integer applicationId, Long timestamp, Short code, String source, String message, String details, LogLevel level, LogAction action) throws StoreException;

   void deleteMetrics(Integer applicationId) throws StoreException;

   int countMetrics(Integer applicationId, LogLevel level) throws StoreException;

   List<LogRecord> listMetrics(Integer applicationId, Integer limit) throws StoreException;
}
