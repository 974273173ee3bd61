namespace java com.ixlalix.operations.sync.thrift
enum SyncResponseCommandTypeTO { NONE = 0, ADD = 1, DELETE = 2 }
enum MobilePlatformTypeTO { ANDROID = 1, IOS = 2 }
enum SyncRequestErrorSeverityTO { DEBUG = 0, INFO = 1, WARNING = 2, ERROR = 3 }   // must equal LogLevel.value
enum SyncResponseMessageSeverityTO { DEBUG = 0, INFO = 1, WARNING = 2, ERROR = 3 }
enum MonitoringOperationsTO { UNKNOWN = 0, EXECUTE = 1 }                          // must equal LogAction.value
enum BundleTypeTO { BUNDLE = 1, ABSTRACTBUNDLE = 2, FLOWBUNDLE = 3 }              // must equal BundleType values
enum ModuleTypeTO { MODULE = 1, MODULEFLOW = 2 }                                  // must equal ModuleType values
struct SyncRequestStartUploadCommandTO { 1: optional i32 syncConnectionTimeoutSeconds }
struct SyncRequestDeviceInfoCommandTO { 1: optional string clientVersion, 2: optional string deviceId, 3: optional string deviceInfo,
  4: optional string firebaseToken, 5: optional MobilePlatformTypeTO platformType, 6: optional string containerVersion, 7: optional string containerPackagename }
struct SyncRequestErrorUploadCommandTO { 1: optional i32 applicationid, 2: optional string otherkey, 3: optional string additonal,
  4: optional string stacktrace, 5: optional SyncRequestErrorSeverityTO severity, 6: optional MonitoringOperationsTO operation }
struct SyncRequestBundleAckCommandTO { 1: optional map<i32, i64> bundleSyncTimestamps, 2: optional set<i32> syncApplications, 3: optional bool doBundleSync }
struct SyncRequestBusinessObjectAckCommandTO { 1: optional map<i32, map<i32, map<i32, i64>>> businessObjectSyncTimestamps,
  2: optional set<i32> syncApplications, 3: optional bool doBusinessObjectSync }
struct SyncRequestMetadataUploadCommandTO { 1: optional i64 minBarcodeScanTimestamp, 2: optional i64 maxBarcodeScanTimestamp }
struct SyncRequestCallIntegrationInCommandTO { 1: optional i32 applicationid, 2: optional i32 thingid, 3: optional i32 cmdid,
  4: optional string integrationInName, 5: optional map<string, binary> parameters, 6: optional map<string, binary> headers }
struct SyncRequestUploadBlobCommandTO { 1: optional i32 cmdid, 2: optional i32 applicationid, 3: optional string containerName,
  4: optional string path, 5: optional string filename, 6: optional bool deleteEntry, 7: optional string mimeType,
  8: optional map<string, string> metadata, 9: optional i32 ttl }
struct SyncRequestDownloadBlobCommandTO { 1: optional i32 applicationid, 2: optional i32 cmdid, 3: optional string containerName,
  4: optional string path, 5: optional string filename, 6: optional i64 localTimestamp }
struct BlobPathEntryTimestampTO { 1: optional string path, 2: optional string filename, 3: optional i64 localTimestamp }
struct SyncRequestDownloadBlobsCommandTO { 1: optional i32 applicationid, 2: optional i32 cmdid, 3: optional string containerName,
  4: optional string path, 5: optional list<BlobPathEntryTimestampTO> existingBlobPathEntryTimestamps }
struct SyncRequestQueueUploadCommandTO { 1: optional i32 applicationid, 2: optional i32 thingid, 3: optional string queueName,
  4: optional string entryKey, 5: optional i32 cmdid, 6: optional string partitionKey, 7: optional string type }
struct SyncRequestCommandTO { 1: optional SyncRequestStartUploadCommandTO start, 2: optional SyncRequestDeviceInfoCommandTO deviceInfo,
  3: optional SyncRequestErrorUploadCommandTO clientError, 4: optional SyncRequestBundleAckCommandTO bundleAck,
  5: optional SyncRequestBusinessObjectAckCommandTO businessObjectAck, 6: optional SyncRequestMetadataUploadCommandTO metadata,
  7: optional SyncRequestCallIntegrationInCommandTO callIntegrationIn, 8: optional SyncRequestUploadBlobCommandTO blobUpload,
  9: optional SyncRequestDownloadBlobCommandTO blobDownload, 10: optional SyncRequestDownloadBlobsCommandTO blobsDownload,
  11: optional SyncRequestQueueUploadCommandTO queueUpload, 12: optional i32 numDataBytes, 13: optional bool endOfRequest }
