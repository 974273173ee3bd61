/*
 * Applies bundle header commands from sync. ADD decodes the header's settings with ByteBufferCodec
 * and hands its business object listeners to the event sink. It then replaces the bundle and its
 * modules in the store, saves each module, and may commit the bundle and announce a version
 * change. DELETE removes the bundle and its modules under both values of the stores' leading
 * boolean, deletes the bundle's files and their metadata, and drops its listeners from the sink.
 * ADD passes only true for that boolean.
 */
package app.sync3;

import connection.SyncConnection;
import app.db.ModuleStore;
import app.db.EventSink;
import app.db.BundleFileStore;
import app.db.BundleStore;
import app.db.StoreException;
import app.db.StoreManager;
import app.events.BundleUpdateNotifier;
import logging.SyncLogger;
import app.model.BundleType;
import app.model.ByteBufferCodec;
import app.model.BundleUpdateInfo;
import app.model.ComponentNames;
import app.model.ConfigValue;
import app.model.FlowBundle;
import app.model.BundleRecord;
import app.model.Listener;
import app.model.ListenerEntry;
import app.model.ModuleType;
import app.model.TargetTrigger;
import util.StringUtils;

import com.ixlalix.operations.sync.thrift.MobileModuleTO;
import com.ixlalix.operations.sync.thrift.SyncResponseBundleCommandTO;

import java.util.List;
import java.util.Map;

import app.sync.SyncStores;
import sync.AbstractReader;

public class BundleHeaderHandler extends AbstractReader
{
    private ModuleStore moduleStore;
    private BundleFileStore bundleFileStore;

    private EventSink businessObjectListener;
    private BundleStore bundleStore;
    private BundleUpdateNotifier updateNotifier;

    public BundleHeaderHandler(SyncConnection conn, SyncLogger logger, StoreManager db, EventSink listener, BundleUpdateNotifier updateNotifier)
    {
        super(conn, logger, db);

        this.bundleStore = db.getBundleStore();
        this.moduleStore = db.getModuleStore();
        this.bundleFileStore = db.getBundleFileStore();

        this.businessObjectListener = listener;
        this.updateNotifier = updateNotifier;
    }

    /**
     * Decodes one module's type, configurations, listeners, triggers, flow and business object
     * listeners, then saves it with the same true flag that ADD uses for the bundle. Target
     * listeners are named by the bundle and module pair.
     */
    public void addModule(Integer applicationId, String bundlename, String modulename, MobileModuleTO mto) throws StoreException
    {
        ModuleType moduleType = ModuleType.fromCode(mto.moduleType.value);
        Map<String, ConfigValue> configurations = ByteBufferCodec.convertConfigs(mto.configurations);
        Map<String, Listener> targetListeners = ByteBufferCodec.convertTargetListeners(ComponentNames.of(bundlename, modulename), mto.targetListeners);
        Map<String, TargetTrigger> targetTriggers = ByteBufferCodec.convertTargetTriggers(mto.targetTriggers);
        FlowBundle flowDefinition = ByteBufferCodec.convertFlowBundle(mto.flowDefinition);
        // Module-level business object listeners are only saved with the module. Unlike the
        // header's listeners, they are not passed to the event sink.
        List<ListenerEntry> syncBOListeners = ByteBufferCodec.convertBusinessObjectListeners(applicationId, bundlename, modulename, mto.syncBOListeners);

        moduleStore.saveModule(true, applicationId, bundlename, modulename, mto.parentModulename, moduleType, mto.priority, configurations, targetListeners, targetTriggers, flowDefinition, syncBOListeners);
    }

