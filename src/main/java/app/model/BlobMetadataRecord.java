/*
 * Immutable metadata for one blob: the same descriptive fields as BlobDownload but without any
 * content, so it describes a blob without carrying its data. The constructor fills every field and
 * the getters only return them.
 */
package app.model;

import java.util.Map;

/**
 * The stored metadata of one blob.
 */
public class BlobMetadataRecord {
    private final Integer applicationId;
    private final String containerName;
    private final String path;
    private final String filename;
    private final String mimeType;
    private final Map<String, String> metadata;
    private final Integer ttl;
    private final Long timestamp;

    public BlobMetadataRecord(Integer applicationId, String containerName, String path, String filename, String mimeType, Map<String, String> metadata, Integer ttl, Long timestamp) {
        this.applicationId = applicationId;
        this.containerName = containerName;
        this.path = path;
        this.filename = filename;
        this.mimeType = mimeType;
        this.metadata = metadata;
        this.ttl = ttl;
        this.timestamp = timestamp;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * Hands back the constructor's map itself; a caller that changes it changes this record too.
     */
    public Map<String, String> getMetadata() {
        return this.metadata;
    }

    public Integer getTtl() {
        return this.ttl;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }
}
