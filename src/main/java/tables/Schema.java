/*
 * String constants for the per-application settings table, with the SQL assembled from the name
 * and column constants.
 */
package tables;

/**
 * Per-application settings: one serialized value per application id and name.
 */
public class Schema {

    public static final String TABLE_NAME = "ApplicationSetting";
    public static final String ID_COLUMN = "applicationId";
    public static final String NAME_COLUMN = "name";
    public static final String VALUE_COLUMN = "value";
    /**
     * The composite key allows one row per name for each application, while the same name may
     * repeat under different applications.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + ID_COLUMN + " INTEGER NOT NULL, "
            + NAME_COLUMN + " TEXT NOT NULL, " + VALUE_COLUMN + " BLOB, PRIMARY KEY (" + ID_COLUMN + ", " + NAME_COLUMN + "));";
    public static final String CLEAR_TABLE = "DELETE FROM " + TABLE_NAME + ";";
}
