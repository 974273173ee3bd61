/*
 * Immutable pair naming one business object pool; Gson maps its fields to the lowercase JSON keys
 * applicationname and poolname, so renaming the fields keeps the JSON form.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Names a business object pool of an application.
 */
public class PoolEntry {
    @SerializedName("applicationname")
    protected final String applicationName;
    @SerializedName("poolname")
    protected final String poolName;

    public PoolEntry(String applicationname, String poolname) {
        this.applicationName = applicationname;
        this.poolName = poolname;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public String getPoolName() {
        return this.poolName;
    }
}
