/*
 * Entries arrive through handleEntry. ADD reads numDataBytes from the inherited connection, stores
 * them, and notifies the update listeners registered for that pool id. DELETE removes one entry,
 * or the whole pool when the key is null, and then notifies the delete listeners. Both listener
 * maps are keyed by pool id and shared between handleEntry and the EventSink methods that bundle
 * header handling calls. A notification may run the listener's script in a fresh runtime and may
 * tag the active session component.
 */
package app.sync3;

import app.cloud.CloudManager;
import connection.SyncConnection;
import app.db.EventSink;
import app.db.BusinessObjectStore;
import app.db.StoreException;
import app.db.StoreManager;
import app.events.SyncProgressListener;
import logging.SyncLogger;
import app.model.ComponentNames;
import app.model.ListenerEntry;
import util.Serializer;
import util.StringUtils;

import com.ixlalix.operations.jsengine.v8.V8Instance;
import com.ixlalix.operations.sync.thrift.SyncResponseBusinessObjectEntryCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseCommandTypeTO;

import component.ComponentInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.sync.SyncStores;
import sync.AbstractReader;

/**
 * Applies business object entry commands to the business object store and notifies listeners. updateListeners
 * are notified on ADD and deleteListeners on DELETE. As an EventSink it keeps both maps in step
 * with bundle header changes.
 */
public class BusinessObjectHandler extends AbstractReader implements EventSink
{
    /**
     * Pool id to the listeners notified on ADD. One ListenerEntry can be in both maps.
     */
    private Map<Integer, List<ListenerEntry>> updateListeners;
    private Map<Integer, List<ListenerEntry>> deleteListeners;

    public BusinessObjectHandler(SyncConnection conn, SyncLogger logger, StoreManager db) throws StoreException
    {
        super(conn, logger, db);

        // Both maps are loaded once here. After that they change only through addListener and
        // removeListeners.
        updateListeners = SyncStores.getBundleStore().getUpdateListeners();
        deleteListeners = SyncStores.getBundleStore().getDeleteListeners();
    }

    /**
     * The entry is stored under its own pool id, not under the application id that the public
     * addListener receives.
     */
    private void addListener(Map<Integer, List<ListenerEntry>> listeners, ListenerEntry entry)
    {
        Integer poolId = entry.getPoolId();
        // A list is created on the first use of a pool id. Entries are not checked for
        // duplicates, so a listener added twice is notified twice.
        List<ListenerEntry> list = listeners.containsKey(poolId) ? listeners.get(poolId) : new ArrayList<ListenerEntry>();
        if (!listeners.containsKey(poolId))
        {
            listeners.put(poolId, list);
        }
        list.add(entry);
    }

