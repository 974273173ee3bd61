/*
 * Immutable holder of three paths for one kind of stored data; it only carries them and neither
 * checks nor creates any file or directory.
 */
package app.model;

/**
 * Where one kind of stored data lives: its database file and up to two file directories.
 */
public class StorageLocations {
    private final String databasePath;
    private final String firstDirectoryPath;
    /**
     * The getters return each path exactly as it was passed to the constructor, null included.
     */
    private final String secondDirectoryPath;

    public StorageLocations(String databasePath, String firstDirectoryPath, String secondDirectoryPath) {
        this.databasePath = databasePath;
        this.firstDirectoryPath = firstDirectoryPath;
        this.secondDirectoryPath = secondDirectoryPath;
    }

    public String getDatabasePath() {
        return this.databasePath;
    }

    public String getFirstDirectoryPath() {
        return this.firstDirectoryPath;
    }

    public String getSecondDirectoryPath() {
        return this.secondDirectoryPath;
    }
}
