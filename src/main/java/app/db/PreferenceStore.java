package app.db;

/**
 * Returned by StoreManager.getPreferenceStore; every value is scoped to one application id.
 */
public interface PreferenceStore extends Store {

   Long getPreferenceLong(Integer applicationId, String key, Long defaultValue) throws StoreException;

   void setPreferenceBoolean(Integer applicationId, String key, Boolean value) throws StoreException;

   void setPreferenceLong(Integer applicationId, String key, Long value) throws StoreException;

   Boolean getPreferenceBoolean(Integer applicationId, String key, Boolean defaultValue) throws StoreException;
}
