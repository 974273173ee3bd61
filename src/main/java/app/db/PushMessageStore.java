package app.db;

import java.util.List;

import app.model.PushMessage;

/**
 * Returned by StoreManager.getPushMessageStore. resetCurrentUserApplicationData clears it along
 * with the other common-database stores.
 */
public interface PushMessageStore extends Store {

   List<PushMessage> getPushMessages(Integer applicationId) throws StoreException;

   void deletePushMessage(Integer applicationId, Long timestamp) throws StoreException;

   List<PushMessage> popPushMessages(Integer applicationId) throws StoreException;

   void deletePushMessages(Integer applicationId) throws StoreException;
}