    /**
     * Builds a one-line description of the command, such as
     * "AddBusinessObjectEntry[applicationId=1, key=k, poolId=3, ...]". The label comes from
     * entryCmd.type rather than the commandType that handleEntry switches on. thingIdAck falls
     * back to thingidEntry when absent. A null command yields an empty string.
     */
    private String buildEntryLogMessage(Integer applicationId, Integer numDataBytes, SyncResponseBusinessObjectEntryCommandTO entryCmd)
    {
        StringBuilder sb = new StringBuilder();
        if (entryCmd != null)
        {
            switch (entryCmd.type)
            {
                case ADD:
                    sb.append("AddBusinessObjectEntry");
                    break;
                case DELETE:
                    sb.append("DeleteBusinessObjectEntry");
                    break;
                case NONE:
                    sb.append("NoneBusinessObjectEntry");
            }
            sb.append("[");
            sb.append("applicationId=").append(applicationId);
            sb.append(", key=").append(entryCmd.key);
            sb.append(", poolId=").append(entryCmd.poolId);
            sb.append(", groupId=").append(entryCmd.groupid);
            sb.append(", thingId=").append(entryCmd.thingidEntry);
            sb.append(", thingIdAck=").append(entryCmd.thingidAck == null ? entryCmd.thingidEntry : entryCmd.thingidAck);
            sb.append(", numDataBytes=").append(numDataBytes);
            sb.append(", timestamp=").append(entryCmd.timestamp);
            sb.append("]");
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private void notifyListeners(boolean add, List<ListenerEntry> list, String poolName, Integer thingId, String key, Object value, Long timestamp)
    {
        for (ListenerEntry entry : list)
        {
            final List<Object> params = new ArrayList<>();
            params.add(poolName);
            params.add(thingId);
            params.add(key);
            if (add)
            {
                params.add(value);
            }
            params.add(timestamp);

            if (!StringUtils.isBlank(entry.getScript()))
            {
                // A new runtime is created per listener and per call, named from the component
                // key's namespace and name. It is released in finally even if the script throws,
                // and a thrown exception is printed without stopping the loop.
                final V8Instance runtime = new V8Instance(true, entry.getApplicationId(), ComponentNames.getNamespace(entry.getComponentKey()), ComponentNames.getName(entry.getComponentKey()));

                try {
                    if (add)
                    {
                        runtime.executeVoidFunction(entry.getScript(), "onBusinessObjectUpdate", params);
                    }
                    else
                    {
                        runtime.executeVoidFunction(entry.getScript(), "onBusinessObjectDelete", params);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    runtime.release();
                }
            }

            if (entry.isEmitEvents())
            {
                // The current application, bundle and module are read from CloudManager at
                // notification time, not when the listener was registered.
                CloudManager cloudManager = CloudManager.getInstance();
                Integer currentApplicationId = cloudManager.getCurrentApplicationId();
                String currentBundleName = cloudManager.getCurrentBundleName();
                String currentModuleName = cloudManager.getCurrentModuleName();
                ComponentInstance currentComponent = null;

                // The client is tagged only when the listener's application and bundle match the
                // current session.
                if (currentApplicationId.intValue() == entry.getApplicationId().intValue() && currentBundleName != null && currentBundleName.equals(entry.getBundleName()))
                {
                    // in case a module name was set, it must correspond to the current module, too
                    if (entry.getModuleName() != null && !entry.getModuleName().equals(currentModuleName))
                    {
                        // This skips only the tagging, because the script above has already run
                        // for this listener.
                        continue;
                    }

                    // With no active session component, nothing is tagged. The tag name matches
                    // the script function name, and the value is left out for deletes.
                    currentComponent = cloudManager.getSessionManager().getActiveSession();
                    if (currentComponent != null)
                    {
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("poolname", poolName);
                        data.put("thingId", thingId);
                        data.put("key", key);
                        if (add)
                        {
                            data.put("value", value);
                        }
                        data.put("timestamp", timestamp);
                        currentComponent.setTag(add ? "onBusinessObjectUpdate" : "onBusinessObjectDelete", data);
                    }
                }
            }
        }
    }

    /**
     * Removes, from every pool's list, the entries of applicationId whose component key starts
     * with prefix. Matches are collected first and removed afterwards, because removing from a
     * list while iterating it with a for-each loop throws ConcurrentModificationException. Emptied
     * lists stay in the map, and a null map is skipped.
     */
    private void removeListeners(Integer applicationId, String prefix, Map<Integer, List<ListenerEntry>> listeners)
    {
        if (listeners != null)
        {
            for (Map.Entry<Integer, List<ListenerEntry>> entry : listeners.entrySet())
            {
                List<ListenerEntry> list = entry.getValue();
                List<ListenerEntry> removables = new ArrayList<ListenerEntry>();
                for (ListenerEntry le : list)
                {
                    if (le.getApplicationId().intValue() == applicationId.intValue() && le.getComponentKey().startsWith(prefix))
                    {
                        removables.add(le);
                    }
                }
                list.removeAll(removables);
            }
        }
    }

    @Override
    public void removeListeners(Integer applicationId, String prefix)
    {
        // Both maps are pruned, so a listener held in both is removed from both.
        removeListeners(applicationId, prefix, this.updateListeners);
        removeListeners(applicationId, prefix, this.deleteListeners);
    }

    @Override
    public void addListener(Integer applicationId, ListenerEntry listener)
    {
        // A listener goes into one map, both maps, or neither, depending on its two flags.
        if (listener.isUpdateListener())
        {
            addListener(updateListeners, listener);
        }

        if (listener.isDeleteListener())
        {
            addListener(deleteListeners, listener);
        }
    }

    /**
     * commandType, not entryCmd.type, chooses the action, and NONE does nothing. A null entryCmd
     * or commandType is ignored. listener must be non-null for ADD and for a keyed DELETE.
     */
    public void handleEntry(Integer applicationId, SyncResponseCommandTypeTO commandType, Integer numDataBytes, SyncResponseBusinessObjectEntryCommandTO entryCmd, SyncProgressListener listener) throws IOException, StoreException
    {
        if (entryCmd != null && commandType != null)
        {
            BusinessObjectStore businessObjectStore = SyncStores.getBusinessObjectStore();
            this.buildEntryLogMessage(applicationId, numDataBytes, entryCmd);

            switch (commandType)
            {
                case ADD:
                    // readBytes, from AbstractReader, reads the numDataBytes payload. The raw
                    // bytes are stored, and a deserialized copy is passed to the update listeners.
                    byte[] value = this.readBytes(numDataBytes);
                    businessObjectStore.writeEntry(applicationId, entryCmd.poolId, entryCmd.thingidEntry, entryCmd.key, value, true);

                    List<ListenerEntry> addListeners = updateListeners.get(entryCmd.poolId);
                    if (addListeners != null)
                    {
                        notifyListeners(true, addListeners, businessObjectStore.getPoolName(applicationId, entryCmd.poolId), entryCmd.thingidEntry, entryCmd.key, Serializer.deserialize(value), entryCmd.timestamp);
                    }
                    // Called for every ADD, whether or not any listeners are registered for the
                    // pool.
                    listener.onEntryAdded();
                    break;

                case DELETE:
                    // A null key deletes the whole pool and does not call onEntryRemoved. Delete
                    // listeners are still notified, and they receive a null key.
                    if (entryCmd.key == null)
                    {
                        businessObjectStore.deletePool(entryCmd.poolId, false);
                    }
                    else
                    {
                        businessObjectStore.deleteEntryInternal(entryCmd.poolId, entryCmd.key, entryCmd.thingidEntry);
                        listener.onEntryRemoved();
                    }

                    List<ListenerEntry> delListeners = deleteListeners.get(entryCmd.poolId);
                    if (delListeners != null)
                    {
                        notifyListeners(false, delListeners, businessObjectStore.getPoolName(applicationId, entryCmd.poolId), entryCmd.thingidEntry, entryCmd.key, null, entryCmd.timestamp);
                    }
                    break;
            }
        }
    }
}
