/*
 * Checked store failure, built from a message or wrapping a cause.
 */
package app.db;

public class StoreException extends Exception {
   public StoreException(String msg) {
      super(msg);
   }

   public StoreException(Exception wrapped) {
      super(wrapped);
   }
}
