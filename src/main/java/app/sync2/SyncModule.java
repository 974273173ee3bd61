/*
 * Exposes sync operations to a bridge layer by numeric method id. invoke reads named values from a
 * parameter map and builds a SyncPlan, filling only the slot it needs: sync type and options, an
 * integration request, blob requests or a queue entry request. It runs the plan through the cloud
 * manager's sync service and turns the SyncResult into a return value or an exception.
 * getMethodIds publishes which names map to which ids for each group. Only the sync and
 * integration cases pass bundle update infos to notifyBundleUpdates. Blob upload and delete change
 * the local blob store before syncing, while download reads it after syncing.
 */
package app.sync2;

import util.Serializer;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.ByteString;

import app.model.BundleUpdateInfo;
import app.model.IntegrationCall;
import app.model.IntegrationResponse;
import app.model.BlobDownload;

import json.JsonMapper;

import app.cloud.CloudManager;

import app.bundle2.BundleInstance;

import service.ServiceModule;

import app.blob.BlobRequest;
import app.blob.BlobRequestType;
import xb.IntegrationRequest;
import xb.QueueEntryRequest;
import xb.QueueEntryFilter;
import app.sync.SyncOptions;
import app.sync.SyncStores;
import xb.SyncPlan;
import xb.SyncResult;
import xb.SyncType;

import util.BlobUtils;
import util.FileUtils;
import util.JsonUtils;
import util.StringUtils;

import mapper.SyncResponseMapper;

import app.db.BlobStore;

import event.EventEmitter;

/**
 * The cloudManager field used throughout comes from ServiceModule; every case reaches services,
 * stores and state through it.
 */
public class SyncModule extends ServiceModule
{

   public SyncModule(CloudManager cloudManager)
   {
      super(cloudManager);
   }

   /**
    * Serializes each value with Serializer.serialize and wraps the bytes in a ByteString under the
    * same key. A null map yields null rather than an empty map, so an IntegrationCall gets null
    * when the caller omitted parameters or headers; an empty map yields an empty map.
    */
   private Map<String, ByteString> parseParameters(Map<String, Object> paramMap)
   {
      if (paramMap != null)
      {
         Map<String, ByteString> retVal = new HashMap<>();
         for (Map.Entry<String, Object> param : paramMap.entrySet())
         {
            retVal.put(param.getKey(), ByteString.of(Serializer.serialize(param.getValue())));
         }
         return retVal;
      }
      return null;
   }

   /**
    * Stores every update info in the session manager first, even when no session is active. Then
    * it emits one onBundleUpdateNotification event for each info that requires notification and
    * matches the active session. For example, with infos for (app 7, bundle "a") and (app 8,
    * bundle "a") and an active session of app 7 running "a", only the first emits, and only if its
    * notification flag is set.
    */
   private void notifyBundleUpdates(List<BundleUpdateInfo> updateInfos)
   {
      if (updateInfos != null)
      {
         cloudManager.getSessionManager().putUpdateInfos(updateInfos);

         BundleInstance currentlyRunningApp = cloudManager.getSessionManager().getActiveSession();
         if (currentlyRunningApp != null)
         {
            for (BundleUpdateInfo updateInfo : updateInfos)
            {
               // equals is called on the info's ids, so an info reaching this check must carry a
               // non-null application id and bundle id.
               if (updateInfo.isNotificationRequired() && updateInfo.getApplicationId().equals(currentlyRunningApp.getApplicationId()) && updateInfo.getBundleId().equals(currentlyRunningApp.getBundleName()))
               {
                  WritableMap map = Arguments.createMap();
                  map.putString("title", updateInfo.title);
                  map.putString("version", updateInfo.version);
                  map.putString("versionInfo", updateInfo.versionInfo);

                  EventEmitter.emit("onBundleUpdateNotification", map);
               }
            }
         }
      }
   }

   /**
    * An empty or null string means no options, and the method returns null. Any mapper failure is
    * rethrown as a plain Exception whose message holds the raw value; the original exception is
    * not attached as its cause.
    */
   private SyncOptions parseSyncOptions(String syncOptionsValue) throws Exception
   {
      if (!StringUtils.isEmpty(syncOptionsValue))
      {
         try
         {
            JsonMapper mapper = new JsonMapper();
            return mapper.fromJson(syncOptionsValue, SyncOptions.class);
         } catch (Exception e)
         {
            throw new Exception("Could not parse SyncOptions from value: " + syncOptionsValue);
         }
      } else
      {
         return null;
      }
   }

