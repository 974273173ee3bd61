/*
 * clearAll is routed to dropTables, so an implementing store supplies only dropTables and inherits
 * the reset.
 */
package app.db;

/**
 * A store whose reset drops its tables; they come back only when the store is built again.
 */
public interface ResettableStore extends Store {
   void dropTables() throws StoreException;

   @Override
   default void clearAll() throws StoreException {
      dropTables();
   }
}
