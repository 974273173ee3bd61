/*
 * Applies one blob download command from the server to the local blob store. An explicit
 * exists=false deletes the stored metadata and file. hasChanged=true streams cmd.numDataBytes
 * bytes from the inherited connection into a temporary file, saves the metadata, and then commits
 * that temporary file. Whichever branch ran, a command marked complete then has its pending blob
 * request removed by command id.
 */
package app.sync3;

import connection.SyncConnection;
import app.db.BlobStore;
import app.db.StoreException;
import app.db.StoreManager;
import app.events.SyncProgressListener;
import logging.SyncLogger;
import app.model.BlobMetadataRecord;
import util.FileUtils;
import util.StringUtils;

import com.ixlalix.operations.sync.thrift.SyncResponseBlobDownloadCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseCommandTO;

import java.io.IOException;

import sync.AbstractReader;

public class BlobDownloadHandler extends AbstractReader
{
    private final BlobStore blobStore;

    /**
     * Upper bound for each read. For example, a 10000-byte payload is read as chunks of 4096, 4096
     * and 1808 bytes, with the last array sized to what remains.
     */
    private final int blockSize = 4096;

    public BlobDownloadHandler(SyncConnection conn, SyncLogger logger, StoreManager db)
    {
        super(conn, logger, db);

        this.blobStore = db.getBlobStore();
    }

    public void handleBlobDownload(final SyncResponseCommandTO cmd, final SyncResponseBlobDownloadCommandTO downloadCmd, final SyncProgressListener listener) throws IOException, StoreException
    {
        if (downloadCmd != null)
        {
            new StringBuilder().append("BlobDownload=").append(downloadCmd.toString());

            final Integer applicationId = downloadCmd.applicationid;
            final String containerName = downloadCmd.containerName;
            // A null or blank path becomes the empty string before it is normalized, so the
            // lookup, delete, create, append, save and commit calls all get the same normalized
            // path.
            final String path = FileUtils.normalizePath(StringUtils.isBlank(downloadCmd.path) ? "" : downloadCmd.path);
            final String filename = downloadCmd.filename;
            final Long timestamp = downloadCmd.timestamp;

            // exists is a nullable Boolean. Only an explicit false deletes, and only when a stored
            // record with a server timestamp above 0 is found. A null exists falls through to the hasChanged
            // check.
            if (downloadCmd.exists != null && !downloadCmd.exists)
            {
                BlobMetadataRecord bo = blobStore.getBlobMetadata(applicationId, containerName, path, filename);
                if (bo != null && bo.getTimestamp() > 0)
                {
                    blobStore.deleteBlobMetadata(applicationId, containerName, path, filename);
                    blobStore.deleteFile(applicationId, containerName, path, filename);
                }
            }
            else if (downloadCmd.hasChanged != null && downloadCmd.hasChanged)
            {
                // Bytes go to a separate "#temp#" name. finishBlobWrite runs only after
                // saveBlobMetadata has stored the metadata under the real filename.
                String filenameTemp = filename + "#temp#";
                int remainingBytes = cmd.numDataBytes;
                if (remainingBytes > 0)    // if 0 then only update timestamps of existing BLOB
                {
                    blobStore.createFile(applicationId, containerName, path, filenameTemp);

                    // read may deliver fewer bytes than the chunk length. Only numBytes are
                    // appended and subtracted, so the loop keeps reading until the full
                    // numDataBytes count has arrived.
                    int numBytes = 0;
                    while (remainingBytes > 0)
                    {
                        final byte[] chunkB = remainingBytes >= blockSize ? new byte[blockSize] : new byte[remainingBytes];
                        numBytes = connection.read(chunkB, 0, chunkB.length);

                        blobStore.appendBytes(applicationId, containerName, path, filenameTemp, chunkB, numBytes);
                        remainingBytes -= numBytes;
                    }
                }

                // Metadata is saved under the real filename even when no bytes were sent. The
                // command's timestamp and mime type then replace the stored ones.
                blobStore.saveBlobMetadata(applicationId, containerName, path, filename, downloadCmd.mimeType, downloadCmd.metadata, null, timestamp);

                if (cmd.numDataBytes > 0)    // if 0 then only update timestamps of existing BLOB
                {
                    // The commit runs only after metadata exists. The listener fires once per blob
                    // that carried bytes and never for a timestamp-only update, and a null
                    // listener is skipped.
                    blobStore.commitFile(applicationId, containerName, path, filenameTemp);
                    if (listener != null)
                    {
                        listener.onBlobReceived();
                    }
                }
            }

            // cmdComplete is a nullable Boolean, and only true removes the request. This check
            // runs after the delete branch, the changed branch, or neither.
            if (downloadCmd.cmdComplete != null && downloadCmd.cmdComplete)
            {
                blobStore.removeBlobRequest(downloadCmd.cmdid);
            }
        }
    }
}
