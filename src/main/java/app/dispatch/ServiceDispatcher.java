/*
 * Routes named service calls to the stores reached through cloudManager.getCloudSettings().
 * getMethodIds turns a module version into a table of method names and short ids, and invoke
 * switches on such an id, reads its arguments from the parameter map and calls the context,
 * transaction, BO, queue, blob, error-log, push-message or reset operation. Both version tables
 * share one id space, so "insertBO" (60) in version 1 and "insertOrUpdateBusinessObject" (66) in
 * version 2 land in one shared case. Scope comes either from ServiceContext's current application,
 * bundle and module or from an explicit applicationname parameter, depending on the handler.
 */
package app.dispatch;

import util.BlobUtils;
import util.FileUtils;
import util.JsonUtils;
import util.Serializer;
import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.BlobStore;
import app.db.BusinessObjectStore;

import app.model.BoQuery;
import app.model.CleanupScope;
import app.model.ContextScope;
import app.model.LogLevel;
import app.model.NamedValue;
import app.model.StorageType;
import app.model.ThingInfo;
import app.model.ThingKeysSelection;
import app.model.ThingSelection;

import json.JsonMapper;

import app.schema.BoTableSql;

import db.DbUtils;

import app.cloud.CloudManager;

import mapper.SyncResponseMapper;

import app.blob.BlobRequestType;

import service.ServiceModule;

/**
 * getParameter and the cloudManager field are not declared here and come from ServiceModule or its
 * supertypes; this class adds only a name-to-id table per module version and the switch that acts
 * on those ids.
 */
public class ServiceDispatcher extends ServiceModule {

  /**
   * Ids are grouped by range: 1 to 12 context data, 50 to 52 transactions, 60 to 74 BO storage,
   * 100 to 106 upload queue, 120 to 126 blobs, 140 log count, 150 to 153 push, 200 user, 250 to
   * 254 wipe and 276 to 286 reset. Each value must stay unique, because invoke uses them as case
   * labels and a repeated value would not compile.
   */
  private static final short SetGlobalContextData = 1;
  private static final short GetGlobalContextData = 2;
  private static final short DeleteGlobalContextData = 3;
  private static final short SetApplicationContextData = 4;
  private static final short GetApplicationContextData = 5;
  private static final short DeleteApplicationContextData = 6;
  private static final short SetBundleContextData = 7;
  private static final short GetBundleContextData = 8;
  private static final short DeleteBundleContextData = 9;
  private static final short SetModuleContextData = 10;
  private static final short GetModuleContextData = 11;
  private static final short DeleteModuleContextData = 12;
  /**
   * The three transaction ids each drive the user transaction first and the common transaction
   * second.
   */
  private static final short StartTransaction = 50;
  private static final short CommitTransaction = 51;
  private static final short CancelTransaction = 52;
  /**
   * InsertBO, UpdateBO and InsertOrUpdateBO share one handler in invoke, so their different values
   * do not change what is stored.
   */
  private static final short InsertBO = 60;
  private static final short UpdateBO = 61;
  private static final short DeleteBO = 62;
  private static final short CountBOs = 63;
  private static final short QueryBO = 64;
  private static final short QueryBOs = 65;
  private static final short InsertOrUpdateBO = 66;
  private static final short DeleteBusinessObject = 67;
  private static final short DeleteBOs = 68;
  private static final short CountBusinessObjects = 69;
  private static final short QueryBusinessObject = 70;
  private static final short QueryBusinessObjects = 71;
  private static final short GetBusinessObjectTablename = 72;
  private static final short FunctionQueryBOs = 73;
  private static final short ListBOPools = 74;
  /**
   * Ids 100, 101 and 102 share one queue handler; only 100 sets insertOnly to false.
   */
  private static final short InsertOrUpdateQueueUploadEntry = 100;
  private static final short InsertQueueUploadEntry = 101;
  private static final short WriteQueueEntry = 102;
  private static final short DeleteQueueUploadEntry = 103;
  private static final short DeleteQueueUploadEntries = 104;
  private static final short GetAllQueueUploadEntries = 105;
  private static final short CountQueueUploadEntries = 106;
  /**
   * Blob ids 120 to 126 have names only in the version 2 table.
   */
  private static final short InsertOrUpdateBlob = 120;
  private static final short AddBlobRequest = 121;
  private static final short AddBlobRequests = 122;
  private static final short DeleteBlob = 123;
  private static final short DeleteBlobs = 124;
  private static final short GetBlob = 125;
  private static final short CountBlobRequests = 126;
  private static final short CountLogMessages = 140;
  private static final short PopPushMessages = 150;
  private static final short GetPushMessages = 151;
  private static final short DeletePushMessage = 152;
  private static final short DeletePushMessages = 153;
  private static final short GetCurrentUser = 200;
  /**
   * Each wipe id from 250 to 254 shares its invoke case with the reset id from 276 to 280 of the
   * same kind, so a version 1 wipe name and a version 2 reset name run the same CloudSettings
   * call.
   */
  private static final short WipeCurrentUserAll = 250;
  private static final short WipeCurrentUserAllExceptErrors = 251;
  private static final short WipeCurrentUserStandardData = 252;
  private static final short WipeCurrentUserContextData = 253;
  private static final short WipeCurrentUserBusinessObjectData = 254;
  private static final short ResetCurrentUserAll = 276;
  private static final short ResetCurrentUserAllExceptErrors = 277;
  private static final short ResetCurrentUserStandardData = 278;
  private static final short ResetCurrentUserBusinessObjectData = 279;
  private static final short ResetCurrentUserContextData = 280;
  /**
   * ResetAll is reachable by name only as "resetAllData" in version 2 and calls clearAll in
   * invoke.
   */
  private static final short ResetAll = 281;
  private static final short ResetContextData = 283;
  private static final short ResetBlobStorage = 284;
  private static final short ResetBusinessObjectPools = 286;

  /**
   * Only hands the CloudManager up to ServiceModule; each handler then fetches its store through
   * cloudManager.getCloudSettings() on every call instead of caching it.
   */
  public ServiceDispatcher(CloudManager cloudManager) {
    super(cloudManager);
  }

