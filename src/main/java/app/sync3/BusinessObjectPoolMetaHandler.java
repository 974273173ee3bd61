/*
 * Applies a pool metadata command for one application. Named fields and secondary indexes are
 * decoded with ByteBufferCodec. Then the pool's id, name, storage flag, new groups, fields and
 * indexes are inserted, and after that the groups listed in delgroups are deleted for the same
 * pool id. A null command does nothing.
 */
package app.sync3;

import connection.SyncConnection;
import app.db.BusinessObjectStore;
import app.db.StoreException;
import app.db.StoreManager;
import logging.SyncLogger;
import app.model.ByteBufferCodec;
import app.model.NamedField;
import app.model.SecondaryIndex;

import com.ixlalix.operations.sync.thrift.SyncResponseBusinessObjectPoolMetaCommandTO;

import java.util.List;
import java.util.SortedMap;

import app.sync.SyncStores;
import sync.AbstractReader;

public class BusinessObjectPoolMetaHandler extends AbstractReader
{
    public BusinessObjectPoolMetaHandler(SyncConnection conn, SyncLogger logger, StoreManager db)
    {
        super(conn, logger, db);
    }

    public void handlePoolMeta(Integer applicationId, SyncResponseBusinessObjectPoolMetaCommandTO bom) throws StoreException
    {
        if (bom != null)
        {
            new StringBuilder().append("businessObjectPoolMetaCommand: ").append(bom.toString());

            BusinessObjectStore businessObjectStore = SyncStores.getBusinessObjectStore();

            SortedMap<Short, NamedField> namedFields = ByteBufferCodec.convertNamedFields(bom.namedFields);
            List<SecondaryIndex> indexes = ByteBufferCodec.convertIndexes(bom.indexes);
            businessObjectStore.insertPoolMetadata(applicationId, bom.poolId, bom.poolName, bom.storeInMasterdataDatabase, bom.newgroups, namedFields, indexes);
            new StringBuilder().append("poolId=").append(bom.poolId).append(" -> ").append(bom.poolName);
            // Group deletion runs after the metadata insert, and the delgroups list is passed on
            // exactly as received.
            businessObjectStore.deleteGroupsById(applicationId, bom.poolId, bom.delgroups);
        }
    }
}
