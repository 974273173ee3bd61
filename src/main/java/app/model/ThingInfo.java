package app.model;

public class ThingInfo {
    private Integer id;
    private String name;
    private Integer version;
    private String value;
    private StorageType storageType;

    public ThingInfo(Integer id, String name, Integer version, String value, StorageType storageType) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.value = value;
        this.storageType = storageType;
    }

    public Integer getApplicationId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public Integer getPoolId() {
        return this.version;
    }

    public String getPoolName() {
        return this.value;
    }

    public StorageType getStorageType() {
        return this.storageType;
    }
}
