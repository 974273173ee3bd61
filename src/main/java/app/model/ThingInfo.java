/*
 * Plain holder describing where something lives: the application id and name, the pool id and
 * name, and the pool's storage type. Values are set once in the constructor and only read through
 * getters. Nothing here checks or links them, so any of them may be null.
 */
package app.model;

public class ThingInfo {
    private Integer applicationId;
    private String applicationName;
    private Integer poolId;
    private String poolName;
    private StorageType storageType;

    public ThingInfo(Integer applicationId, String applicationName, Integer poolId, String poolName, StorageType storageType) {
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        this.poolId = poolId;
        this.poolName = poolName;
        this.storageType = storageType;
    }

    public Integer getApplicationId() {
        return this.applicationId;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public Integer getPoolId() {
        return this.poolId;
    }

    public String getPoolName() {
        return this.poolName;
    }

    public StorageType getStorageType() {
        return this.storageType;
    }
}
