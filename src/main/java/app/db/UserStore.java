/*
 * Stores user records by user name; StoreManagerImpl.clearAll walks listUsers to wipe each user's
 * databases before clearing this store.
 */
package app.db;

import java.util.List;

import app.model.UserEntity;

public interface UserStore extends Store {

   UserEntity getUser(String userName) throws StoreException;

   void saveUser(String userName, String passwordHash, String token, Boolean remember, Boolean autoLogin, Long lastLogin) throws StoreException;

   List<UserEntity> listUsers() throws StoreException;
}
