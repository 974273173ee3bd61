/*
 * loadData chooses between inline base64 text and a file path as the data source, and describeBlob
 * builds a one-line label from the blob's identifying fields.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.util.Base64;

/**
 * Blob upload data: given as base64 text or as the path of a file.
 */
public final class BlobUtils {

    private BlobUtils() {
    }

    /**
     * The decoded base64 data, else the content of the file at dataPath, else null.
     */
    public static byte[] loadData(String base64, String dataPath) {
        // Base64 text wins even when a path is also given. Malformed text throws
        // IllegalArgumentException instead of returning null.
        if (base64 != null) {
            return Base64.getDecoder().decode(base64);
        }
        // A missing path, a directory or a failed read all give null, so callers cannot tell these
        // cases apart.
        if (dataPath != null && new File(dataPath).isFile()) {
            try {
                return FileUtils.readBytes(dataPath);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public static String describeBlob(Integer applicationId, String containerName, String path, String filename) {
        return "blob (applicationId=" + applicationId + ", containername=" + containerName + ", path=" + path + ", filename=" + filename + ")";
    }
}