  /**
   * Builds a fresh HashMap on every call, so a caller may change the returned map without
   * affecting later lookups. Versions 1 and 2 map different name sets onto the shared constants;
   * any other version yields an empty map, so no name resolves for it.
   */
  @Override
  protected Map<String, Short> getMethodIds(final short moduleVersion) {
    Map<String, Short> result = new HashMap<>();

    switch (moduleVersion) {
      // Version 1 offers context data, transactions, the six older BO names, five queue names,
      // push, getCurrentUser and the wipe names; it has no blob, log-count or reset names.
      case 1:
        // context data methods
        result.put("setGlobalContextData", SetGlobalContextData);
        result.put("getGlobalContextData", GetGlobalContextData);
        result.put("deleteGlobalContextData", DeleteGlobalContextData);
        result.put("setApplicationContextData", SetApplicationContextData);
        result.put("getApplicationContextData", GetApplicationContextData);
        result.put("deleteApplicationContextData", DeleteApplicationContextData);
        result.put("setBundleContextData", SetBundleContextData);
        result.put("getBundleContextData", GetBundleContextData);
        result.put("deleteBundleContextData", DeleteBundleContextData);
        result.put("setModuleContextData", SetModuleContextData);
        result.put("getModuleContextData", GetModuleContextData);
        result.put("deleteModuleContextData", DeleteModuleContextData);

        // Transaction methods
        result.put("startTransaction", StartTransaction);
        result.put("commitTransaction", CommitTransaction);
        result.put("cancelTransaction", CancelTransaction);

        // BO methods
        result.put("insertBO", InsertBO);
        result.put("updateBO", UpdateBO);
        result.put("deleteBO", DeleteBO);
        result.put("countBOs", CountBOs);
        result.put("queryBO", QueryBO);
        result.put("queryBOs", QueryBOs);

        // QueueUpload methods
        result.put("insertOrUpdateQueueUploadEntry", InsertOrUpdateQueueUploadEntry);
        result.put("insertQueueUploadEntry", InsertQueueUploadEntry);
        // writeQueueEntry exists only in version 1 and, like insertQueueUploadEntry, saves with
        // insertOnly set to true.
        result.put("writeQueueEntry", WriteQueueEntry);
        result.put("deleteQueueUploadEntry", DeleteQueueUploadEntry);
        result.put("deleteQueueUploadEntries", DeleteQueueUploadEntries);

        // Push methods
        result.put("popPushMessages", PopPushMessages);
        result.put("getPushMessages", GetPushMessages);
        result.put("deletePushMessage", DeletePushMessage);
        result.put("deletePushMessages", DeletePushMessages);

        // getCurrentUser is named only in version 1; the version 2 table has no entry for id 200.
        result.put("getCurrentUser", GetCurrentUser);

        // wipe methods
        result.put("wipeCurrentUserAll", WipeCurrentUserAll);
        result.put("wipeCurrentUserAllExceptErrors", WipeCurrentUserAllExceptErrors);
        result.put("wipeCurrentUserStandardData", WipeCurrentUserStandardData);
        result.put("wipeCurrentUserContextData", WipeCurrentUserContextData);
        result.put("wipeCurrentUserBusinessObjectData", WipeCurrentUserBusinessObjectData);
        break;

      // Version 2 replaces the older BO names with BusinessObject names, adds pool listing, table
      // names, queue listing and counting, blob storage, log counting and the reset names, and
      // drops writeQueueEntry, getCurrentUser and the wipe names.
      case 2:
        // context data methods
        result.put("setGlobalContextData", SetGlobalContextData);
        result.put("getGlobalContextData", GetGlobalContextData);
        result.put("deleteGlobalContextData", DeleteGlobalContextData);
        result.put("setApplicationContextData", SetApplicationContextData);
        result.put("getApplicationContextData", GetApplicationContextData);
        result.put("deleteApplicationContextData", DeleteApplicationContextData);
        result.put("setBundleContextData", SetBundleContextData);
        result.put("getBundleContextData", GetBundleContextData);
        result.put("deleteBundleContextData", DeleteBundleContextData);
        result.put("setModuleContextData", SetModuleContextData);
        result.put("getModuleContextData", GetModuleContextData);
        result.put("deleteModuleContextData", DeleteModuleContextData);

        // Transaction methods
        result.put("startTransaction", StartTransaction);
        result.put("commitTransaction", CommitTransaction);
        result.put("cancelTransaction", CancelTransaction);

        // BO storage:
        result.put("insertOrUpdateBusinessObject", InsertOrUpdateBO);
        result.put("deleteBusinessObject", DeleteBusinessObject);
        // deleteBusinessObjects maps to DeleteBOs (68), which has no version 1 name.
        result.put("deleteBusinessObjects", DeleteBOs);
        result.put("countBusinessObjects", CountBusinessObjects);
        result.put("queryBusinessObject", QueryBusinessObject);
        result.put("queryBusinessObjects", QueryBusinessObjects);
        result.put("getBusinessObjectTablename", GetBusinessObjectTablename);
        result.put("functionQueryBusinessObjects", FunctionQueryBOs);
        result.put("listBusinessObjectPools", ListBOPools);

        // QueueUpload methods
        result.put("insertQueueUploadEntry", InsertQueueUploadEntry);
        result.put("insertOrUpdateQueueUploadEntry", InsertOrUpdateQueueUploadEntry);
        result.put("deleteQueueUploadEntry", DeleteQueueUploadEntry);
        result.put("deleteQueueUploadEntries", DeleteQueueUploadEntries);
        result.put("getAllQueueUploadEntries", GetAllQueueUploadEntries);
        result.put("countQueueUploadEntries", CountQueueUploadEntries);

        // blob storage:
        result.put("insertOrUpdateBlob", InsertOrUpdateBlob);
        result.put("addBlobRequest", AddBlobRequest);
        result.put("addBlobRequests", AddBlobRequests);
        result.put("deleteBlob", DeleteBlob);
        result.put("deleteBlobs", DeleteBlobs);
        result.put("getBlob", GetBlob);
        result.put("countBlobRequests", CountBlobRequests);
        // countLogMessages is listed with the blob names but maps to id 140, which invoke answers
        // from the error-log store.
        result.put("countLogMessages", CountLogMessages);

        // Push methods
        result.put("popPushMessages", PopPushMessages);
        result.put("getPushMessages", GetPushMessages);
        result.put("deletePushMessage", DeletePushMessage);
        result.put("deletePushMessages", DeletePushMessages);

        // reset methods
        result.put("resetAllData", ResetAll);
        result.put("resetCurrentUserAllData", ResetCurrentUserAll);
        result.put("resetCurrentUserAllDataExceptErrors", ResetCurrentUserAllExceptErrors);
        // resetCurrentUserApplicationData maps to ResetCurrentUserStandardData (278), the same
        // handler as wipeCurrentUserStandardData in version 1.
        result.put("resetCurrentUserApplicationData", ResetCurrentUserStandardData);
        result.put("resetCurrentUserBusinessObjectData", ResetCurrentUserBusinessObjectData);
        result.put("resetCurrentUserContextData", ResetCurrentUserContextData);
        result.put("resetContextData", ResetContextData);
        result.put("resetBlobStorage", ResetBlobStorage);
        result.put("resetBusinessObjectPools", ResetBusinessObjectPools);
        break;
      // An unknown version falls through to an empty map.
      default:
        break;
    }
    return result;
  }

