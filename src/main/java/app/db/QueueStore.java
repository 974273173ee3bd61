/*
 * Queue entries are saved, queried, counted and deleted with the same set of filters: application,
 * queue name, thing id, entry key, partition key and type. The per-application calls take a set of
 * application ids instead.
 */
package app.db;

import java.util.List;
import java.util.Set;

import app.model.QueueEntry;

/**
 * Returned by StoreManager.getQueueStore: the upload queue, kept in the common database.
 */
public interface QueueStore extends Store {
   void deleteEntries(Integer applicationId, String queueName, Integer thingId, String entryKey, String type, boolean isNullType) throws StoreException;
   void saveEntry(Integer applicationId, String queueName, String entryKey, Integer thingId, String partitionKey, String type, Object value, boolean replaceEntryWithKey) throws StoreException;
   List<QueueEntry> queryByApplicationIds(Set<Integer> applicationIds, Integer limit) throws StoreException;
   List<QueueEntry> queryEntries(Integer applicationId, String queueName, Integer thingId, String entryKey, String partitionKey, String type, Integer limit) throws StoreException;
   int countEntries(Integer applicationId, String queueName, Integer thingId, String entryKey, String partitionKey, String type) throws StoreException;
   void deleteEntry(Integer key) throws StoreException;
   /**
    * Unlike the other methods here, this one declares no StoreException.
    */
   int countByApplicationIds(Set<Integer> applicationIds);
}