   /**
    * Results are plain Objects for the bridge, and failures always surface as exceptions. The
    * sync-running cases share one pattern: a null result becomes an "Unknown error" exception, a
    * result with hasError() becomes an exception carrying its message, and anything else is a
    * success.
    */
   @Override
   public Object invoke(int returnTypeId, short methodId, Map<String, Object> parameters) throws Exception
   {
      switch (methodId)
      {
         case 1:
         {
            // When syncType is absent, the default is FULL_SYNC's value. The integer is mapped
            // back through SyncType.fromValue.
            SyncType syncType = SyncType.fromValue(getParameter("syncType", parameters, SyncType.FULL_SYNC.value));
            String syncOptionsStr = getParameter("syncOptions", parameters, null);
            SyncOptions syncOptions = parseSyncOptions(syncOptionsStr);

            // The SyncPlan arguments are used positionally across this method: sync type, sync
            // options, integration request, blob requests, queue entry request. This case fills
            // only the first two.
            SyncPlan syncPlan = new SyncPlan(syncType, syncOptions, null, null, null);

            SyncResult syncResult = cloudManager.getSyncService().sync(syncPlan);

            // Bundle updates are delivered before the error check, so a sync that reports an error
            // still stores and announces any update infos it carried.
            if (syncResult != null)
            {
               notifyBundleUpdates(syncResult.getBundleUpdateInfos());
            }

            if ((syncResult != null) && (!syncResult.hasError()))
            {
               // The same call serves two signatures: returnTypeId 1 expects a boolean, and any
               // other id receives null as a void result.
               if (returnTypeId == 1)
               {
                  return Boolean.TRUE;
               }
               // success -> return type void
               else
               {
                  return null;
               }

            } else if (syncResult != null)
            {
               throw new Exception(syncResult.getErrorMessage());
            } else
            {
               throw new Exception("Unknown error in SyncManager.startSync()!");
            }
         }
         case 2:
         {
            // Cancelling is only allowed while a sync is running; otherwise the call fails instead
            // of silently doing nothing.
            if (cloudManager.getSyncService().isSyncRunning())
            {
               cloudManager.getSyncService().cancelSync();
            } else
            {
               throw new Exception("Cannot cancel sync, since there currently is no synchronization triggered.");
            }

            return null;
         }
         case 3:
         {
            // This single-call variant always targets the current application id rather than one
            // resolved from a name. A missing thingId defaults to 0.
            String integrationInNameStr = getParameter("integrationInName", parameters, null);
            Integer thingId = getParameter("thingId", parameters, 0);

            Object payload = getParameter("payload", parameters, null);
            Map<String, Object> paramMap = getParameter("parameters", parameters, null);
            Map<String, Object> headerMap = getParameter("headers", parameters, null);

            Boolean syncNewAssignments = getParameter("syncNewAssignments", parameters, Boolean.FALSE);

            IntegrationRequest integrationRequest = new IntegrationRequest(syncNewAssignments);

            // The call number 1 given here is the key that the response lookup further down uses
            // to pick this call's answer out of the result map.
            IntegrationCall call = new IntegrationCall(cloudManager.getCurrentApplicationId(),
                  thingId, integrationInNameStr, 1 /* don't feel confused. this is first integration out data set with number '1'. don't intend to interpret this as call id.*/,
                  parseParameters(paramMap), parseParameters(headerMap), Serializer.serializePayload(payload));

            integrationRequest.addCall(call);

            // call integration via sync
            SyncPlan syncPlan = new SyncPlan(null, null, integrationRequest, null, null);

            SyncResult syncResult = cloudManager.getSyncService().sync(syncPlan);

            if (syncResult != null)
            {
               notifyBundleUpdates(syncResult.getBundleUpdateInfos());
            }

            if ((syncResult != null) && (!syncResult.hasError()))
            {
               Map<Integer, IntegrationResponse> mapResponses = syncResult.getIntegrationResponses();
               IntegrationResponse response = null;
               if (mapResponses != null)
               {
                  // The key 1 matches the number given to the only call added to this request.
                  response = mapResponses.get(1); // resolute response from integration with id '1'
               }

               if (response != null)
               {
                  Object responsePayload = response.getPayload();
                  String errorMessage = response.getErrorMessage();

                  // A non-empty error message on the integration response wins over its payload,
                  // even though the sync itself succeeded.
                  if (!StringUtils.isEmpty(errorMessage))
                  {
                     throw new Exception(errorMessage);
                  }

                  // The raw response payload is converted by JsonUtils.toResultValue before it
                  // goes back to the caller.
                  return JsonUtils.toResultValue(responsePayload);
               } else
               {
                  throw new Exception("error in SyncManager.callIntegration(): No incoming integration response received!");
               }
            } else if (syncResult != null)
            {
               throw new Exception(syncResult.getErrorMessage());
            } else
            {
               throw new Exception("Unknown error in SyncManager.startSync()!");
            }
         }
         case 4:
         {
            // Case 4 passes the connectivity state straight through.
            return cloudManager.getConnectivity().isAvailable();
         }
         case 5:
         {
            // Case 5 passes the login state's flag straight through.
            return cloudManager.getLoginState().isInitialSyncSuccessful();
         }
         case 6:
         {
            // With a syncType the history is queried for that type only; without one it reports
            // the overall result for the current application.
            Integer syncTypeValue = getParameter("syncType", parameters, null);
            Integer applicationId = cloudManager.getCurrentApplicationId();
            if (syncTypeValue != null)
            {
               SyncType syncType = SyncType.fromValue(syncTypeValue);
               return cloudManager.getSyncHistory().isLastSyncSuccessfulForType(syncType, applicationId);
            } else
            {
               return cloudManager.getSyncHistory().isLastSyncSuccessful(applicationId);
            }
         }
         case 7:
         {
            Integer syncTypeValue = getParameter("syncType", parameters, null);
            Integer applicationId = cloudManager.getCurrentApplicationId();

            Long timestamp = null;
            if (syncTypeValue != null)
            {
               SyncType syncType = SyncType.fromValue(syncTypeValue);
               timestamp = cloudManager.getSyncHistory().getLastSyncSuccessfulTimestampForType(syncType, applicationId);
            } else
            {
               timestamp = cloudManager.getSyncHistory().getLastSyncSuccessfulTimestamp(applicationId);
            }

            // The Long timestamp is widened to Double for the bridge. For example, 1700000000000L
            // becomes 1.7E12, which is exact because doubles hold integers exactly up to 2^53. A
            // missing timestamp stays null.
            return timestamp != null ? new Double(timestamp) : null;
         }
         case 8:
         {
            Integer syncTypeValue = getParameter("syncType", parameters, null);
            Integer applicationId = cloudManager.getCurrentApplicationId();

            Long timestamp = null;
            if (syncTypeValue != null)
            {
               SyncType syncType = SyncType.fromValue(syncTypeValue);
               timestamp = cloudManager.getSyncHistory().getLastSyncAttemptTimestampForType(syncType, applicationId);
            } else
            {
               timestamp = cloudManager.getSyncHistory().getLastSyncAttemptTimestamp(applicationId);
            }

            // Same conversion as case 7, applied to the last attempt rather than the last success.
            return timestamp != null ? new Double(timestamp) : null;
         }
         case 9: // fallthrough
         // Cases 9 and 10 build the same request and differ only in how the responses are mapped
         // at the end.
         case 10:
         {
            // each integration call data has: applicationname, thingId, integrationInName, payload, parameters, headers, responseKey

            String integrationCallDatasStr = getParameter("integrationCallDatas", parameters, null);
            // integrationCallDatas arrives as a JSON string and is parsed into a list of maps, one
            // per call.
            List<Map<String, Object>> integrationCallDatas = JsonUtils.parse(integrationCallDatasStr);

            boolean syncNewAssignments = getParameter("syncNewAssignments", parameters, Boolean.FALSE);

            String syncOptionsStr = getParameter("syncOptions", parameters, null);
            // The options are parsed before the emptiness check, so a malformed syncOptions string
            // throws its parse error even when the call list is empty.
            SyncOptions syncOptions = parseSyncOptions(syncOptionsStr);

            if ((integrationCallDatas == null) || (integrationCallDatas.size() == 0))
            {
               throw new Exception("Cannot execute callIntegration(s) with empty integrationCallData!");
            }

            IntegrationRequest integrationRequest = new IntegrationRequest(syncNewAssignments);
            Map<Integer, String> mapCallResponseKeys = new HashMap<>();

            // Calls are numbered from 1 in list order, and mapCallResponseKeys records each
            // number's response key. For example, [{integrationInName:"A"},
            // {integrationInName:"B", responseKey:"b"}] gives calls 1 and 2 and the key map
            // {1:"A", 2:"b"}.
            int idx = 1;
            for (Map<String, Object> integrationCallData : integrationCallDatas)
            {
               String applicationname = getParameter("applicationname", integrationCallData, null);
               // Each call targets the application resolved from its own applicationname, so one
               // request can address several applications.
               Integer targetApplicationId = cloudManager.resolveApplicationId(applicationname);

               Integer thingId = getParameter("thingId", integrationCallData, 0);
               String integrationInName = getParameter("integrationInName", integrationCallData, null);
               Object payload = getParameter("payload", integrationCallData, null);
               Map<String, Object> callParameters = getParameter("parameters", integrationCallData, null);
               Map<String, Object> headers = getParameter("headers", integrationCallData, null);

               // When no responseKey is given, the integration's name serves as the key.
               String responseKey = getParameter("responseKey", integrationCallData, integrationInName);

               IntegrationCall call = new IntegrationCall(targetApplicationId,
                     thingId, integrationInName, idx, parseParameters(callParameters), parseParameters(headers), Serializer.serializePayload(payload));

               integrationRequest.addCall(call);

               mapCallResponseKeys.put(idx, responseKey);

               idx++;
            }

            // call integrations via sync
            SyncPlan syncPlan = new SyncPlan(null, syncOptions, integrationRequest, null, null);

            SyncResult syncResult = cloudManager.getSyncService().sync(syncPlan);

            // Unlike the other cases, the result is not checked for errors here; syncResult goes
            // as is, possibly null, to SyncResponseMapper, which decides the outcome.
            if (syncResult != null)
            {
               notifyBundleUpdates(syncResult.getBundleUpdateInfos());
            }

            // map the received integration responses to the result
            if (methodId == 9)
            {
               // Case 9 maps the responses without response keys, while case 10 also passes the
               // number-to-key map built above.
               return SyncResponseMapper.mapIntegrationResult(integrationRequest, syncResult);
            } else
            {
               return SyncResponseMapper.mapIntegrationResults(integrationRequest, syncResult, mapCallResponseKeys);
            }
         }
         case 11:
         {
            String blobEntryStr = getParameter("blobEntry", parameters, null);
            // The blob entry arrives as a JSON string. An absent, empty or unparsable-to-empty
            // entry is rejected before any id is taken or anything is written.
            Map<String, Object> blobEntry = JsonUtils.parse(blobEntryStr);
            String syncOptionsStr = getParameter("syncOptions", parameters, null);
            SyncOptions syncOptions = parseSyncOptions(syncOptionsStr);

            if ((blobEntry == null) || blobEntry.isEmpty())
            {
               throw new Exception("Cannot upload empty blobstorage entry");
            }

            // The command id comes from the local store, not from the blob entry.
            Integer cmdId = SyncStores.getBlobStore().nextBlobRequestId();

            String applicationname = getParameter("applicationname", blobEntry, null);
            Integer appId = cloudManager.resolveApplicationId(applicationname);
            String containername = getParameter("containername", blobEntry, null);
            // A missing path becomes an empty string before normalization, so normalizePath never
            // sees null in this case.
            String path = FileUtils.normalizePath(getParameter("path", blobEntry, ""));
            String filename = getParameter("filename", blobEntry, null);
            String mimeType = getParameter("mimeType", blobEntry, null);
            Map<String, Object> metaData = getParameter("metaData", blobEntry, null);
            Integer ttl = getParameter("ttl", blobEntry, null);
            String base64 = getParameter("base64Data", blobEntry, null);
            String dataPath = getParameter("dataPath", blobEntry, null);

            // This flag is read from the top-level parameters, not from the blob entry.
            boolean addToLocalBlobStorage = getParameter("addToLocalBlobStorage", parameters, Boolean.FALSE);

            if (addToLocalBlobStorage)
            {
               // The bytes come from either the base64 string or the file at dataPath. A null
               // result throws before anything is written locally or sent.
               byte[] data = BlobUtils.loadData(base64, dataPath);
               if (data == null)
               {
                  throw new Exception("Data cannot be found for " + BlobUtils.describeBlob(appId, containername, path, filename));
               }
               BlobStore store = SyncStores.getBlobStore();
               // The file is created, then filled with the whole array, then given metadata, in
               // that order. This local copy exists before the sync runs, and nothing here removes
               // it if the sync later fails.
               store.createFile(appId, containername, path, filename);
               store.appendBytes(appId, containername, path, filename, data, data.length);
               store.saveBlobMetadata(appId, containername, path, filename, mimeType, metaData, ttl, 0L);
            }

            List<BlobRequest> blobRequests = new ArrayList<>();
            BlobRequest blobRequest = new BlobRequest(BlobRequestType.UPLOAD, cmdId, appId, containername, path, filename);
            // Both base64 and dataPath are handed to the upload request along with mimeType,
            // metadata and ttl; the request itself decides which source to use.
            blobRequest.setUploadData(mimeType, metaData, ttl, base64, dataPath);
            blobRequests.add(blobRequest);

            // run blob requests via sync
            SyncPlan syncPlan = new SyncPlan(null, syncOptions, null, blobRequests, null);

            SyncResult syncResult = cloudManager.getSyncService().sync(syncPlan);

            if ((syncResult != null) && (!syncResult.hasError()))
            {
               return null;
            } else if (syncResult != null)
            {
               throw new Exception(syncResult.getErrorMessage());
            } else
            {
               throw new Exception("Unknown error in SyncManager.uploadBlobEntry()!");
            }
         }
         case 12:
         {
            // A fresh request id is drawn from the local blob store for each delete, as in upload
            // and download.
            Integer cmdId = SyncStores.getBlobStore().nextBlobRequestId();

            String applicationname = getParameter("applicationname", parameters, null);
            Integer applicationId = cloudManager.resolveApplicationId(applicationname);
            String containername = getParameter("containername", parameters, null);
            // As in upload, a missing path becomes an empty string before normalization.
            String path = FileUtils.normalizePath(getParameter("path", parameters, ""));
            String filename = getParameter("filename", parameters, null);

            Boolean deleteFromLocalBlobStorage = getParameter("deleteFromLocalBlobStorage", parameters, Boolean.FALSE);

            // Any exception from the local delete is swallowed, so the remote delete request is
            // still sent. Metadata is removed before the file.
            try
            {
               if (deleteFromLocalBlobStorage)
               {
                  BlobStore store = SyncStores.getBlobStore();
                  store.deleteBlobMetadata(applicationId, containername, path, filename);
                  store.deleteFile(applicationId, containername, path, filename);
               }
            } catch (Exception e)
            {
               // failures of the local delete are ignored
            }

            List<BlobRequest> blobRequests = new ArrayList<>();
            blobRequests.add(new BlobRequest(BlobRequestType.DELETE, cmdId, applicationId, containername, path, filename));

            // run blob requests via sync
            SyncPlan syncPlan = new SyncPlan(null, null, null, blobRequests, null);

            SyncResult syncResult = cloudManager.getSyncService().sync(syncPlan);

            if ((syncResult != null) && (!syncResult.hasError()))
            {
               return null;
            } else if (syncResult != null)
            {
               throw new Exception(syncResult.getErrorMessage());
            } else
            {
               throw new Exception("Unknown error in SyncManager.startSync()!");
            }
         }
         case 13:
         {
            Integer cmdId = SyncStores.getBlobStore().nextBlobRequestId();

            String applicationname = getParameter("applicationname", parameters, null);
            Integer applicationId = cloudManager.resolveApplicationId(applicationname);
            String containername = getParameter("containername", parameters, null);
            String path = FileUtils.normalizePath(getParameter("path", parameters, ""));
            String filename = getParameter("filename", parameters, null);

            // asBase64 is passed to getBlob below to choose the form of the returned data.
            Boolean responseAsBase64 = getParameter("asBase64", parameters, Boolean.FALSE);

            String syncOptionsStr = getParameter("syncOptions", parameters, null);
            SyncOptions syncOptions = parseSyncOptions(syncOptionsStr);

            List<BlobRequest> blobRequests = new ArrayList<>();
            blobRequests.add(new BlobRequest(BlobRequestType.DOWNLOAD, cmdId, applicationId, containername, path, filename));

            // run blob requests via sync
            SyncPlan syncPlan = new SyncPlan(null, syncOptions, null, blobRequests, null);

            SyncResult syncResult = cloudManager.getSyncService().sync(syncPlan);

            if ((syncResult != null) && (!syncResult.hasError()))
            {
               // On success the blob is read from the local blob store, not from syncResult. A
               // null lookup is reported as a failed download.
               BlobStore store = SyncStores.getBlobStore();
               BlobDownload blobDownload = store.getBlob(applicationId, containername, path, filename, responseAsBase64);
               if (blobDownload != null)
               {
                  // The mapper receives the application name, looked up again from the resolved id
                  // through the id map store.
                  return SyncResponseMapper.mapBlob(blobDownload, cloudManager.getCloudSettings().getIdMapStore().getNameFor(applicationId));
               } else
               {
                  throw new Exception("Error in SyncManager.downloadBlobEntry(). Could not download "
                        + BlobUtils.describeBlob(applicationId, containername, path, filename) + " which might not exist (anymore) in the Example Cloud.");
               }
            } else if (syncResult != null)
            {
               throw new Exception(syncResult.getErrorMessage());
            } else
            {
               throw new Exception("Unknown error in SyncManager.downloadBlob()!");
            }
         }
         case 14:
         {
            Integer cmdId = SyncStores.getBlobStore().nextBlobRequestId();

            String applicationname = getParameter("applicationname", parameters, null);
            Integer applicationId = cloudManager.resolveApplicationId(applicationname);
            String containername = getParameter("containername", parameters, null);
            String path = FileUtils.normalizePath(getParameter("path", parameters, ""));

            String syncOptionsStr = getParameter("syncOptions", parameters, null);
            SyncOptions syncOptions = parseSyncOptions(syncOptionsStr);

            List<BlobRequest> blobRequests = new ArrayList<>();
            // DOWNLOAD_PATH is sent with a null filename so that it covers the container path
            // rather than one file. Nothing is read back, and success returns null.
            blobRequests.add(new BlobRequest(BlobRequestType.DOWNLOAD_PATH, cmdId, applicationId, containername, path, null));

            // run blob requests via sync
            SyncPlan syncPlan = new SyncPlan(null, syncOptions, null, blobRequests, null);

            SyncResult syncResult = cloudManager.getSyncService().sync(syncPlan);

            if ((syncResult != null) && (!syncResult.hasError()))
            {
               return null;
            } else if (syncResult != null)
            {
               throw new Exception(syncResult.getErrorMessage());
            } else
            {
               throw new Exception("Unknown error in SyncManager.downloadBlobs()!");
            }
         }
         case 15:
         {
            // Each filter map is turned into a query over the locally stored blob requests, and
            // the matches of all filters are concatenated in filter order.
            String filtersJson = getParameter("filters", parameters, null);
            List<Map<String, Object>> listOfBlobRequestFilters = JsonUtils.parse(filtersJson);
            String syncOptionsStr = getParameter("syncOptions", parameters, null);
            SyncOptions syncOptions = parseSyncOptions(syncOptionsStr);

            BlobStore store = SyncStores.getBlobStore();

            List<BlobRequest> blobRequests = new ArrayList<>();

            // when caller provides no filter information, the pending requests of all apps / containers are taken
            if (listOfBlobRequestFilters != null)
            {
               for (Map<String, Object> requestFilter : listOfBlobRequestFilters)
               {
                  // A missing blobRequestType falls back to -1, which is still passed through
                  // BlobRequestType.fromValue.
                  Integer type = getParameter("blobRequestType", requestFilter, -1);
                  BlobRequestType blobRequestType = BlobRequestType.fromValue(type);

                  // appname and container name may be null
                  String applicationname = getParameter("applicationname", requestFilter, null);
                  Integer applicationId = cloudManager.resolveApplicationId(applicationname);

                  String containername = getParameter("containername", requestFilter, null);

                  // path may be null
                  String path = FileUtils.normalizePath(getParameter("path", requestFilter, null));

                  // limit may be null
                  Integer limit = getParameter("limit", requestFilter, null);

                  List<BlobRequest> filteredRequests = store.queryBlobRequests(blobRequestType, applicationId, containername, path, limit);
                  blobRequests.addAll(filteredRequests);
               }
            } else
            {
               // Without filters, the pending requests are listed for every application id in the
               // id map, narrowed by filterApplicationIds using the sync options.
               List<BlobRequest> blobRequestsFilteredByExceptions = store.listBlobRequests(cloudManager.filterApplicationIds(syncOptions, cloudManager.getCloudSettings().getIdMapStore().getIdMap().keySet()));

               if ((blobRequestsFilteredByExceptions != null) && (blobRequestsFilteredByExceptions.size() > 0))
               {
                  blobRequests.addAll(blobRequestsFilteredByExceptions);
               }
            }

            // if there are no blob requests to sync -> we do not have to do the sync request with server at all.
            if (blobRequests.size() == 0)
            {
               // No sync runs when nothing matched. This also happens for an explicit empty filter
               // list, since it adds no requests, whereas a null filter list lists all
               // applications.
               return null;
            }

            // run blob requests via sync
            SyncPlan syncPlan = new SyncPlan(null, syncOptions, null, blobRequests, null);

            SyncResult syncResult = cloudManager.getSyncService().sync(syncPlan);

            if ((syncResult != null) && (!syncResult.hasError()))
            {
               return null;
            } else if (syncResult != null)
            {
               throw new Exception(syncResult.getErrorMessage());
            } else
            {
               throw new Exception("Unknown error in SyncManager.synchronizeBlobRequests()!");
            }
         }
         case 16:
         {
            // Queue entry upload takes optional filters. With filters, each map becomes one
            // QueueEntryFilter; without them, the global limit decides whether the call is
            // allowed.
            String filtersJson = getParameter("filters", parameters, null);
            List<Map<String, Object>> listOfFilters = JsonUtils.parse(filtersJson);
            Boolean syncUntilEmpty = getParameter("syncUntilEmpty", parameters, Boolean.FALSE);
            String syncOptionsStr = getParameter("syncOptions", parameters, null);
            SyncOptions syncOptions = parseSyncOptions(syncOptionsStr);

            List<QueueEntryFilter> queueEntryFilters = new ArrayList<>();

            if ((listOfFilters != null) && (listOfFilters.size() > 0))
            {
               for (Map<String, Object> filterMap : listOfFilters)
               {
                  String applicationname = getParameter("applicationname", filterMap, null);
                  Integer applicationId = cloudManager.resolveApplicationId(applicationname);

                  String queuename = getParameter("queuename", filterMap, null);
                  Integer thingId = getParameter("thingId", filterMap, null);
                  String partitionKey = getParameter("partitionKey", filterMap, null);
                  String entryKey = getParameter("entryKey", filterMap, null);
                  String type = getParameter("type", filterMap, null);
                  Integer limit = getParameter("limit", filterMap, null);

                  // A null limit means unlimited and is accepted, while 0 is rejected outright.
                  // Other values, including negative ones, pass this check unchanged.
                  if ((limit != null) && (limit == 0))
                  {
                     throw new Exception("Cannot execute uploadQueueEntries with a filter that contains a value limit=0. This may lead to undetected issues in applications. " +
                           "Consider to apply a limit value null or > 0 in filters.");
                  }

                  queueEntryFilters.add(new QueueEntryFilter(applicationId,
                        queuename,
                        thingId,
                        partitionKey,
                        entryKey,
                        type,
                        limit));
               }
            } else
            {
               // An empty filter list takes this branch too. A null global limit allows the
               // unfiltered upload.
               Integer globalLimit = cloudManager.getLoginState().getMaxNumQueueEntryUploads();
               // with a global limit of 0 uploadQueueEntries() may not be called without a filter
               if ((globalLimit != null) && (globalLimit == 0))
               {
                  throw new Exception("Cannot execute uploadQueueEntries without a filter with global property maxNumQueueEntryUploadsPerSync value=0. " +
                        "Consider to use the method with a filter.");
               } else
               {
                  // Null rather than an empty list is what tells QueueEntryRequest that no filter
                  // applies.
                  queueEntryFilters = null;
               }
            }

            // syncUntilEmpty is passed through unchanged and defaults to false.
            QueueEntryRequest queueEntryRequest = new QueueEntryRequest(queueEntryFilters, syncUntilEmpty);
            SyncPlan syncPlan = new SyncPlan(null, syncOptions, null, null, queueEntryRequest);
            SyncResult syncResult = cloudManager.getSyncService().sync(syncPlan);

            if ((syncResult != null) && (!syncResult.hasError()))
            {
               return null;
            } else if (syncResult != null)
            {
               throw new Exception(syncResult.getErrorMessage());
            } else
            {
               throw new Exception("Unknown error in SyncManager.uploadQueueEntries()!");
            }
         }
         // -------------------------------------------------------------------------------------------------------------------------
         // sync property setters
         case 50:
         {
            // Cases 50 to 54 store the value in the login state as given. A missing parameter is
            // stored as null rather than leaving the old value.
            Integer maxNumQueueEntryUploads = getParameter("maxNumQueueEntryUploads", parameters, null);
            cloudManager.getLoginState().setMaxNumQueueEntryUploads(maxNumQueueEntryUploads);

            return null;
         }
         case 51:
         {
            Integer syncConnectTimeout = getParameter("syncConnectTimeout", parameters, null);
            // Same pattern as case 50 for the connect timeout.
            cloudManager.getLoginState().setSyncConnectTimeout(syncConnectTimeout);

            return null;
         }
         case 52:
         {
            Integer syncReadTimeout = getParameter("syncReadTimeout", parameters, null);
            // Same pattern as case 50 for the read timeout.
            cloudManager.getLoginState().setSyncReadTimeout(syncReadTimeout);

            return null;
         }
         case 53:
         {
            Integer syncTimeout = getParameter("syncTimeout", parameters, null);
            // Same pattern as case 50 for the overall sync timeout.
            cloudManager.getLoginState().setSyncTimeout(syncTimeout);

            return null;
         }
         case 54:
         {
            Integer maxNumLogMessageUploads = getParameter("maxNumLogMessageUploads", parameters, null);
            // Same pattern as case 50 for the log message upload limit.
            cloudManager.getLoginState().setMaxNumLogMessageUploads(maxNumLogMessageUploads);

            return null;
         }
         default:
         {
            // Any id without a case, such as 17 or 55, ends here. This includes ids that neither
            // group publishes.
            throw new Exception("Unsupported methodId: " + methodId);
         }
      }
   }

