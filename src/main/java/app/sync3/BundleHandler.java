/*
 * Routes a bundle command to one of two helpers that share this handler's connection, logger and
 * store manager. A command with a file part goes to BundleFileHandler. Otherwise, one with a
 * header part goes to BundleHeaderHandler, which also receives the event sink and the update
 * notifier. After that, including when the command has neither part, the command's bundle sync
 * timestamp is recorded for the application unless it is older than the stored one.
 */
package app.sync3;

import app.cloud.CloudManager;
import connection.SyncConnection;
import app.db.EventSink;
import app.db.BundleStore;
import app.db.StoreException;
import app.db.StoreManager;
import app.events.BundleUpdateNotifier;
import app.events.SyncProgressListener;
import logging.SyncLogger;
import app.model.LogAction;
import app.model.LogLevel;
import app.model.ValueFlags;

import com.ixlalix.operations.sync.thrift.SyncResponseBundleCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseCommandTypeTO;

import java.io.IOException;
import java.util.Map;

import sync.AbstractReader;

public class BundleHandler extends AbstractReader
{
    /* convenience classes to distribute handling */
    private final BundleHeaderHandler bundleHeaderHandler;
    private final BundleFileHandler bundleFileHandler;
    private final BundleStore bundleStore;

    private final SyncProgressListener syncListener;

    public BundleHandler(SyncConnection conn, SyncLogger logger, StoreManager db, EventSink listener, BundleUpdateNotifier updateNotifier, SyncProgressListener syncListener)
    {
        super(conn, logger, db);

        this.bundleHeaderHandler = new BundleHeaderHandler(conn, logger, db, listener, updateNotifier);
        this.bundleFileHandler = new BundleFileHandler(conn, logger, db);
        this.bundleStore = db.getBundleStore();

        this.syncListener = syncListener;
    }

    /**
     * Stores the timestamp per application id. For example, with 500 stored, a received 400 logs
     * an error and keeps 500, while 500 or 600 overwrites it. With nothing stored, any value is
     * saved.
     */
    private void checkBundleSyncTimestamp(Integer applicationId, Long bundleSyncTimestamp) throws StoreException
    {
        Map<Integer, Long> bundleSyncTimestamps = bundleStore.getSyncTimestamps();
        Long currentBundleSyncTimestamp = bundleSyncTimestamps.get(applicationId);
        if (currentBundleSyncTimestamp != null && bundleSyncTimestamp < currentBundleSyncTimestamp)
        {
            //A sync of bundles has already been performed and the currently received BundleSyncTimestamp is older (meaning considered to be invalid compared to what has already been persisted), that's why we log an error and don't persist the bundle timestamp.
            CloudManager.getInstance().logError(ValueFlags.FLAG_TWO, null, null, "Invalid BundleSyncTimestamp received. Received BundleSyncTimestamp[applicationId=" + applicationId + ", timestamp=" + bundleSyncTimestamp + "] is older than an already synced and persisted BundleSyncTimestamp.", LogLevel.ERROR, LogAction.EXECUTE);
        }
        else
        {
            bundleStore.setSyncTimestamp(applicationId, bundleSyncTimestamp);
        }
    }

    public void handleBundle(SyncResponseCommandTO cmd, SyncResponseBundleCommandTO bundleCommand) throws IOException, StoreException
    {
        new StringBuilder().append("handleCommands(bundleCommand): ").append(bundleCommand.toString());

        // A file part takes precedence, so a command carrying both parts is handled only as a file
        // command. numDataBytes is passed so the file handler can read the payload from the
        // connection.
        if (bundleCommand.bundleFileCommand != null)
        {
            new StringBuilder().append("handleCommands(bundleCommand) - bundleFileCommand found: ").append(bundleCommand.bundlename).append(" / ").append(bundleCommand.bundleFileCommand);
            this.bundleFileHandler.handleBundleFile(cmd.application, cmd.numDataBytes, bundleCommand);
        }
        else if (bundleCommand.bundleHeadCommand != null)
        {
            new StringBuilder().append("handleCommands(bundleCommand) - bundleHeadCommand found: ").append(bundleCommand.bundlename);
            this.bundleHeaderHandler.handleBundleHeader(cmd.application, bundleCommand);

            // syncListener is called only for header ADDs, never for file commands or deletes. A
            // null syncListener would fail here.
            if (bundleCommand.type == SyncResponseCommandTypeTO.ADD)
            {
                syncListener.onBundleAdded();
            }
        }

        // Runs for every bundle command, after the file or header handling has finished.
        checkBundleSyncTimestamp(cmd.application, bundleCommand.bundleSyncTimestamp);
    }
}
