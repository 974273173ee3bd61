/*
 * Keeps typed settings under string keys with no application scope, and each put type has a get
 * that takes a default. StoreManagerImpl builds it in its constructor, before any user database
 * opens.
 */
package app.db;

public interface SettingsStore extends Store {

   void putString(String key, String value) throws StoreException;

   void putBoolean(String key, Boolean value) throws StoreException;

   void putStringArray(String key, String[] value) throws StoreException;

   String getString(String key, String defaultValue) throws StoreException;

   Integer getInt(String key, Integer defaultValue) throws StoreException;

   Boolean getBoolean(String key, Boolean defaultValue) throws StoreException;

   void putInt(String key, Integer value) throws StoreException;

   void putLong(String key, Long value) throws StoreException;

   String[] getStringArray(String key, String[] defaultValue) throws StoreException;

   Long getLong(String key, Long defaultValue) throws StoreException;
}
