/*
 * Handles the server's acknowledgement of a blob upload. A non-zero timestamp from the server is
 * written onto the local blob, and the pending request with the command's id is then removed. A
 * null upload command is ignored.
 */
package app.sync3;

import connection.SyncConnection;
import app.db.BlobStore;
import app.db.StoreException;
import app.db.StoreManager;
import logging.SyncLogger;

import com.ixlalix.operations.sync.thrift.SyncResponseBlobUploadCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseCommandTO;

import sync.AbstractReader;

public class BlobUploadHandler extends AbstractReader
{
    private final BlobStore blobStore;

    public BlobUploadHandler(SyncConnection conn, SyncLogger logger, StoreManager db)
    {
        super(conn, logger, db);

        this.blobStore = db.getBlobStore();
    }

    public void handleBlobUpload(SyncResponseCommandTO cmd, SyncResponseBlobUploadCommandTO uploadCmd) throws StoreException
    {
        if (uploadCmd != null)
        {
            new StringBuilder().append("BlobUploadEntry ack=").append(uploadCmd.toString());

            // A zero timestamp leaves the stored timestamp untouched, but the request is still
            // removed below.
            if (uploadCmd.timestamp != 0)
            {
                blobStore.setBlobTimestamp(uploadCmd.applicationid, uploadCmd.containerName, uploadCmd.path, uploadCmd.filename, uploadCmd.timestamp);
            }

            blobStore.removeBlobRequest(uploadCmd.cmdid);
        }
    }
}
