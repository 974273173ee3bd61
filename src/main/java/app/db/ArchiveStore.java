package app.db;

import java.util.List;

import app.model.PushMessage;

/**
 * Returned by StoreManager.getArchiveStore. resetStores clears it along with the other
 * common-database stores.
 */
public interface ArchiveStore extends Store {

   List<PushMessage> listArchives(Integer applicationId) throws StoreException;

   void setArchiveState(Integer applicationId, Long timestamp) throws StoreException;

   List<PushMessage> listArchivesFor(Integer applicationId) throws StoreException;

   void removeArchive(Integer applicationId) throws StoreException;
}
