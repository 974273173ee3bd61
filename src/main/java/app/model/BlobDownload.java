/*
 * Immutable value holder for one blob handed out to callers: the constructor takes every field at
 * once and the getters only return them. Content travels in one or both of two forms, inline
 * base64 text or a path to a file, so either content getter may return null while the other
 * carries the data.
 */
package app.model;

import java.util.Map;

/**
 * A stored blob as handed out: its metadata, and its content as base64 and/or the path of its
 * file.
 */
public class BlobDownload {
    private final Integer applicationId;
    private final String containerName;
    private final String path;
    private final String filename;
    private final String mimeType;
    private final Map<String, String> metadata;
    private final Integer ttl;
    private final String base64Data;
    private final String dataPath;
    private final Long timestamp;

    public BlobDownload(Integer applicationId, String containerName, String path, String filename, String mimeType, Map<String, String> metadata, Integer ttl, String base64Data, String dataPath, Long timestamp) {
        this.applicationId = applicationId;
        this.containerName = containerName;
        this.path = path;
        this.filename = filename;
        this.mimeType = mimeType;
        this.metadata = metadata;
        this.ttl = ttl;
        this.base64Data = base64Data;
        this.dataPath = dataPath;
        this.timestamp = timestamp;
    }

    public String getContainerName() {
        return this.containerName;
    }

    public String getPath() {
        return this.path;
    }

    public String getFilename() {
        return this.filename;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * Returns the very map passed to the constructor, not a copy, so changes made through it are
     * seen by every holder of this object.
     */
    public Map<String, String> getMetadata() {
        return this.metadata;
    }

    public Integer getTtl() {
        return this.ttl;
    }

    public String getBase64Data() {
        return this.base64Data;
    }

    public String getDataPath() {
        return this.dataPath;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }
}
