/*
 * Error log records written with a code, a stack trace, a level and an action per application. The
 * records can be counted per level, listed up to a limit, and deleted by key.
 */
package app.db;

import java.util.List;

import app.model.LogAction;
import app.model.LogLevel;
import app.model.LogRecord;

/**
 * Returned by StoreManager.getErrorLogStore and backed by the errors database;
 * resetCurrentUserErrors empties it.
 */
public interface ErrorLogStore extends Store {

   void insert(Integer applicationId, Long timestamp, Short errorCode, String otherKey, String stacktrace, String additional, LogLevel level, LogAction action) throws StoreException;

   /**
    * Deletion is bounded by a key rather than chosen by application.
    */
   void deleteErrors(Integer maxKey) throws StoreException;

   int countErrors(Integer applicationId, LogLevel level) throws StoreException;

   List<LogRecord> listErrors(Integer applicationId, Integer limit) throws StoreException;
}
