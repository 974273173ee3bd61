package app.db;

/**
 * The base of every store: clearAll empties what the store holds.
 */
public interface CameraBackend {
   void clearAll() throws StoreException;
}