struct SyncResponseMetadataCommandTO { 1: optional map<i32, string> applications, 2: optional string barcodeScanningLicenseCustomerId,
  3: optional string barcodeScanningLicenseKey }
struct MobileModuleTO { 1: optional ModuleTypeTO moduleType, 2: optional string parentModulename, 3: optional i16 priority,
  4: optional map<string, binary> configurations, 5: optional map<string, binary> targetListeners,
  6: optional map<string, binary> targetTriggers, 7: optional binary flowDefinition, 8: optional list<binary> syncBOListeners }
struct SyncResponseBundleHeadCommandTO { 1: optional BundleTypeTO bundleType, 2: optional string parentBundlename,
  3: optional bool showInMainMenu, 4: optional i16 priority, 5: optional bool autoStart, 6: optional string title,
  7: optional string version, 8: optional string versionInfo, 9: optional map<string, binary> configurations,
  10: optional map<string, binary> targetListeners, 11: optional map<string, binary> targetTriggers, 12: optional binary flowDefinition,
  13: optional list<binary> syncBOListeners, 14: optional map<string, MobileModuleTO> modules,
  15: optional bool activateUpdatesByClientApi = false, 16: optional bool emitBundleUpdateNotificationEvent }
struct SyncResponseBundleFileCommandTO { 1: optional string filename, 2: optional bool executable = false }
struct SyncResponseBundleCommandTO { 1: optional SyncResponseCommandTypeTO type, 2: optional string bundlename,
  3: optional i64 bundleSyncTimestamp, 4: optional SyncResponseBundleHeadCommandTO bundleHeadCommand,
  5: optional SyncResponseBundleFileCommandTO bundleFileCommand }
struct SyncResponseBusinessObjectPoolMetaCommandTO { 1: optional i32 poolId, 2: optional string poolName,
  3: optional bool storeInMasterdataDatabase, 4: optional map<i32, string> newgroups, 5: optional set<i32> delgroups,
  6: optional map<i16, binary> namedFields, 7: optional list<binary> indexes }
struct SyncResponseBusinessObjectEntryCommandTO { 1: optional SyncResponseCommandTypeTO type, 2: optional i32 poolId,
  3: optional i32 groupid, 4: optional i32 thingidEntry, 5: optional i32 thingidAck, 6: optional string key,
  7: optional i64 timestamp, 8: optional map<i32, map<i32, i64>> updateAckTimestamps }
struct SyncResponseQueueUploadCommandTO { 1: optional i32 cmdid }
struct SyncResponseMessageCommandTO { 1: optional SyncResponseMessageSeverityTO severity, 2: optional string text,
  3: optional string monitoringObject, 4: optional MonitoringOperationsTO monitoringOperation, 5: optional i64 monitoringTimestamp,
  6: optional string technicaldetails }
struct SyncResponseCallIntegrationInCommandTO { 1: optional i32 cmdid, 2: optional bool failedWithException, 3: optional string exceptionMessage }
struct SyncResponseBlobUploadCommandTO { 1: optional i32 cmdid, 2: optional i32 applicationid, 3: optional string containerName,
  4: optional string path, 5: optional string filename, 6: optional i64 timestamp = 0 }
struct SyncResponseBlobDownloadCommandTO { 1: optional i32 cmdid, 2: optional i32 applicationid, 3: optional string containerName,
  4: optional string path, 5: optional string filename, 6: optional bool exists, 7: optional bool hasChanged, 8: optional string mimeType,
  9: optional map<string, string> metadata, 10: optional i64 timestamp, 11: optional bool cmdComplete }
struct SyncResponseCommandTO { 1: optional bool endOfSync = false, 2: optional bool triggerSync = false, 3: optional i32 application,
  4: optional i32 numDataBytes = 0, 5: optional SyncResponseMetadataCommandTO metadataCommand,
  6: optional SyncResponseBundleCommandTO bundleCommand, 7: optional SyncResponseBusinessObjectPoolMetaCommandTO businessObjectMetaCommand,
  8: optional SyncResponseBusinessObjectEntryCommandTO businessObjectEntryCommand, 9: optional SyncResponseQueueUploadCommandTO queueUploadCommand,
  10: optional SyncResponseMessageCommandTO messageCommand, 11: optional SyncResponseCallIntegrationInCommandTO callIntegrationInCommand,
  12: optional SyncResponseBlobUploadCommandTO blobUploadCommand, 13: optional SyncResponseBlobDownloadCommandTO blobDownloadCommand }
