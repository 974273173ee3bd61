/*
 * Translates between Integer ids and names in both directions; getIdMap returns the whole mapping
 * keyed by id, and setIdFor records one pair.
 */
package app.db;

import java.util.Map;

/**
 * Returned by StoreManager.getIdMapStore.
 */
public interface IdMapStore extends Store {

   Map<Integer, String> getIdMap() throws StoreException;

   Integer getIdFor(String name) throws StoreException;

   void setIdFor(Integer id, String name) throws StoreException;

   String getNameFor(Integer id) throws StoreException;
}