    public void handleBundleHeader(Integer applicationId, SyncResponseBundleCommandTO command) throws StoreException
    {
        switch (command.type)
        {
            case ADD:
                new StringBuilder().append("ADD bundleHeader (bundlename=").append(command.bundlename).append(", bundleSyncTimestamp=").append(command.bundleSyncTimestamp).append(")");

                // The bundle type is mapped from the wire enum's numeric value.
                BundleType bundleType = BundleType.fromValue(command.bundleHeadCommand.bundleType.value);
                Map<String, ConfigValue> configurations = ByteBufferCodec.convertConfigs(command.bundleHeadCommand.configurations);
                // Header-level target listeners are named by the bundle name alone, and header
                // business object listeners get a null module name.
                Map<String, Listener> targetListeners = ByteBufferCodec.convertTargetListeners(command.bundlename, command.bundleHeadCommand.targetListeners);
                Map<String, TargetTrigger> targetTriggers = ByteBufferCodec.convertTargetTriggers(command.bundleHeadCommand.targetTriggers);
                FlowBundle flowDefinition = ByteBufferCodec.convertFlowBundle(command.bundleHeadCommand.flowDefinition);
                List<ListenerEntry> syncBOListeners = ByteBufferCodec.convertBusinessObjectListeners(applicationId, command.bundlename, null, command.bundleHeadCommand.syncBOListeners);

                // Skipped when the codec returns null or no event sink was supplied. Registration
                // happens before any store change.
                if (syncBOListeners != null && businessObjectListener != null)
                {
                    for (ListenerEntry listener : syncBOListeners)
                    {
                        businessObjectListener.addListener(applicationId, listener);
                    }
                }

                // The existing bundle must be read before saveBundle overwrites it. It decides both
                // the delete below and whether an update is reported.
                BundleRecord existingBundle = bundleStore.getBundle(applicationId, command.bundlename);
                // Clearing the old bundle and all of its modules first means that modules dropped
                // from the new header do not survive. Only the true copies are cleared here.
                bundleStore.removeBundle(true, applicationId, command.bundlename);
                moduleStore.deleteModules(true, applicationId, command.bundlename);

                bundleStore.saveBundle(true, applicationId, command.bundlename, bundleType, command.bundleHeadCommand.parentBundlename, command.bundleHeadCommand.showInMainMenu,
                        command.bundleHeadCommand.priority, command.bundleHeadCommand.autoStart, command.bundleHeadCommand.title, command.bundleHeadCommand.version,
                        command.bundleHeadCommand.versionInfo, configurations, targetListeners, targetTriggers, flowDefinition, syncBOListeners);

                // modules
                if (command.bundleHeadCommand.modules != null && !command.bundleHeadCommand.modules.isEmpty())
                {
                    // Each key is the module name. A null or empty map leaves the bundle with no
                    // modules after the delete above.
                    for (Map.Entry<String, MobileModuleTO> entry : command.bundleHeadCommand.modules.entrySet())
                    {
                        this.addModule(applicationId, command.bundlename, entry.getKey(), entry.getValue());
                    }
                }

                // When activateUpdatesByClientApi is set and the bundle already existed, this
                // block is skipped: no commitBundle runs and no update notification is sent.
                if (!command.bundleHeadCommand.activateUpdatesByClientApi || existingBundle == null)
                {
                    SyncStores.commitBundle(applicationId, command.bundlename);
                    // An update needs an existing bundle and a non-blank new version that differs
                    // from the old one. Old null with new "2" counts, as does old "1" with new
                    // "2". Old "1" with new "1", or any old version with a blank new one, does not
                    // count.
                    boolean hasUpdate = existingBundle != null && ((existingBundle.getVersion() == null && !StringUtils.isBlank(command.bundleHeadCommand.version)) || (existingBundle.getVersion() != null && !StringUtils.isBlank(command.bundleHeadCommand.version) && !existingBundle.getVersion().equals(command.bundleHeadCommand.version)));

                    if (hasUpdate)
                    {
                        // A missing emit flag is treated as false.
                        boolean emitBundleUpdateNotificationEvent = command.bundleHeadCommand.emitBundleUpdateNotificationEvent != null ? command.bundleHeadCommand.emitBundleUpdateNotificationEvent : false;
                        updateNotifier.notifyUpdate(new BundleUpdateInfo(applicationId, command.bundlename, command.bundleHeadCommand.title, command.bundleHeadCommand.version, command.bundleHeadCommand.versionInfo, emitBundleUpdateNotificationEvent));
                    }
                }
                break;

            case DELETE:
                new StringBuilder().append("DELETE bundleHeader (bundlename=").append(command.bundlename).append(")");

                // Both the false and the true copies of the bundle and its modules are cleared,
                // whereas ADD touches only the true ones.
                bundleStore.removeBundle(false, applicationId, command.bundlename);
                bundleStore.removeBundle(true, applicationId, command.bundlename);
                moduleStore.deleteModules(false, applicationId, command.bundlename);
                moduleStore.deleteModules(true, applicationId, command.bundlename);

                // File metadata is deleted before the files themselves. After this, the sink
                // removes listeners whose component key starts with the bundle name.
                bundleFileStore.deleteFileMetadata(applicationId, command.bundlename);
                bundleFileStore.deleteBundle(applicationId, command.bundlename);
                if (businessObjectListener != null)
                {
                    businessObjectListener.removeListeners(applicationId, command.bundlename);
                }
                break;
        }
    }
}
