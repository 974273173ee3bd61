/*
 * Drives the SyncManager and DataManager calls of the running app through TestApp.call against a
 * local CloudServer, whose SyncEndpoint both holds what the client pulls and records the request
 * frames, queue uploads and blobs the client pushes. Setup registers application id 5 as app1,
 * starts the app and logs one user in; every test stops the server afterwards. Most tests run one
 * plain startSync first so the client learns the id-to-name map before calls name app1, then
 * change server state, sync again and compare the local stores, the last request or the events
 * sent to the running bundle.
 */
package app.sync2;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixlalix.operations.TestApp;
import com.ixlalix.operations.sync.thrift.BundleTypeTO;
import com.ixlalix.operations.sync.thrift.SyncRequestCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestQueueUploadCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseBundleHeadCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseBusinessObjectPoolMetaCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseMessageSeverityTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.blob.BlobRequestType;
import app.cloud.CloudManager;
import app.model.LogAction;
import app.model.LogLevel;
import component.ComponentException;
import okio.ByteString;
import server.CloudServer;
import server.SyncEndpoint;
import util.JsonUtils;
import util.Serializer;
import xb.SyncType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The SyncManager calls as JavaScript makes them, through ClientApiModule of the running app, against
 * the stand-in cloud server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerCallsTest {

    private CloudServer server;
    /**
     * The server's sync side, used both to seed data and to inspect what the client sent.
     */
    private SyncEndpoint cloud;
    private CloudManager app;

    @Before
    public void startAppLoggedIn() throws Exception {
        server = new CloudServer();
        server.addUser("anna", "secret");
        cloud = server.getSync();
        cloud.addApplication(5, "app1");
        TestApp.storeCloud("Local Cloud", server.start());
        TestApp.start();
        app = CloudManager.getInstance();
        // The device id given here is the one the device-info frame must carry later.
        app.getLoginManager().login(null, "anna", "secret", false, false, "device-1", "test device", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Object sync(String method, Map<String, Object> params) throws Exception {
        // The 2 is passed through unchanged; with 1 the same startSync answers true, with 2 it
        // answers null, as the tests show.
        return TestApp.call("SyncManager", 2, method, params);
    }

    private Object data(String method, Map<String, Object> params) throws Exception {
        return TestApp.call("DataManager", 2, method, params);
    }

    private int pendingQueueEntries() throws Exception {
        // All-null filters count every queued entry, whatever its application or queue.
        return app.getCloudSettings().getQueueStore().countEntries(null, null, null, null, null, null);
    }

    @Test
    public void uploadOnlySyncSendsQueueEntriesAndErrorsAndDropsThemOnceAcknowledged() throws Exception {
        sync("startSync", Map.of());
        data("insertQueueUploadEntry", Map.of("applicationname", "app1", "queuename", "orders", "entryKey", "o-1", "data", Map.of("qty", 3)));
        app.logError((short) 1, "scan", "camera failed", "trace", LogLevel.ERROR, LogAction.EXECUTE);

        // The sync type goes as its numeric value, the form the calls take.
        assertNull(sync("startSync", Map.of("syncType", SyncType.UPLOAD_ONLY.value)));

        SyncEndpoint.Item uploaded = cloud.getQueueUploads().get(0);
        assertEquals("orders", ((SyncRequestQueueUploadCommandTO) uploaded.command).queueName);
        assertEquals(Map.of("qty", 3), Serializer.deserialize(uploaded.data));
        // Acknowledged queue entries and error logs are removed locally, so both counts drop to
        // zero.
        assertEquals(0, pendingQueueEntries());
        assertTrue(cloud.getLastRequest().stream().anyMatch(frame -> frame.clientError != null && "scan".equals(frame.clientError.otherkey)));
        assertEquals(0, app.getCloudSettings().getErrorLogStore().countErrors(null, null));
    }

    @Test
    public void fullSyncBringsBundlesPoolsAndBusinessObjectsAndSendsTheirTimestampsNextTime() throws Exception {
        cloud.addBundle(5, "orders", 100L, new SyncResponseBundleHeadCommandTO.Builder().bundleType(BundleTypeTO.BUNDLE).title("Orders")
                .version("1.0").build(), Map.of("index.js", "start()".getBytes(StandardCharsets.UTF_8)), "index.js");
        cloud.addPool(5, new SyncResponseBusinessObjectPoolMetaCommandTO.Builder().poolId(7).poolName("customers").newgroups(Map.of(1, "all")).delgroups(Set.of()).build());
        // Object c-1 in pool 7 at timestamp 200; the third and fourth arguments, 1 and 0, become
        // the inner keys of the acknowledgement checked below.
        cloud.addBusinessObject(5, 7, 1, 0, "c-1", 200L, Serializer.serialize(Map.of("name", "Ada")));

        sync("startSync", Map.of("syncType", SyncType.FULL_SYNC.value));

        assertEquals("1.0", app.getCloudSettings().getBundleStore().getBundle(5, "orders").getVersion());
        assertEquals("start()", new String(Files.readAllBytes(app.getCloudSettings().getBundleFileStore().getFileAt(5, "orders", "index.js").toPath()), StandardCharsets.UTF_8));
        // boQuery is a JSON string naming application, pool and key; the answer is the stored
        // value map.
        assertEquals(Map.of("name", "Ada"), data("queryBusinessObject", Map.of("boQuery", "{\"applicationname\":\"app1\",\"poolname\":\"customers\",\"key\":\"c-1\"}")));

        sync("startSync", Map.of());

        SyncRequestCommandTO acks = cloud.getLastRequest().stream().filter(frame -> frame.bundleAck != null).findFirst().get();
        assertEquals(Long.valueOf(100), acks.bundleAck.bundleSyncTimestamps.get(5));
        // Object timestamps are nested by pool 7, then 1, then 0, matching the addBusinessObject
        // arguments, giving 200; bundle timestamps are keyed by application id 5, giving 100.
        assertEquals(Long.valueOf(200), acks.businessObjectAck.businessObjectSyncTimestamps.get(7).get(1).get(0));
    }

    @Test
    public void startSyncStoresApplicationNamesAndLicence() throws Exception {
        cloud.setBarcodeLicense("customer-7", "licence-key-7");

        assertEquals(true, TestApp.call("SyncManager", 1, "startSync", Map.of()));

        assertEquals("app1", app.getCloudSettings().getIdMapStore().getNameFor(5));
        // Customer id and licence key sent by the server end up in the login state.
        assertEquals("customer-7", app.getLoginState().getCustomerId());
        assertEquals("licence-key-7", app.getLoginState().getLicenseKey());
    }

    @Test
    public void failingServerTextIsTheError() throws Exception {
        cloud.failNextSync("Cloud under maintenance");

        assertEquals("Cloud under maintenance", assertThrows(Exception.class, () -> sync("startSync", Map.of())).getMessage());
    }

    @Test
    public void syncRepeatsWhileTheServerAsks() throws Exception {
        cloud.setTriggerSyncCount(2);

        sync("startSync", Map.of());

        // The server asks for two more syncs, so one startSync makes 1 + 2 = 3 requests.
        assertEquals(3, cloud.getRequestCount());
    }

    @Test
    public void cancelSyncStopsTheRunningSyncAndIsRefusedWithoutOne() throws Exception {
        assertEquals("Cannot cancel sync, since there currently is no synchronization triggered.",
                assertThrows(Exception.class, () -> sync("cancelSync", Map.of())).getMessage());
        cloud.setResponseDelay(5000);
        List<Object> outcome = new ArrayList<>();
        // startSync blocks until the sync ends, so it runs on its own thread and its result or
        // exception is collected in outcome.
        Thread running = new Thread(() -> {
            try {
                outcome.add(sync("startSync", Map.of()));
            } catch (Exception e) {
                outcome.add(e);
            }
        });
        running.start();
        // cancel aborts an open connection, so it waits until the server holds the request
        while (cloud.getRequestCount() == 0) {
            Thread.sleep(10);
        }

        assertNull(sync("cancelSync", Map.of()));

        // The join waits 3000 ms, less than the 5000 ms delay, so outcome has an element only if
        // cancel ended the request early, and that element must be an exception.
        running.join(3000);
        assertTrue(outcome.get(0) instanceof Exception);
    }

    @Test
    public void integrationCallsGetTheServersAnswerOrItsError() throws Exception {
        // The echo integration wraps whatever payload JSON it gets as the value of echo.
        cloud.addIntegration("echo", payload -> "{\"echo\":" + payload + "}");
        sync("startSync", Map.of());

        assertEquals(Map.of("echo", Map.of("a", 1)), TestApp.call("SyncManager", 1, "callIntegration", Map.of("integrationInName", "echo", "payload", Map.of("a", 1))));
        // The WithAppname form takes a JSON array string holding one call and answers with that
        // call's result.
        assertEquals(Map.of("echo", "x"), sync("callIntegrationWithAppname", Map.of("integrationCallDatas",
                "[{\"applicationname\":\"app1\",\"integrationInName\":\"echo\",\"payload\":\"x\"}]")));
        // The plural form runs every call in the array and gathers the results under each call's
        // responseKey, a and b here.
        assertEquals(Map.of("a", Map.of("echo", 1), "b", Map.of("echo", 2)), sync("callIntegrationsWithAppname", Map.of("integrationCallDatas",
                "[{\"applicationname\":\"app1\",\"integrationInName\":\"echo\",\"payload\":1,\"responseKey\":\"a\"},"
                        + "{\"applicationname\":\"app1\",\"integrationInName\":\"echo\",\"payload\":2,\"responseKey\":\"b\"}]")));
        assertEquals("Unknown integration stock", assertThrows(Exception.class,
                () -> TestApp.call("SyncManager", 1, "callIntegration", Map.of("integrationInName", "stock", "payload", 1))).getMessage());
    }

    private Map<String, Object> blobEntry(String filename) {
        // The path carries slashes, yet the server and local store see it as in, so the slashes
        // are dropped on the way.
        return Map.of("applicationname", "app1", "containername", "docs", "path", "/in/", "filename", filename);
    }

    @Test
    public void uploadBlobSendsItAndStampsTheLocalCopyWithTheServerTime() throws Exception {
        sync("startSync", Map.of());
        // Copied into a HashMap because the Map.of result cannot take the extra key.
        Map<String, Object> entry = new HashMap<>(blobEntry("a.txt"));
        entry.put("base64Data", "aGk=");

        assertNull(sync("uploadBlob", Map.of("blobEntry", JsonUtils.toJson(entry), "addToLocalBlobStorage", true)));

        assertEquals("hi", new String(cloud.getBlob(5, "docs", "in", "a.txt"), StandardCharsets.UTF_8));
        // With addToLocalBlobStorage true a local copy is kept, stamped with a positive time from
        // the server.
        assertTrue(app.getCloudSettings().getBlobStore().getBlobTimestamp(5, "docs", "in", "a.txt") > 0);
    }

    @Test
    public void downloadBlobGivesItAsBase64OrAsFile() throws Exception {
        cloud.addBlob(5, "docs", "in", "b.txt", "text/plain", "hey".getBytes(StandardCharsets.UTF_8));
        sync("startSync", Map.of());
        Map<String, Object> request = new HashMap<>(blobEntry("b.txt"));
        request.put("asBase64", true);

        // asBase64 true answers with base64Data; false answers with dataPath, a file holding the
        // bytes.
        assertEquals("aGV5", ((Map<?, ?>) sync("downloadBlob", request)).get("base64Data"));
        request.put("asBase64", false);
        String dataPath = (String) ((Map<?, ?>) sync("downloadBlob", request)).get("dataPath");
        assertEquals("hey", new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
        // A blob the server lacks makes downloadBlob throw.
        assertThrows(Exception.class, () -> sync("downloadBlob", blobEntry("missing.txt")));
    }

    @Test
    public void downloadBlobsStoresEveryBlobOfThePath() throws Exception {
        cloud.addBlob(5, "docs", "in", "c.txt", "text/plain", "c".getBytes(StandardCharsets.UTF_8));
        cloud.addBlob(5, "docs", "in", "d.txt", "text/plain", "d".getBytes(StandardCharsets.UTF_8));
        sync("startSync", Map.of());

        assertNull(sync("downloadBlobs", Map.of("applicationname", "app1", "containername", "docs", "path", "in")));

        assertNotNull(app.getCloudSettings().getBlobStore().getBlob(5, "docs", "in", "c.txt", false));
        assertNotNull(app.getCloudSettings().getBlobStore().getBlob(5, "docs", "in", "d.txt", false));
    }

    @Test
    public void synchronizeBlobRequestsRunsThePendingRequests() throws Exception {
        cloud.addBlob(5, "docs", "in", "e.txt", "text/plain", "e".getBytes(StandardCharsets.UTF_8));
        sync("startSync", Map.of());
        Map<String, Object> request = new HashMap<>(blobEntry("e.txt"));
        request.put("blobRequestType", BlobRequestType.DOWNLOAD.value);
        // Requests are queued through DataManager as a JSON list and only run by
        // synchronizeBlobRequests.
        data("addBlobRequest", Map.of("blobRequests", JsonUtils.toJson(List.of(request))));

        assertNull(sync("synchronizeBlobRequests", Map.of()));

        assertNotNull(app.getCloudSettings().getBlobStore().getBlob(5, "docs", "in", "e.txt", false));
        assertEquals(0, app.getCloudSettings().getBlobStore().countBlobRequests(null, null, null, null));
    }

    @Test
    public void deleteBlobRemovesItOnTheServerAndLocally() throws Exception {
        cloud.addBlob(5, "docs", "in", "g.txt", "text/plain", "g".getBytes(StandardCharsets.UTF_8));
        sync("startSync", Map.of());
        // Downloaded first so a local copy exists to delete.
        sync("downloadBlob", blobEntry("g.txt"));
        Map<String, Object> request = new HashMap<>(blobEntry("g.txt"));
        request.put("deleteFromLocalBlobStorage", true);

        assertNull(sync("deleteBlob", request));

        assertNull(cloud.getBlob(5, "docs", "in", "g.txt"));
        assertNull(app.getCloudSettings().getBlobStore().getBlob(5, "docs", "in", "g.txt", false));
    }

    @Test
    public void pendingUploadOfABlobWithoutDataIsDroppedAndTheSyncEnds() throws Exception {
        sync("startSync", Map.of());
        Map<String, Object> request = new HashMap<>(blobEntry("gone.txt"));
        request.put("blobRequestType", BlobRequestType.UPLOAD.value);
        data("addBlobRequest", Map.of("blobRequests", JsonUtils.toJson(List.of(request))));

        // An upload with no local data is not an error: the request is dropped and the call
        // answers null.
        assertNull(sync("synchronizeBlobRequests", Map.of()));

        assertEquals(0, app.getCloudSettings().getBlobStore().countBlobRequests(null, null, null, null));
    }

    private void queueEntry(String queue, String key) throws Exception {
        data("insertQueueUploadEntry", Map.of("applicationname", "app1", "queuename", queue, "entryKey", key, "data", key));
    }

    @Test
    public void uploadQueueEntriesSendsTheFilteredEntriesUntilTheQueueIsEmpty() throws Exception {
        sync("startSync", Map.of());
        queueEntry("a", "a-1");
        queueEntry("a", "a-2");
        queueEntry("b", "b-1");
        int requests = cloud.getRequestCount();

        // Limit 1 with syncUntilEmpty sends queue a one entry per request until it is empty: two
        // entries, two requests, and queue b stays pending.
        assertNull(sync("uploadQueueEntries", Map.of("filters", "[{\"applicationname\":\"app1\",\"queuename\":\"a\",\"limit\":1}]", "syncUntilEmpty", true)));

        assertEquals(requests + 2, cloud.getRequestCount());
        assertEquals(2, cloud.getQueueUploads().size());
        assertEquals(1, pendingQueueEntries());
        // A filter with no applicationname and a limit of 0 is refused.
        assertThrows(Exception.class, () -> sync("uploadQueueEntries", Map.of("filters", "[{\"queuename\":\"b\",\"limit\":0}]")));
    }

    @Test
    public void syncStatusTellsOutcomeAndTimesPerType() throws Exception {
        assertEquals(true, sync("isNetworkAvailable", Map.of()));
        assertEquals(false, sync("isInitialSyncSuccessful", Map.of()));
        sync("startSync", Map.of("syncType", SyncType.FULL_SYNC.value));
        Object succeeded = sync("getLastSyncSuccessfulTimestamp", Map.of("syncType", SyncType.FULL_SYNC.value));
        cloud.failNextSync("down");
        assertThrows(Exception.class, () -> sync("startSync", Map.of("syncType", SyncType.UPLOAD_ONLY.value)));

        // Success is kept per sync type: FULL_SYNC stays true while the untyped query follows the
        // failed last attempt.
        assertEquals(true, sync("isInitialSyncSuccessful", Map.of()));
        assertEquals(true, sync("isLastSyncSuccessful", Map.of("syncType", SyncType.FULL_SYNC.value)));
        assertEquals(false, sync("isLastSyncSuccessful", Map.of()));
        // Without a type, the last success time is the full sync's and the failed attempt's time
        // is no earlier; both come back as Double.
        assertEquals(succeeded, sync("getLastSyncSuccessfulTimestamp", Map.of()));
        assertTrue((Double) sync("getLastSyncAttemptTimestamp", Map.of()) >= (Double) succeeded);
        assertNull(sync("getLastSyncAttemptTimestamp", Map.of("syncType", SyncType.UPLOAD_QUEUE_ENTRIES_ONLY.value)));
    }

    @Test
    public void syncSettingsApplyToLaterSyncs() throws Exception {
        sync("startSync", Map.of());
        queueEntry("a", "a-1");
        queueEntry("a", "a-2");
        app.logError((short) 1, "scan", "camera failed", "trace", LogLevel.ERROR, LogAction.EXECUTE);

        // These defaults apply to following syncs: one queue entry per sync, a 45 second
        // connection timeout and no log uploads.
        sync("setDefaultMaxNumQueueEntryUploads", Map.of("maxNumQueueEntryUploads", 1));
        sync("setDefaultSyncTimeout", Map.of("syncTimeout", 45));
        sync("setDefaultMaxNumLogMessageUploads", Map.of("maxNumLogMessageUploads", 0));
        sync("startSync", Map.of("syncType", SyncType.UPLOAD_QUEUE_ENTRIES_ONLY.value));

        assertEquals(1, cloud.getQueueUploads().size());
        assertEquals(Integer.valueOf(45), cloud.getLastRequest().get(0).start.syncConnectionTimeoutSeconds);
        assertTrue(cloud.getLastRequest().stream().noneMatch(frame -> frame.clientError != null));
        // A read timeout of 200 against a server delay of 1000 makes the next sync fail.
        sync("setDefaultSyncReadTimeout", Map.of("syncReadTimeout", 200));
        cloud.setResponseDelay(1000);
        assertThrows(Exception.class, () -> sync("startSync", Map.of()));
    }

    @Test
    public void requestFramesComeInTheirOrder() throws Exception {
        sync("startSync", Map.of());
        queueEntry("a", "a-1");
        app.logError((short) 1, "scan", "camera failed", "trace", LogLevel.ERROR, LogAction.EXECUTE);
        app.getLoginState().setFirstSeen(10L);
        app.getLoginState().setLastSeen(20L);

        sync("startSync", Map.of());

        List<String> kinds = new ArrayList<>();
        for (SyncRequestCommandTO frame : cloud.getLastRequest()) {
            // Each frame is named by its first set field; a frame with none of them counts as end.
            kinds.add(frame.start != null ? "start" : frame.deviceInfo != null ? "device" : frame.clientError != null ? "error"
                    : frame.bundleAck != null ? "acks" : frame.metadata != null ? "metadata" : frame.queueUpload != null ? "queue" : "end");
        }
        assertEquals(List.of("start", "device", "error", "acks", "metadata", "queue", "end"), kinds);
        assertEquals("device-1", cloud.getLastRequest().get(1).deviceInfo.deviceId);
    }

    @Test
    public void bundleUpdateIsReportedToTheRunningBundle() throws Exception {
        Map<String, byte[]> files = Map.of("index.js", "start()".getBytes(StandardCharsets.UTF_8));
        cloud.addBundle(5, "orders", 100L, new SyncResponseBundleHeadCommandTO.Builder().bundleType(BundleTypeTO.BUNDLE).title("Orders")
                .version("1.0").build(), files, "index.js");
        sync("startSync", Map.of());
        // The update is reported to the running bundle, so a session on orders is started first.
        app.getSessionManager().startSession(5, "orders");
        cloud.addBundle(5, "orders", 101L, new SyncResponseBundleHeadCommandTO.Builder().bundleType(BundleTypeTO.BUNDLE).title("Orders")
                .version("1.1").versionInfo("faster").emitBundleUpdateNotificationEvent(true).build(), files, "index.js");

        sync("startSync", Map.of());

        // The payload, at index 1 of the call, holds title, version and versionInfo.
        assertEquals(Map.of("title", "Orders", "version", "1.1", "versionInfo", "faster"), event("onBundleUpdateNotification")[1]);
    }

    @Test
    public void businessObjectChangesAndDeletesNotifyTheScriptAndTheRunningBundle() throws Exception {
        // Listener on pool 7 with update and delete callbacks and events on; its script stores
        // pool name and key of the last change in global context data.
        byte[] listener = Serializer.serialize(new HashMap<>(Map.of("poolId", 7, "updateListener", true, "deleteListener", true, "emitEvents", true,
                "script", "function onBusinessObjectUpdate(pool, thingId, key, value, ts) { DataManager.setGlobalContextData('lastUpdate', pool + '/' + key); }"
                        + " function onBusinessObjectDelete(pool, thingId, key, ts) { DataManager.setGlobalContextData('lastDelete', pool + '/' + key); }")));
        cloud.addBundle(5, "orders", 100L, new SyncResponseBundleHeadCommandTO.Builder().bundleType(BundleTypeTO.BUNDLE).title("Orders").version("1.0")
                .syncBOListeners(List.of(ByteString.of(listener))).build(), Map.of("index.js", "start()".getBytes(StandardCharsets.UTF_8)), "index.js");
        cloud.addPool(5, new SyncResponseBusinessObjectPoolMetaCommandTO.Builder().poolId(7).poolName("customers").newgroups(Map.of(7, "all")).delgroups(Set.of()).build());
        sync("startSync", Map.of());
        app.getSessionManager().startSession(5, "orders");
        // Added after the first sync so the next one delivers them as changes.
        cloud.addBusinessObject(5, 7, 7, 0, "c-1", 200L, Serializer.serialize("Ada"));
        cloud.addBusinessObject(5, 7, 7, 0, "c-2", 201L, Serializer.serialize("Bob"));

        sync("startSync", Map.of());

        // Both updates ran in order, so the second key overwrote the first; the value comes back
        // JSON-encoded, quotes included.
        assertEquals("\"customers/c-2\"", data("getGlobalContextData", Map.of("key", "lastUpdate")));
        // event() returns the earliest match, so this is the first object's update.
        assertEquals("Ada", ((Map<?, ?>) event("onBusinessObjectUpdate")[1]).get("value"));
        cloud.removeBusinessObject(7, "c-1", 300L);

        sync("startSync", Map.of());

        String customers = "{\"applicationname\":\"app1\",\"poolname\":\"customers\"}";
        assertEquals(1, data("countBusinessObjects", Map.of("boCountQuery", customers)));
        assertEquals(Map.of("c-2", "Bob"), data("queryBusinessObjects", Map.of("boQuery", customers)));
        assertEquals("\"customers/c-1\"", data("getGlobalContextData", Map.of("key", "lastDelete")));
        // Only the second object remains, and the delete callback and event both name the removed
        // key.
        assertEquals("c-1", ((Map<?, ?>) event("onBusinessObjectDelete")[1]).get("key"));
    }

    /** The first event of that name the running bundle got, as [name, payload]. */
    private Object[] event(String name) {
        // Reads the JS module calls recorded for RCTDeviceEventEmitter; get() throws if no call of
        // that name was made.
        return app.getReactContext().getJSModuleCalls(DeviceEventManagerModule.RCTDeviceEventEmitter.class).stream()
                .filter(call -> name.equals(call[0])).findFirst().get();
    }

    @Test
    public void deletedBundleLeavesTheCatalogueAndNoLongerStarts() throws Exception {
        Map<String, byte[]> files = Map.of("index.js", "start()".getBytes(StandardCharsets.UTF_8));
        cloud.addBundle(5, "orders", 100L, new SyncResponseBundleHeadCommandTO.Builder().bundleType(BundleTypeTO.BUNDLE).title("Orders").build(), files, "index.js");
        cloud.addBundle(5, "stock", 101L, new SyncResponseBundleHeadCommandTO.Builder().bundleType(BundleTypeTO.BUNDLE).title("Stock").build(), files, "index.js");
        sync("startSync", Map.of());
        cloud.removeBundle(5, "orders", 102L);

        sync("startSync", Map.of());

        // The removed bundle is gone from the local store, and startSession refuses it with
        // ComponentException while the other bundle still starts.
        assertNull(app.getCloudSettings().getBundleStore().getBundle(5, "orders"));
        assertEquals("Bundle with name=orders does not exist for applicationId=5",
                assertThrows(ComponentException.class, () -> app.getSessionManager().startSession(5, "orders")).getMessage());
        app.getSessionManager().startSession(5, "stock");
        assertEquals("stock", app.getSessionManager().getActiveSession().getBundleName());
    }

    @Test
    public void serverMessageGoesToTheSyncLog() throws Exception {
        cloud.addMessage(SyncResponseMessageSeverityTO.WARNING, "Please update the app");

        sync("startSync", Map.of());

        // Server messages are logged under tag SyncMessage as severity, a space, then the text.
        assertTrue(ShadowLog.getLogsForTag("SyncMessage").stream().anyMatch(log -> "WARNING Please update the app".equals(log.msg)));
    }
}