   /**
    * Builds a new map on each call. Group 1 publishes the basic sync calls plus callIntegration
    * (3). Group 2 drops 3 and adds id 5, the name-based integration calls, the blob and queue
    * operations and the setters 50 to 54. Any other group id gets an empty map.
    */
   @Override
   protected Map<String, Short> getMethodIds(short groupId)
   {
      Map<String, Short> retVal = new HashMap<>();

      switch (groupId)
      {

         case 1:
            retVal.put("startSync", (short) 1);
            retVal.put("cancelSync", (short) 2);
            retVal.put("callIntegration", (short) 3);
            retVal.put("isNetworkAvailable", (short) 4);
            retVal.put("isLastSyncSuccessful", (short) 6);
            retVal.put("getLastSyncSuccessfulTimestamp", (short) 7);
            retVal.put("getLastSyncAttemptTimestamp", (short) 8);
            break;

         case 2:
            retVal.put("startSync", (short) 1);
            retVal.put("cancelSync", (short) 2);
            retVal.put("isNetworkAvailable", (short) 4);
            retVal.put("isInitialSyncSuccessful", (short) 5);
            retVal.put("isLastSyncSuccessful", (short) 6);
            retVal.put("getLastSyncSuccessfulTimestamp", (short) 7);
            retVal.put("getLastSyncAttemptTimestamp", (short) 8);
            retVal.put("callIntegrationWithAppname", (short) 9);
            retVal.put("callIntegrationsWithAppname", (short) 10);
            retVal.put("uploadBlob", (short) 11);
            retVal.put("deleteBlob", (short) 12);
            retVal.put("downloadBlob", (short) 13);
            retVal.put("downloadBlobs", (short) 14);
            retVal.put("synchronizeBlobRequests", (short) 15);
            retVal.put("uploadQueueEntries", (short) 16);

            // sync property setters
            retVal.put("setDefaultMaxNumQueueEntryUploads", (short) 50);
            // The setter names are registered out of numeric order, but each name still maps to
            // the case that sets the matching login state property.
            retVal.put("setDefaultSyncTimeout", (short) 53);
            retVal.put("setDefaultSyncReadTimeout", (short) 52);
            retVal.put("setDefaultSyncConnectTimeout", (short) 51);
            retVal.put("setDefaultMaxNumLogMessageUploads", (short) 54);
            break;
      }

      return retVal;
   }

}
