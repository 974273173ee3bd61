/*
 * Static mappers that turn sync results and store records into HashMaps and ArrayLists of values
 * JavaScript can take. Integration results go through mapCallResult, which checks for failures in
 * a fixed order and throws an Exception carrying the error text instead of returning a value.
 * Queue entries and push messages have their stored data deserialized. Blob records keep exactly
 * one of their two data forms.
 */
package mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.cloud.CloudManager;
import app.db.StoreException;
import app.model.BlobDownload;
import app.model.IntegrationCall;
import app.model.IntegrationResponse;
import app.model.PushMessage;
import app.model.QueueEntry;
import util.JsonUtils;
import util.Serializer;
import util.StringUtils;
import xb.IntegrationRequest;
import xb.SyncResult;

/**
 * Turns what the stores and a sync give back into the plain maps and lists handed to JavaScript.
 */
public class SyncResponseMapper {

    public static String[] toStringArray(List<String> values) {
        // A null list gives null, and an empty list gives an empty array.
        return values != null ? values.toArray(new String[0]) : null;
    }

    /** The answer of the request's only call. */
    public static Object mapIntegrationResult(IntegrationRequest request, SyncResult result) throws Exception {
        // Only the first call of the request is mapped; any further calls are not looked at.
        return mapCallResult(request.getCalls().get(0).getCmdId(), result);
    }

    /** The answer of each call under its response key. */
    public static Object mapIntegrationResults(IntegrationRequest request, SyncResult result, Map<Integer, String> responseKeys) throws Exception {
        Map<String, Object> results = new HashMap<>();
        // The first failing call throws, and no partial map is returned. Calls that share a
        // response key keep the later result, and a call id with no key is stored under the null
        // key.
        for (IntegrationCall call : request.getCalls()) {
            results.put(responseKeys.get(call.getCmdId()), mapCallResult(call.getCmdId(), result));
        }
        return results;
    }

    /** A failed sync or call throws its error text. */
    private static Object mapCallResult(Integer cmdId, SyncResult result) throws Exception {
        // The checks run in this order: no result, sync error, no response for this cmdId, then
        // the call's own error text. For example, a missing response for call 7 throws No incoming
        // integration response received for call 7!.
        if (result == null) {
            throw new Exception("Unknown error in SyncManager.callIntegration()!");
        }
        if (result.hasError()) {
            throw new Exception(result.getErrorMessage());
        }
        IntegrationResponse response = result.getIntegrationResponses().get(cmdId);
        if (response == null) {
            throw new Exception("No incoming integration response received for call " + cmdId + "!");
        }
        if (!StringUtils.isEmpty(response.getErrorMessage())) {
            throw new Exception(response.getErrorMessage());
        }
        return JsonUtils.toResultValue(response.getPayload());
    }

    /** A blob entry with its data as base64 text or as the path of its file. */
    public static Object mapBlob(BlobDownload blob, String applicationName) {
        if (blob == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("applicationname", applicationName);
        map.put("containername", blob.getContainerName());
        map.put("path", blob.getPath());
        map.put("filename", blob.getFilename());
        map.put("mimeType", blob.getMimeType());
        map.put("metaData", blob.getMetadata());
        map.put("ttl", blob.getTtl());
        // The timestamp is converted to a double, the number type JavaScript uses; a null
        // timestamp stays null.
        map.put("timestamp", blob.getTimestamp() != null ? blob.getTimestamp().doubleValue() : null);
        // base64Data wins when present, so the map holds either base64Data or dataPath, never
        // both.
        if (blob.getBase64Data() != null) {
            map.put("base64Data", blob.getBase64Data());
        } else {
            map.put("dataPath", blob.getDataPath());
        }
        return map;
    }

    public static Object mapQueueEntries(List<QueueEntry> entries) throws StoreException {
        List<Object> list = new ArrayList<>();
        for (QueueEntry entry : entries) {
            Map<String, Object> map = new HashMap<>();
            // The application name is looked up for each entry from the id map store, and a
            // StoreException there stops the whole mapping.
            map.put("applicationname", CloudManager.getInstance().getCloudSettings().getIdMapStore().getNameFor(entry.getApplicationId()));
            map.put("queuename", entry.getQueueName());
            map.put("entryKey", entry.getEntryKey());
            map.put("thingId", entry.getThingId());
            map.put("partitionKey", entry.getPartitionKey());
            map.put("type", entry.getType());
            map.put("data", Serializer.deserialize(entry.getData()));
            list.add(map);
        }
        return list;
    }

    /** The timestamp is text, as deletePushMessage takes it back. */
    public static Object mapPushMessages(List<PushMessage> messages) {
        List<Object> list = new ArrayList<>();
        for (PushMessage message : messages) {
            Map<String, Object> map = new HashMap<>();
            // For example, a timestamp of 42 becomes the text 42.
            map.put("timestamp", String.valueOf(message.getTimestamp()));
            map.put("data", Serializer.deserialize(message.getData()));
            list.add(map);
        }
        return list;
    }
}
