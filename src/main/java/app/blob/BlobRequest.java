/*
 * Value object for a queued blob transfer. The six identifying fields are fixed at construction,
 * and upload details are attached afterwards through setUploadData, which also marks the request
 * as carrying its own data.
 */
package app.blob;

import java.util.HashMap;
import java.util.Map;

/**
 * One blob transfer to run in a sync. An upload may carry its data (base64 text or a file path)
 * and metadata itself; without them the sync reads the blob from the local store.
 */
public class BlobRequest {
    private final BlobRequestType operation;
    private final Integer cmdId;
    private final Integer applicationId;
    private final String containerName;
    private final String path;
    private final String filename;
    /**
     * Stays false until setUploadData is called; nothing in this class clears it again.
     */
    private boolean hasUploadData;
    private String mimeType;
    private Map<String, String> metadata;
    private Integer ttl;
    private String data;
    private String dataPath;

    public BlobRequest(BlobRequestType operation, Integer cmdId, Integer applicationId, String containerName, String path, String filename) {
        this.operation = operation;
        this.cmdId = cmdId;
        this.applicationId = applicationId;
        this.containerName = containerName;
        this.path = path;
        this.filename = filename;
    }

    /**
     * Sets hasUploadData even when base64 and dataPath are both null. Metadata values are turned
     * into strings with toString, so {"size": 42} is stored as {"size": "42"}, and null values
     * stay null. A null map leaves metadata as it was, which is null unless an earlier call set
     * it.
     */
    public void setUploadData(String mimeType, Map<String, Object> metaData, Integer ttl, String base64, String dataPath) {
        this.hasUploadData = true;
        this.mimeType = mimeType;
        if (metaData != null) {
            this.metadata = new HashMap<>();
            for (Map.Entry<String, Object> entry : metaData.entrySet()) {
                metadata.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
            }
        }
        this.ttl = ttl;
        this.data = base64;
        this.dataPath = dataPath;
    }

    public BlobRequestType getOperation() { return operation; }

    public Integer getCmdId() { return cmdId; }

    public Integer getApplicationId() { return applicationId; }

    public String getContainerName() { return containerName; }

    public String getPath() { return path; }

    public String getFilename() { return filename; }

    /** True when the request carries its upload data itself. */
    public boolean hasUploadData() { return hasUploadData; }

    public String getMimeType() { return mimeType; }

    public Map<String, String> getMetadata() { return metadata; }

    public Integer getTtl() { return ttl; }

    /** The data as base64 text. */
    public String getData() { return data; }

    /** The path of a file holding the data. */
    public String getDataPath() { return dataPath; }
}
