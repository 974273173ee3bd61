/*
 * Minimal record of a blob by path and file name, with the timestamp it carries locally; all three
 * values are fixed at construction.
 */
package app.model;

public class BlobEntry {
    private final String path;
    private final String filename;
    private final Long localTimestamp;

    public BlobEntry(String path, String filename, Long localTimestamp) {
        this.path = path;
        this.filename = filename;
        this.localTimestamp = localTimestamp;
    }

    public String getPath() {
        return this.path;
    }

    public String getFilename() {
        return this.filename;
    }

    public Long getLocalTimestamp() {
        return this.localTimestamp;
    }
}