  /**
   * Dispatches a service call to the handler of its method id.
   */
  @SuppressWarnings("unchecked")
  @Override
  public Object invoke(int version, final short methodId, final Map<String, Object> parameters) throws Exception {
    // Handlers that end in break return null. Only the get, query, count, list and table-name
    // handlers return a value. The version argument is not read here.
    switch (methodId) {
      // Each set handler stores contextData under key at the scope named by its case: global with
      // no owner, then the current application, application plus bundle, or application plus
      // bundle plus module. Those owners come from ServiceContext, never from the parameters.
      case SetGlobalContextData: {
        // key and contextData are read with null as the default argument, and no check stops a
        // null from reaching the context store.
        final String key = getParameter("key", parameters, null);
        final Object contextData = getParameter("contextData", parameters, null);
        cloudManager.getCloudSettings().getContextStore().setGlobalContextData(key, contextData);
        break;
      }
      case SetApplicationContextData: {
        final String key = getParameter("key", parameters, null);
        final Object contextData = getParameter("contextData", parameters, null);
        // No application parameter is read; the id is the current one from ServiceContext, so the
        // entry lands under whichever application is running the call.
        final Integer applicationId = ServiceContext.getCurrentApplicationId();
        cloudManager.getCloudSettings().getContextStore().setApplicationContextData(applicationId, key, contextData);
        break;
      }
      case SetBundleContextData: {
        final String key = getParameter("key", parameters, null);
        final Object contextData = getParameter("contextData", parameters, null);
        final Integer applicationId = ServiceContext.getCurrentApplicationId();
        final String bundleName = ServiceContext.getCurrentBundleName();
        cloudManager.getCloudSettings().getContextStore().setBundleContextData(applicationId, bundleName, key, contextData);
        break;
      }
      case SetModuleContextData: {
        final String key = getParameter("key", parameters, null);
        final Object contextData = getParameter("contextData", parameters, null);
        final Integer applicationId = ServiceContext.getCurrentApplicationId();
        final String bundleName = ServiceContext.getCurrentBundleName();
        final String moduleName = ServiceContext.getCurrentModuleName();
        cloudManager.getCloudSettings().getContextStore().setModuleContextData(applicationId, bundleName, moduleName, key, contextData);
        break;
      }

      // Each get handler reads with the same scope keys as its set counterpart and returns null
      // when the store gives back no NamedValue for the key.
      case GetGlobalContextData: {
        final String key = getParameter("key", parameters, null);
        final NamedValue namedValue = cloudManager.getCloudSettings().getContextStore().getGlobalContextData(key);
        // Only the value inside the NamedValue is passed to JsonUtils.toJson, so the caller gets
        // the stored data as a JSON string without the wrapper.
        return namedValue != null ? JsonUtils.toJson(namedValue.getValue()) : null;
      }
      case GetApplicationContextData: {
        final String key = getParameter("key", parameters, null);
        final Integer applicationId = ServiceContext.getCurrentApplicationId();
        final NamedValue namedValue = cloudManager.getCloudSettings().getContextStore().getApplicationContextData(applicationId, key);
        return namedValue != null ? JsonUtils.toJson(namedValue.getValue()) : null;
      }
      case GetBundleContextData: {
        final String key = getParameter("key", parameters, null);
        final Integer applicationId = ServiceContext.getCurrentApplicationId();
        final String bundleName = ServiceContext.getCurrentBundleName();
        final NamedValue namedValue = cloudManager.getCloudSettings().getContextStore().getBundleContextData(applicationId, bundleName, key);
        return namedValue != null ? JsonUtils.toJson(namedValue.getValue()) : null;
      }
      case GetModuleContextData: {
        final String key = getParameter("key", parameters, null);
        final Integer applicationId = ServiceContext.getCurrentApplicationId();
        final String bundleName = ServiceContext.getCurrentBundleName();
        final String moduleName = ServiceContext.getCurrentModuleName();
        final NamedValue namedValue = cloudManager.getCloudSettings().getContextStore().getModuleContextData(applicationId, bundleName, moduleName, key);
        return namedValue != null ? JsonUtils.toJson(namedValue.getValue()) : null;
      }
      // Each delete handler uses the same scope keys as its set and get counterparts and returns
      // null.
      case DeleteGlobalContextData: {
        final String key = getParameter("key", parameters, null);
        cloudManager.getCloudSettings().getContextStore().deleteGlobalContextData(key);
        break;
      }
      case DeleteApplicationContextData: {
        final String key = getParameter("key", parameters, null);
        final Integer applicationId = ServiceContext.getCurrentApplicationId();
        cloudManager.getCloudSettings().getContextStore().deleteApplicationContextData(applicationId, key);
        break;
      }
      case DeleteBundleContextData: {
        final String key = getParameter("key", parameters, null);
        final Integer applicationId = ServiceContext.getCurrentApplicationId();
        final String bundleName = ServiceContext.getCurrentBundleName();
        cloudManager.getCloudSettings().getContextStore().deleteBundleContextData(applicationId, bundleName, key);
        break;
      }
      case DeleteModuleContextData: {
        final String key = getParameter("key", parameters, null);
        final Integer applicationId = ServiceContext.getCurrentApplicationId();
        final String bundleName = ServiceContext.getCurrentBundleName();
        final String moduleName = ServiceContext.getCurrentModuleName();
        cloudManager.getCloudSettings().getContextStore().deleteModuleContextData(applicationId, bundleName, moduleName, key);
        break;
      }
      // Begins the user transaction before the common one. If beginCommonTransaction throws, the
      // user transaction has already begun and nothing here undoes it.
      case StartTransaction: {
        cloudManager.getCloudSettings().beginUserTransaction();
        cloudManager.getCloudSettings().beginCommonTransaction();
        break;
      }
      // Commits user first, then common; an exception from commitUserTransaction ends the handler
      // before commitCommonTransaction runs.
      case CommitTransaction: {
        cloudManager.getCloudSettings().commitUserTransaction();
        cloudManager.getCloudSettings().commitCommonTransaction();
        break;
      }
      // Rolls back in the same user-then-common order as commit, so an exception from the first
      // rollback leaves the common transaction untouched by this call.
      case CancelTransaction: {
        cloudManager.getCloudSettings().rollbackUserTransaction();
        cloudManager.getCloudSettings().rollbackCommonTransaction();
        break;
      }
      // All three ids reach one insertEntry call, and the handler passes nothing that tells
      // insert, update and insert-or-update apart.
      case InsertBO:
      case UpdateBO:
      case InsertOrUpdateBO: {
        final String applicationname = getParameter("applicationname", parameters, null);
        // Unlike the context handlers, BO handlers resolve the application from the
        // applicationname parameter through ServiceContext.getApplicationId instead of using the
        // current application.
        final Integer applicationId = ServiceContext.getApplicationId(applicationname);
        final String poolName = getParameter("poolname", parameters, null);
        // thingId is read with 0 as the default argument, so a call without it uses thing 0.
        final Integer thingId = getParameter("thingId", parameters, 0);
        final String key = getParameter("key", parameters, null);
        final Object businessObject = getParameter("businessObject", parameters, null);

        // The store receives the output of Serializer.serialize, not the raw businessObject
        // parameter.
        cloudManager.getCloudSettings().getBusinessObjectStore().insertEntry(applicationId, poolName, thingId, key, Serializer.serialize(businessObject));
        break;
      }
      // Removes one entry addressed by application, pool, thingId (default 0) and key, the same
      // four values the insert handler uses.
      case DeleteBO:
      case DeleteBusinessObject: {
        final String applicationname = getParameter("applicationname", parameters, null);
        final Integer applicationId = ServiceContext.getApplicationId(applicationname);
        final String poolName = getParameter("poolname", parameters, null);
        final Integer thingId = getParameter("thingId", parameters, 0);
        final String key = getParameter("key", parameters, null);

        cloudManager.getCloudSettings().getBusinessObjectStore().deleteEntry(applicationId, poolName, thingId, key);
        break;
      }
      case QueryBO:
      case QueryBusinessObject: {
        // The query arrives as a JSON string under boQuery and is parsed into BoQuery with a new
        // JsonMapper on each call.
        final String boQueryJSON = getParameter("boQuery", parameters, null);
        final BoQuery boQuery = new JsonMapper().fromJson(boQueryJSON, BoQuery.class);

        // A null parse result stops here with an exception, before the copy constructor or any
        // store call sees it.
        if (boQuery == null) {
          throw new Exception("BOQuery object is null");
        }
        // The store works on the copy built by the BoQuery copy constructor, and the application
        // id is resolved from that copy's application name.
        final BoQuery normalized = new BoQuery(boQuery);
        final Integer applicationId = ServiceContext.getApplicationId(normalized.getApplicationName());
        // With fields only those fields of the object come back. Otherwise the whole object.
        return normalized.getFields() != null ? cloudManager.getCloudSettings().getBusinessObjectStore().queryBOWithSelectedColumns(applicationId, normalized) :
          cloudManager.getCloudSettings().getBusinessObjectStore().queryBO(applicationId, normalized);
      }
      case CountBOs:
      case CountBusinessObjects: {
        // Reads a JSON string under boCountQuery and parses it as ThingSelection; the application
        // id comes from its application name.
        final String countQueryJSON = getParameter("boCountQuery", parameters, null);
        final ThingSelection boCountQuery = new JsonMapper().fromJson(countQueryJSON, ThingSelection.class);
        final Integer applicationId = ServiceContext.getApplicationId(boCountQuery.getApplicationName());
        // Built again through the constructor, which adds a given thingId to the selection.
        return cloudManager.getCloudSettings().getBusinessObjectStore().countEntries(applicationId, new ThingSelection(boCountQuery.getApplicationName(),
          boCountQuery.getPoolName(), boCountQuery.getThingId(), boCountQuery.getSelection(), boCountQuery.getSelectionArgs()));
      }
      case QueryBOs:
      case QueryBusinessObjects: {
        final String boQueryJSON = getParameter("boQuery", parameters, null);
        final BoQuery boQuery = new JsonMapper().fromJson(boQueryJSON, BoQuery.class);

        if (boQuery == null) {
          throw new Exception("BOQuery object is null");
        }
        // As in the single-object query, the parsed query is null-checked and then copied before
        // the application id is resolved from the copy.
        BoQuery normalized = new BoQuery(boQuery);
        final Integer applicationId = ServiceContext.getApplicationId(normalized.getApplicationName());
        // The store is fetched once and shared by the four branches below.
        final BusinessObjectStore businessObjectStore = cloudManager.getCloudSettings().getBusinessObjectStore();
        // The handler is chosen by two flags. Fields with joins give
        // joinQueryBOsWithSelectedColumns, and fields without them give queryBOsWithSelectedColumns.
        // No fields with joins gives joinQueryBOs, and no fields without them gives queryBOs.
        if (normalized.getFields() != null) {
          if (!normalized.hasJoins()) {
            return businessObjectStore.queryBOsWithSelectedColumns(applicationId, normalized);
          } else {
            return businessObjectStore.joinQueryBOsWithSelectedColumns(applicationId, normalized);
          }
        } else {
          if (!normalized.hasJoins()) {
            return businessObjectStore.queryBOs(applicationId, normalized);
          } else {
            return businessObjectStore.joinQueryBOs(applicationId, normalized);
          }
        }
      }
      // Bulk delete takes a selection with its arguments and an optional list of keys; thingId
      // defaults to 0 here, as in the single delete.
      case DeleteBOs: {
        final String applicationName = getParameter("applicationname", parameters, null);
        final Integer applicationId = ServiceContext.getApplicationId(applicationName);
        final String poolName = getParameter("poolname", parameters, null);
        final Integer thingId = getParameter("thingId", parameters, 0);
        final String selection = getParameter("selection", parameters, null);
        // selectionArgs and keys are converted by SyncResponseMapper.toStringArray from whatever
        // the parameter map holds for them.
        final String[] selectionArgs = SyncResponseMapper.toStringArray(
          getParameter("selectionArgs", parameters, null)
        );
        final String[] keys = SyncResponseMapper.toStringArray(
          getParameter("keys", parameters, null)
        );

        // All six values go to deleteEntries in one call; how selection and keys combine is
        // decided by the store.
        cloudManager.getCloudSettings().getBusinessObjectStore().deleteEntries(applicationId, poolName, thingId, selection, selectionArgs, keys);
        break;
      }
      // Parses boFunctionQuery as ThingKeysSelection, rejects a null result, copies it and returns
      // queryNumericValue's result unchanged.
      case FunctionQueryBOs: {
        final String functionQueryJSON = getParameter("boFunctionQuery", parameters, null);
        final ThingKeysSelection functionQuery = new JsonMapper().fromJson(functionQueryJSON, ThingKeysSelection.class);

        if (functionQuery == null) {
          throw new Exception("BOFunctionQuery object is null");
        }
        final ThingKeysSelection normalized = new ThingKeysSelection(functionQuery);
        final Integer applicationId = ServiceContext.getApplicationId(normalized.getApplicationName());
        return cloudManager.getCloudSettings().getBusinessObjectStore().queryNumericValue(applicationId, normalized);
      }
      case ListBOPools: {
        // clientContext is an integer code defaulting to CleanupScope.CURRENTAPPLICATION.code and
        // turned into a CleanupScope by fromCode.
        final Integer clientContext = getParameter("clientContext", parameters, CleanupScope.CURRENTAPPLICATION.code);
        final CleanupScope clearScope = CleanupScope.fromCode(clientContext);
        // Both pool kinds default to TRUE, so a call without these flags asks listPools for
        // standard and masterdata pools alike.
        final Boolean fetchStandardPools = getParameter("fetchStandardPools", parameters, Boolean.TRUE);
        final Boolean fetchMasterdataPools = getParameter("fetchMasterdataPools", parameters, Boolean.TRUE);
        final List<ThingInfo> thingInfos = cloudManager.getCloudSettings().getBusinessObjectStore().listPools(clearScope, fetchStandardPools, fetchMasterdataPools);
        // Each ThingInfo becomes a map with poolname, applicationname and pooltype, where pooltype
        // is the StorageType's code field rather than the enum itself, and the whole list is
        // returned as one JSON string.
        List<Map<String, Object>> list = new ArrayList<>();
        for (ThingInfo thingInfo : thingInfos) {
          Map<String, Object> item = new HashMap<>();
          item.put("poolname", thingInfo.getPoolName());
          item.put("applicationname", thingInfo.getApplicationName());
          item.put("pooltype", thingInfo.getStorageType().code);
          list.add(item);
        }
        return JsonUtils.toJson(list);
      }
      // getPoolId runs before the null checks below, so it receives whatever poolName and
      // applicationId were resolved, including null.
      case GetBusinessObjectTablename: {
        final String poolName = getParameter("poolname", parameters, null);
        final String applicationName = getParameter("applicationname", parameters, null);
        final Integer applicationId = ServiceContext.getApplicationId(applicationName);
        final Integer poolId = cloudManager.getCloudSettings().getBusinessObjectStore().getPoolId(applicationId, poolName);
        // A name is returned only when pool name, application id and pool id are all non-null;
        // otherwise the case breaks and invoke returns null. The name is built by
        // BoTableSql.tableName from the two ids and quoted by DbUtils.quoteIdentifier.
        if (poolName != null && applicationId != null && poolId != null) {
          return DbUtils.quoteIdentifier(BoTableSql.tableName(applicationId, poolId));
        }
        break;
      }
      // Three queue ids share this handler; they differ only in the entryKey check and the
      // insertOnly flag.
      case InsertOrUpdateQueueUploadEntry:
      case InsertQueueUploadEntry:
      case WriteQueueEntry: {
        final String applicationname = getParameter("applicationname", parameters, null);
        final Integer applicationid = ServiceContext.getApplicationId(applicationname);
        final String queuename = getParameter("queuename", parameters, null);
        final String entry_key = getParameter("entryKey", parameters, null);
        // Only id 100 rejects an entryKey that StringUtils.isEmpty reports as empty; ids 101 and
        // 102 pass a null or empty key on to saveEntry.
        if (methodId == InsertOrUpdateQueueUploadEntry && StringUtils.isEmpty(entry_key)) {
          throw new Exception("entryKey may not be empty when using insertOrUpdateQueueUploadEntry");
        }
        final Integer thingId = getParameter("thingId", parameters, 0);
        final String partition_key = getParameter("partitionKey", parameters, null);
        // The type parameter is carried as dataIdentifier into saveEntry.
        final String dataIdentifier = getParameter("type", parameters, null);
        final Object data = getParameter("data", parameters, null);
        // insertOnly is false only for InsertQueueUploadEntry's sibling 100; for example methodId
        // 102 gives 102 != 100, so insertOnly is true.
        final boolean insertOnly = methodId != InsertOrUpdateQueueUploadEntry;
        cloudManager.getCloudSettings().getQueueStore()
          .saveEntry(applicationid, queuename, entry_key, thingId, partition_key, dataIdentifier, data, insertOnly);
        break;
      }
      // The single delete requires both queuename and entryKey, defaults thingId to 0 and passes
      // true as the last deleteEntries argument.
      case DeleteQueueUploadEntry: {
        final String applicationname = getParameter("applicationname", parameters, null);
        final Integer applicationid = ServiceContext.getApplicationId(applicationname);
        final String queuename = getParameter("queuename", parameters, null);
        final Integer thingId = getParameter("thingId", parameters, new Integer(0));
        final String entry_key = getParameter("entryKey", parameters, null);
        if (StringUtils.isEmpty(queuename) || StringUtils.isEmpty(entry_key)) {
          throw new Exception("deleteQueueUploadEntry() requires parameters queuename and entryKey");
        }
        final String dataIdentifier = getParameter("type", parameters, null);
        cloudManager.getCloudSettings().getQueueStore()
          .deleteEntries(applicationid, queuename, thingId, entry_key, dataIdentifier, true);
        break;
      }
      // The bulk delete requires only queuename, leaves thingId null by default and passes false
      // as the last argument. A call with just queuename "q" deletes with thingId, entryKey and
      // type all null.
      case DeleteQueueUploadEntries: {
        final String applicationname = getParameter("applicationname", parameters, null);
        final Integer applicationid = ServiceContext.getApplicationId(applicationname);
        final Integer thingId = getParameter("thingId", parameters, null);
        final String queuename = getParameter("queuename", parameters, null);
        final String entry_key = getParameter("entryKey", parameters, null);
        if (StringUtils.isEmpty(queuename)) {
          throw new Exception("deleteQueueUploadEntries() requires at least parameter queuename");
        }
        final String dataIdentifier = getParameter("type", parameters, null);
        cloudManager.getCloudSettings().getQueueStore()
          .deleteEntries(applicationid, queuename, thingId, entry_key, dataIdentifier, false);
        break;
      }
      // Counting checks no parameter; every filter, including queuename, defaults to null and is
      // passed to countEntries as is.
      case CountQueueUploadEntries: {
        final String applicationname = getParameter("applicationname", parameters, null);
        final Integer applicationid = ServiceContext.getApplicationId(applicationname);
        final String queuename = getParameter("queuename", parameters, null);
        final Integer thingId = getParameter("thingId", parameters, null);
        final String entry_key = getParameter("entryKey", parameters, null);
        final String partition_key = getParameter("partitionKey", parameters, null);
        final String dataIdentifier = getParameter("type", parameters, null);
        return cloudManager.getCloudSettings().getQueueStore()
          .countEntries(applicationid, queuename, thingId, entry_key, partition_key, dataIdentifier);
      }
      // Queries with all seven filters null and reads no parameters, so any filter sent by the
      // caller is ignored; the entries are mapped by SyncResponseMapper.mapQueueEntries.
      case GetAllQueueUploadEntries: {
        return SyncResponseMapper.mapQueueEntries(ServiceContext.getCloudManager().getCloudSettings().getQueueStore()
          .queryEntries(null, null, null, null, null, null, null));
      }
      case InsertOrUpdateBlob: {
        // blobEntry is a JSON string; the blob's own fields are read from the parsed map, while
        // addBlobUploadRequest and priority are read from the outer parameters.
        Map<String, Object> blobEntryMap = (Map<String, Object>) JsonUtils.fromJson(getParameter("blobEntry", parameters, null));

        // A null or empty entry map is rejected before any application id is resolved or data is
        // loaded.
        if (blobEntryMap == null || blobEntryMap.isEmpty()) {
          throw new Exception("Cannot upload empty blobstorage entry");
        }

        final String applicationname = getParameter("applicationname", blobEntryMap, null);
        final Integer applicationid = ServiceContext.getApplicationId(applicationname);
        final String containername = getParameter("containername", blobEntryMap, null);
        // path defaults to an empty string and is passed through FileUtils.normalizePath, as in
        // every blob handler except the request count.
        final String path = FileUtils.normalizePath(getParameter("path", blobEntryMap, ""));
        final String filename = getParameter("filename", blobEntryMap, null);
        final String mimeType = getParameter("mimeType", blobEntryMap, null);
        final Map meta_data = getParameter("metaData", blobEntryMap, null);
        final Integer ttl = getParameter("ttl", blobEntryMap, null);
        final String base64_data = getParameter("base64Data", blobEntryMap, null);
        final String data_path = getParameter("dataPath", blobEntryMap, null);
        final Boolean addto_queue = getParameter("addBlobUploadRequest", parameters, Boolean.FALSE);
        final Integer queue_prio = getParameter("priority", parameters, new Integer(0));

        // BlobUtils.loadData receives both base64Data and dataPath; which source is used when both
        // are set is decided there.
        final byte[] binary_data = BlobUtils.loadData(base64_data, data_path);

        // Missing or zero-length data throws before anything is written, so no empty blob file or
        // metadata row is created by this handler.
        if (binary_data == null || binary_data.length == 0) {
          // somehow we did not receive any/valid data to store in blob storage...
          throw new Exception("Cannot add " + BlobUtils.describeBlob(applicationid, containername, path, filename)
            + " since the base64Data / dataPath to the upload data did not return any/valid data.");
        }

        // Writes in a fixed order: create the file, append all bytes in one call with their
        // length, then save metadata with mimeType, metaData, ttl and 0L.
        final BlobStore bodb = cloudManager.getCloudSettings().getBlobStore();
        bodb.createFile(applicationid, containername, path, filename);
        bodb.appendBytes(applicationid, containername, path, filename, binary_data, binary_data.length);
        bodb.saveBlobMetadata(applicationid, containername, path, filename, mimeType, meta_data, ttl, 0L);

        // An UPLOAD request is queued only when addBlobUploadRequest is true, and only after data
        // and metadata are written.
        if (addto_queue) {
          bodb.saveBlobRequest(BlobRequestType.UPLOAD, applicationid, containername, path, filename, queue_prio);
        }
        break;
      }
      case AddBlobRequests:
      case AddBlobRequest: {
        // Both ids read the same blobRequests JSON list; the single-request id gets no special
        // handling.
        List<Map<String, Object>> blobRequests = (List<Map<String, Object>>) JsonUtils.fromJson(getParameter("blobRequests", parameters, null));
        for (Map<String, Object> br : blobRequests) {
          // blobRequestType defaults to -1 before BlobRequestType.fromValue converts it; a null
          // result is skipped below.
          final BlobRequestType requestType = BlobRequestType.fromValue(getParameter("blobRequestType", br, -1));
          final String containername = getParameter("containername", br, null);
          final String path = FileUtils.normalizePath(getParameter("path", br, ""));
          // filename defaults to an empty string here, while DeleteBlob and GetBlob default it to
          // null.
          final String filename = getParameter("filename", br, "");
          final String applicationname = getParameter("applicationname", br, null);
          final Integer applicationid = ServiceContext.getApplicationId(applicationname);
          final Integer prio = getParameter("priority", br, 0);
          // DELETE requests and unknown types are skipped, so this path never queues a delete; the
          // skip comes after the application id is resolved, so resolution still runs for skipped
          // entries.
          if (requestType == BlobRequestType.DELETE || requestType == null) {
            continue;
          }
          cloudManager.getCloudSettings().getBlobStore().saveBlobRequest(requestType, applicationid, containername, path, filename, prio);
        }
        break;
      }
      // A single delete names one file by application, container, normalized path and filename,
      // with priority defaulting to 0 for an optional queued request.
      case DeleteBlob: {
        final String applicationname = getParameter("applicationname", parameters, null);
        final Integer applicationid = ServiceContext.getApplicationId(applicationname);
        final String containername = getParameter("containername", parameters, null);
        final String path = FileUtils.normalizePath(getParameter("path", parameters, ""));
        final String filename = getParameter("filename", parameters, null);
        final Integer prio = getParameter("priority", parameters, new Integer(0));
        final Boolean addto_queue = getParameter("addBlobDeleteRequest", parameters, Boolean.FALSE);
        // A filename is mandatory for a single delete. To remove everything under a path, use
        // deleteBlobs, which passes a null filename to deleteBlobMetadata.
        if (filename == null) {
          throw new Exception("Cannot delete blob (applicationId=" + applicationid + ", containername=" + containername + ", path=" + path + ", filename=null) as filename is mandatory.");
        }
        final BlobStore bodb = cloudManager.getCloudSettings().getBlobStore();
        // The file is removed before its metadata, and a DELETE request is queued last, only when
        // addBlobDeleteRequest is true.
        bodb.deleteFile(applicationid, containername, path, filename);
        bodb.deleteBlobMetadata(applicationid, containername, path, filename);
        if (addto_queue) {
          bodb.saveBlobRequest(BlobRequestType.DELETE, applicationid, containername, path, filename, prio);
        }
        break;
      }
      // Removes every file under the normalized path and then its metadata with a null filename;
      // no request is queued on this path.
      case DeleteBlobs: {
        final String applicationname = getParameter("applicationname", parameters, null);
        final Integer applicationid = ServiceContext.getApplicationId(applicationname);
        final String containername = getParameter("containername", parameters, null);
        final String path = FileUtils.normalizePath(getParameter("path", parameters, ""));
        final BlobStore bodb = cloudManager.getCloudSettings().getBlobStore();
        bodb.deleteFiles(applicationid, containername, path);
        bodb.deleteBlobMetadata(applicationid, containername, path, null);
        break;
      }
      // asBase64 defaults to FALSE; the blob is mapped together with the application name that
      // IdMapStore gives for the resolved id.
      case GetBlob: {
        final String applicationname = getParameter("applicationname", parameters, null);
        final Integer applicationid = ServiceContext.getApplicationId(applicationname);
        final String containername = getParameter("containername", parameters, null);
        final String path = FileUtils.normalizePath(getParameter("path", parameters, ""));
        final String filename = getParameter("filename", parameters, null);
        final Boolean asBase64 = getParameter("asBase64", parameters, Boolean.FALSE);
        final BlobStore bodb = cloudManager.getCloudSettings().getBlobStore();
        return SyncResponseMapper.mapBlob(bodb.getBlob(applicationid, containername, path, filename, asBase64),
          cloudManager.getCloudSettings().getIdMapStore().getNameFor(applicationid));
      }
      // Unlike the other blob handlers, path defaults to null here before normalizePath, and
      // blobRequestType defaults to -1 before fromValue.
      case CountBlobRequests: {
        final BlobRequestType blobRequestType = BlobRequestType.fromValue(getParameter("blobRequestType", parameters, -1));
        final String applicationname = getParameter("applicationname", parameters, null);
        final Integer applicationid = ServiceContext.getApplicationId(applicationname);
        final String containername = getParameter("containername", parameters, null);
        final String path = FileUtils.normalizePath(getParameter("path", parameters, null));
        final BlobStore bodb = cloudManager.getCloudSettings().getBlobStore();
        return bodb.countBlobRequests(blobRequestType, applicationid, containername, path);
      }
      // An applicationname that StringUtils.isEmpty reports as empty is not resolved; a null
      // application id is passed to countErrors instead.
      case CountLogMessages: {
        final Integer applicationId;
        final String applicationName = getParameter("applicationname", parameters, null);
        if (!StringUtils.isEmpty(applicationName)) {
          applicationId = ServiceContext.getApplicationId(applicationName);
        } else {
          applicationId = null;
        }
        // errorSeverity defaults to -1 and is converted by LogLevel.fromCode before counting.
        final LogLevel errorSeverity = LogLevel.fromCode(getParameter("errorSeverity", parameters, -1));
        return cloudManager.getCloudSettings().getErrorLogStore().countErrors(applicationId, errorSeverity);
      }
      // Returns the user name from ServiceContext's login state; no parameter is read.
      case GetCurrentUser: {
        return ServiceContext.getLoginState().getUserName();
      }
      // Pop and get both use the current application and map their result with
      // SyncResponseMapper.mapPushMessages; they differ only in the store call.
      case PopPushMessages: {
        final Integer applicationid = ServiceContext.getCurrentApplicationId();
        return SyncResponseMapper.mapPushMessages(cloudManager.getCloudSettings().getPushMessageStore().popPushMessages(applicationid));
      }
      case GetPushMessages: {
        final Integer applicationid = ServiceContext.getCurrentApplicationId();
        return SyncResponseMapper.mapPushMessages(cloudManager.getCloudSettings().getPushMessageStore().getPushMessages(applicationid));
      }
      case DeletePushMessage: {
        final Integer applicationid = ServiceContext.getCurrentApplicationId();
        // The timestamp arrives as a string. A missing or non-numeric value makes Long.parseLong
        // throw NumberFormatException before deletePushMessage is called.
        final Long timestamp = Long.parseLong(getParameter("timestamp", parameters, null));
        cloudManager.getCloudSettings().getPushMessageStore().deletePushMessage(applicationid, timestamp);
        break;
      }
      // Deletes the push messages of the current application with no filter parameter.
      case DeletePushMessages: {
        final Integer applicationid = ServiceContext.getCurrentApplicationId();
        cloudManager.getCloudSettings().getPushMessageStore().deletePushMessages(applicationid);
        break;
      }
      // Clears context entries around the current application, bundle and module, limited by two
      // scope codes that default to CleanupScope.CURRENTAPPLICATION and ContextScope.ALL.
      case ResetContextData: {
        final Integer applicationId = ServiceContext.getCurrentApplicationId();
        final String bundleName = ServiceContext.getCurrentBundleName();
        final String moduleName = ServiceContext.getCurrentModuleName();
        final CleanupScope clearScope = CleanupScope.fromCode(getParameter("clientContext", parameters, CleanupScope.CURRENTAPPLICATION.code));
        final ContextScope kvvScope = ContextScope.fromCode(getParameter("contextDataScope", parameters, ContextScope.ALL.code));
        cloudManager.getCloudSettings().getContextStore().clearEntries(applicationId, bundleName, moduleName, clearScope, kvvScope);
        break;
      }
      // Cleans blobs for the current application within the given scope, which defaults to
      // CleanupScope.CURRENTAPPLICATION.
      case ResetBlobStorage: {
        final Integer applicationId = ServiceContext.getCurrentApplicationId();
        final CleanupScope clearScope = CleanupScope.fromCode(getParameter("clientContext", parameters, CleanupScope.CURRENTAPPLICATION.code));
        cloudManager.getCloudSettings().getBlobStore().cleanupBlobs(applicationId, clearScope);
        break;
      }
      // With pools null, poolsToCleanup stays null and removePoolsOfScope gets only the scope and
      // flags; otherwise pools is a JSON list of maps holding poolname and applicationname.
      case ResetBusinessObjectPools: {
        final CleanupScope clearScope = CleanupScope.fromCode(getParameter("clientContext", parameters, CleanupScope.CURRENTAPPLICATION.code));
        final Boolean dropTables = getParameter("dropTables", parameters, Boolean.FALSE);
        final String pools = getParameter("pools", parameters, null);
        // dropTables and both allow flags default to FALSE, so a plain call neither drops tables
        // nor permits resetting standard or masterdata pools.
        final Boolean allowResetOfStandardPools = getParameter("allowResetOfStandardPools", parameters, Boolean.FALSE);
        final Boolean allowResetOfMasterdataPools = getParameter("allowResetOfMasterdataPools", parameters, Boolean.FALSE);
        final BusinessObjectStore businessObjectStore = cloudManager.getCloudSettings().getBusinessObjectStore();
        List<ThingInfo> poolsToCleanup = null;
        if (pools != null) {
          poolsToCleanup = new ArrayList<>();
          List<HashMap<String, String>> poolList = (List<HashMap<String, String>>) JsonUtils.fromJson(pools);
          for (HashMap<String, String> pool : poolList) {
            final String poolName = pool.get("poolname");
            final String applicationName = pool.get("applicationname");
            final Integer applicationId = ServiceContext.getApplicationId(applicationName);
            final String applicationNameToUse;
            // An entry without applicationname takes its name from IdMapStore for the id that
            // getApplicationId returned for a null name.
            if (applicationName != null) {
              applicationNameToUse = applicationName;
            } else {
              applicationNameToUse = ServiceContext.getCloudManager().getCloudSettings().getIdMapStore().getNameFor(applicationId);
            }
            // Each entry's pool id and storage type are looked up before its ThingInfo is built,
            // so every listed pool costs two store lookups.
            final Integer poolId = businessObjectStore.getPoolId(applicationId, poolName);
            final StorageType storageType = businessObjectStore.getPoolType(poolId);
            poolsToCleanup.add(new ThingInfo(applicationId, applicationNameToUse, poolId, poolName, storageType));
          }
        }
        businessObjectStore.removePoolsOfScope(clearScope, dropTables, poolsToCleanup, allowResetOfStandardPools, allowResetOfMasterdataPools);
        break;
      }
      // Each wipe and reset pair below calls one CloudSettings method and returns null.
      case WipeCurrentUserAll:
      case ResetCurrentUserAll: {
        cloudManager.getCloudSettings().resetCurrentUserAllData();
        break;
      }
      case WipeCurrentUserAllExceptErrors:
      case ResetCurrentUserAllExceptErrors: {
        cloudManager.getCloudSettings().resetCurrentUserAllDataExceptErrors();
        break;
      }
      case WipeCurrentUserStandardData:
      case ResetCurrentUserStandardData: {
        cloudManager.getCloudSettings().resetCurrentUserApplicationData();
        break;
      }
      case WipeCurrentUserContextData:
      case ResetCurrentUserContextData: {
        cloudManager.getCloudSettings().resetCurrentUserContextData();
        break;
      }
      case WipeCurrentUserBusinessObjectData:
      case ResetCurrentUserBusinessObjectData: {
        cloudManager.getCloudSettings().resetCurrentUserBusinessObjectData();
        break;
      }
      // clearAll takes no scope or parameter.
      case ResetAll: {
        cloudManager.getCloudSettings().clearAll();
        break;
      }
      // Any id without a case throws; for example 282 is not declared, so the call fails with
      // "Unsupported methodId: 282".
      default: {
        throw new Exception("Unsupported methodId: " + methodId);
      }
    }
    // Reached by every case that breaks, including GetBusinessObjectTablename when a lookup is
    // null.
    return null;
  }

}
