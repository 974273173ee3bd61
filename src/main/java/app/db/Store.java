/*
 * Single-method root interface extended by ErrorLogStore, QueueStore and ResettableStore.
 */
package app.db;

/**
 * The base of every store: clearAll empties what the store holds.
 */
public interface Store {
   void clearAll() throws StoreException;
}
