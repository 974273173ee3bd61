/*
 * Tests drive ClientApiModule the way JavaScript would, by sending it a JSON request and reading
 * back whatever its success or error callback received. Each request carries manager, version,
 * methodname and methodparams. Every test runs against a fresh local CloudServer with user alice,
 * stored as "Local Cloud", with that user logged in and application id 0 mapped to "main". The
 * server is stopped afterwards. call, data and failure each assert that only the expected callback
 * fired. Some results come back as plain values and others as JSON text, so some asserts parse
 * with fromJson while others compare quoted strings.
 */
package com.ixlalix.operations.reactnative.nativemodule.clientapi;

import com.ixlalix.operations.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.cloud.CloudManager;
import app.model.LogAction;
import app.model.LogLevel;
import app.model.NamedField;
import app.model.PoolType;
import server.CloudServer;
import util.JsonUtils;
import util.Serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Calls as JavaScript makes them: JSON into the ClientApiModule of the running app's React
 * context, callback values out.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientApiModuleCallTest {

    private CloudServer server;
    private ClientApiModule module;
    /**
     * Hold the argument arrays of the last success and error callbacks. callRaw resets both to
     * null, so a value left over from an earlier call can never satisfy an assertion.
     */
    private Object[] success;
    private Object[] error;

    @Before
    public void startLoggedIn() throws Exception {
        // The server has to start before storeCloud, because start() supplies the value stored
        // under the cloud name that getCloudName later returns.
        server = new CloudServer();
        server.addUser("alice", "secret");
        TestApp.storeCloud("Local Cloud", server.start());
        TestApp.start();
        CloudManager.getInstance().getLoginManager().login(null, "alice", "secret", true, false, "DEV-1", "Pixel", null);
        // Mapping id 0 to "main" is what lets the tests name the application "main":
        // setApplicationReferences resolves ["main", "unknown"] to ids [0], and
        // listBusinessObjectPools reports that name.
        CloudManager.getInstance().getCloudSettings().getIdMapStore().setIdFor(0, "main");
        module = CloudManager.getInstance().getReactContext().getNativeModule(ClientApiModule.class);
    }

    @After
    public void stopCloud() {
        server.stop();
    }

    /**
     * The assertions read success and error as soon as callMethodAsynchronous returns, so every
     * test depends on the module calling back before it returns.
     */
    private void callRaw(String json) {
        success = null;
        error = null;
        module.callMethodAsynchronous(json, args -> success = args, args -> error = args);
    }

    /**
     * keysAndValues alternate key and value, so an odd count throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value. For example,
     * request("DataManager", 2, "getBlob", "containername", "docs") yields methodparams
     * {"containername":"docs"}. Map.of rejects null, so manager and method must be non-null.
     */
    private static String request(String manager, int version, String method, Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return JsonUtils.toJson(Map.of("manager", manager, "version", version, "methodname", method, "methodparams", params));
    }

    /** The success callback's value; fails the test if the error callback was called. */
    private Object call(String manager, int version, String method, Object... keysAndValues) {
        callRaw(request(manager, version, method, keysAndValues));
        // Asserting on error[0] rather than on error puts the module's error message into the
        // failure report. If neither callback ran, success[0] throws NullPointerException.
        assertNull(error == null ? null : error[0]);
        return success[0];
    }

    private Object data(int version, String method, Object... keysAndValues) {
        return call("DataManager", version, method, keysAndValues);
    }

    /** The error callback's message; fails the test if the success callback was called. */
    private String failure(String json) {
        callRaw(json);
        assertNull(success);
        return (String) error[0];
    }

    @Test
    public void contextDataAtEachScope() {
        // Setters are called at version 2 and getters at version 1, so both versions are covered
        // for each scope. The same key k is written in all three scopes without any of them
        // overwriting another.
        for (String scope : new String[]{"Global", "Application", "Bundle"}) {
            assertNull(data(2, "set" + scope + "ContextData", "key", "k", "contextData", Map.of("n", 1, "s", scope)));
            assertEquals(Map.of("n", 1, "s", scope), JsonUtils.fromJson((String) data(1, "get" + scope + "ContextData", "key", "k")));
        }
        // Only the bundle entry is deleted. The application entry must keep the value it was last
        // given in the loop, "Application".
        data(2, "deleteBundleContextData", "key", "k");

        assertNull(data(2, "getBundleContextData", "key", "k"));
        assertEquals(Map.of("n", 1, "s", "Application"), JsonUtils.fromJson((String) data(2, "getApplicationContextData", "key", "k")));
    }

    @Test
    public void cancelledTransactionLeavesNoWrites() {
        data(2, "startTransaction");
        data(2, "setGlobalContextData", "key", "k", "contextData", "v");
        // The write of k is dropped by the cancel. The second transaction's write of c is
        // committed, and the getter returns it as JSON text, hence the quoted "\"v\"".
        data(2, "cancelTransaction");
        data(2, "startTransaction");
        data(2, "setGlobalContextData", "key", "c", "contextData", "v");
        data(2, "commitTransaction");

        assertNull(data(2, "getGlobalContextData", "key", "k"));
        assertEquals("\"v\"", data(2, "getGlobalContextData", "key", "c"));
    }

    @Test
    public void businessObjectsOfAPool() throws Exception {
        TreeMap<Short, NamedField> fields = new TreeMap<>();
        // Field 1 is named n, and its key list is ["n"]. The same setup appears in the other
        // business-object tests.
        fields.put((short) 1, new NamedField(Serializer.serialize(new HashMap<>(Map.of("name", "n", "dataType", 1, "key", new ArrayList<>(List.of("n")))))));
        // This registers pool "orders" under ids 0 and 7. Those two numbers reappear in the table
        // name asserted below.
        CloudManager.getInstance().getCloudSettings().getBusinessObjectStore().insertPoolMetadata(0, 7, "orders", false, new HashMap<>(), fields, new ArrayList<>());
        String allOrders = JsonUtils.toJson(Map.of("poolname", "orders"));
        data(1, "insertBO", "poolname", "orders", "key", "o1", "businessObject", Map.of("n", 1));
        // o1 is inserted with n=1 and then updated to n=2. o2 names the application explicitly and
        // o3 does not, yet both land in the same pool, which gives three objects.
        data(1, "updateBO", "poolname", "orders", "key", "o1", "businessObject", Map.of("n", 2));
        data(2, "insertOrUpdateBusinessObject", "applicationname", "main", "poolname", "orders", "key", "o2", "businessObject", Map.of("n", 3));
        data(2, "insertOrUpdateBusinessObject", "poolname", "orders", "key", "o3", "businessObject", Map.of("n", 4));

        assertEquals(3, data(2, "countBusinessObjects", "boCountQuery", allOrders));
        // Adding thingId 5 to the query matches none of the three objects.
        assertEquals(0, data(2, "countBusinessObjects", "boCountQuery", JsonUtils.toJson(Map.of("poolname", "orders", "thingId", 5))));
        assertEquals(Map.of("n", 2), data(2, "queryBusinessObject", "boQuery", JsonUtils.toJson(Map.of("poolname", "orders", "key", "o1"))));
        assertEquals(Map.of("o1", Map.of("n", 2), "o2", Map.of("n", 3), "o3", Map.of("n", 4)), data(1, "queryBOs", "boQuery", allOrders));
        // The selection "n > ?" with argument "3" keeps only o3 (n=4). o1 (n=2) and o2 (n=3) fail
        // the test.
        assertEquals(Map.of("o3", Map.of("n", 4)), data(1, "queryBOs", "boQuery",
                JsonUtils.toJson(Map.of("poolname", "orders", "fields", List.of("n"), "selection", "n > ?", "selectionArgs", List.of("3")))));
        assertEquals("\"BusinessObjectEntry#0#7\"", data(2, "getBusinessObjectTablename", "poolname", "orders"));
        assertEquals(List.of(Map.of("poolname", "orders", "applicationname", "main", "pooltype", 0)), JsonUtils.fromJson((String) data(2, "listBusinessObjectPools")));

        // Deleting o2 on its own and o3 through the list form takes the count from 3 to 1. The
        // count is checked through the version 1 name countBOs.
        data(2, "deleteBusinessObject", "poolname", "orders", "key", "o2");
        data(2, "deleteBusinessObjects", "poolname", "orders", "keys", List.of("o3"));
        assertEquals(1, data(1, "countBOs", "boCountQuery", allOrders));
    }

    @Test
    public void uploadQueueEntries() {
        data(2, "insertQueueUploadEntry", "queuename", "q", "entryKey", "e1", "type", "t", "data", Map.of("a", 1));
        // Writing e2 twice through insertOrUpdate replaces its row instead of adding one, so queue
        // q holds e1 and e2, a count of 2.
        data(2, "insertOrUpdateQueueUploadEntry", "queuename", "q", "entryKey", "e2", "type", "t", "data", 1);
        data(2, "insertOrUpdateQueueUploadEntry", "queuename", "q", "entryKey", "e2", "type", "t", "data", 2);
        assertEquals(2, data(2, "countQueueUploadEntries", "queuename", "q"));
        assertEquals(2, ((List<?>) data(2, "getAllQueueUploadEntries")).size());

        data(2, "deleteQueueUploadEntry", "queuename", "q", "entryKey", "e1", "type", "t");
        assertEquals(1, data(2, "countQueueUploadEntries", "queuename", "q"));
        // The version 1 bulk delete empties q. Counting with no queuename covers every queue and
        // gives 0.
        data(1, "deleteQueueUploadEntries", "queuename", "q");

        assertEquals(0, data(2, "countQueueUploadEntries"));
        // Leaving out entryKey must reach only the error callback, with this exact message.
        assertEquals("entryKey may not be empty when using insertOrUpdateQueueUploadEntry",
                failure(request("DataManager", 2, "insertOrUpdateQueueUploadEntry", "queuename", "q")));
    }

    @Test
    public void blobsWithUploadAndDownloadRequests() {
        // With addBlobUploadRequest set, storing the blob also queues a request. That is the
        // single type 2 request counted below, alongside the type 1 and type 3 requests added
        // explicitly.
        data(2, "insertOrUpdateBlob", "addBlobUploadRequest", true, "blobEntry", JsonUtils.toJson(Map.of(
                "containername", "docs", "path", "a", "filename", "f.txt", "mimeType", "text/plain", "base64Data", "aGVsbG8=")));
        data(2, "addBlobRequests", "blobRequests", JsonUtils.toJson(List.of(
                Map.of("blobRequestType", 1, "containername", "docs", "path", "a", "filename", "g.txt"),
                Map.of("blobRequestType", 3, "containername", "docs", "path", "a", "filename", "h.txt"))));

        assertEquals("aGVsbG8=", ((Map<?, ?>) data(2, "getBlob", "containername", "docs", "path", "a", "filename", "f.txt", "asBase64", true)).get("base64Data"));
        assertEquals(1, data(2, "countBlobRequests", "blobRequestType", 2));
        assertEquals(1, data(2, "countBlobRequests", "blobRequestType", 1));

        data(2, "deleteBlob", "containername", "docs", "path", "a", "filename", "f.txt", "addBlobDeleteRequest", true, "priority", 1);
        // After the delete, getBlob answers null for the same path.
        assertNull(data(2, "getBlob", "containername", "docs", "path", "a", "filename", "f.txt"));
        assertEquals(1, data(2, "countBlobRequests", "blobRequestType", 3));
    }

    @Test
    public void logMessagesCountedBySeverity() {
        CloudManager cloud = CloudManager.getInstance();
        cloud.logError((short) 1, "sync", "failed", "trace", LogLevel.ERROR, LogAction.UNKNOWN);
        cloud.logError((short) 1, "sync", "slow", "trace", LogLevel.WARNING, LogAction.UNKNOWN);

        // Of the two messages, one ERROR and one WARNING, only one matches errorSeverity 3.
        // Leaving the filter out counts both.
        assertEquals(1, data(2, "countLogMessages", "applicationname", "main", "errorSeverity", 3));
        assertEquals(2, data(2, "countLogMessages", "applicationname", "main"));
    }

    @Test
    public void wipesRemoveOnlyTheirData() throws Exception {
        TreeMap<Short, NamedField> fields = new TreeMap<>();
        fields.put((short) 1, new NamedField(Serializer.serialize(new HashMap<>(Map.of("name", "n", "dataType", 1, "key", new ArrayList<>(List.of("n")))))));
        CloudManager.getInstance().getCloudSettings().getBusinessObjectStore().insertPoolMetadata(0, 7, "orders", false, new HashMap<>(), fields, new ArrayList<>());
        data(1, "insertBO", "poolname", "orders", "key", "o1", "businessObject", 1);
        data(1, "setGlobalContextData", "key", "k", "contextData", 1);

        // Wiping user context data removes k but leaves the business object in orders.
        data(1, "wipeCurrentUserContextData");
        assertNull(data(1, "getGlobalContextData", "key", "k"));
        assertEquals(1, data(1, "countBOs", "boCountQuery", JsonUtils.toJson(Map.of("poolname", "orders"))));

        data(1, "setGlobalContextData", "key", "k", "contextData", 1);
        // Resetting business object data leaves context data alone, and k's value 1 comes back as
        // JSON text "1".
        data(2, "resetCurrentUserBusinessObjectData");
        assertEquals("1", data(1, "getGlobalContextData", "key", "k"));
    }

    @Test
    public void clientManagerMethods() {
        assertEquals("1.1.4", call("ClientManager", 2, "getClientVersion"));
        assertEquals("Local Cloud", call("ClientManager", 2, "getCloudName"));
        // With no cloud list configured, the result is the text "null", not a null value.
        assertEquals("null", call("ClientManager", 2, "getCloudList"));
        assertEquals("Could not init cloudSettings for given cloud name=Other", failure(request("ClientManager", 2, "setCloud", "cloudName", "Other")));
        // Unknown names are dropped without error: only "main" survives, as id 0.
        assertNull(call("ClientManager", 2, "setApplicationReferences", "applicationNames", JsonUtils.toJson(List.of("main", "unknown"))));
        assertEquals(List.of(0), new ArrayList<>(CloudManager.getInstance().getAllowedApplicationIds()));

        // resetClient clears the login, so the user name afterwards is null.
        assertNull(call("ClientManager", 2, "resetClient"));
        assertNull(CloudManager.getInstance().getLoginState().getUserName());
    }

    @Test
    public void badCallsReachOnlyTheErrorCallback() {
        assertEquals("Unknown manager NoManager", failure(request("NoManager", 2, "x")));
        // getClientVersion exists only at version 2, and wipeCurrentUserAll does not exist at
        // version 2. Each fails with the version it was asked for.
        assertEquals("Unknown method getClientVersion for version 1", failure(request("ClientManager", 1, "getClientVersion")));
        assertEquals("Unknown method wipeCurrentUserAll for version 2", failure(request("DataManager", 2, "wipeCurrentUserAll")));
        // Truncated JSON, and a request without version or methodparams, must each reach the error
        // callback without touching the success callback.
        failure("{\"manager\":\"ClientManager\",");
        failure("{\"manager\":\"ClientManager\",\"methodname\":\"getClientVersion\"}");
    }

    @Test
    public void pushMessagesOfTheCurrentApplication() throws Exception {
        // Rows are written straight into the PushMessage table of the application-data database.
        // Values are bound in table column order: first column, timestamp, then serialized data.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(CloudManager.getInstance().getCloudSettings().getDataStoragePaths(PoolType.APPLICATIONDATA).getDatabasePath(), null, 0);
        for (long timestamp = 1; timestamp <= 4; timestamp++) {
            // Timestamps 1 to 3 get 0 in the first column and timestamp 4 gets 5. The module's
            // push calls are expected to see only the rows with 0.
            db.execSQL("INSERT INTO PushMessage VALUES (?, ?, ?)", new Object[]{timestamp == 4 ? 5 : 0, timestamp, Serializer.serialize(Map.of("n", (int) timestamp))});
        }

        data(2, "deletePushMessage", "timestamp", "1");
        // After timestamp 1 is deleted, rows 2 and 3 remain, with timestamps returned as strings.
        // Row 4 is never listed.
        assertEquals(List.of(Map.of("timestamp", "2", "data", Map.of("n", 2)), Map.of("timestamp", "3", "data", Map.of("n", 3))), data(1, "getPushMessages"));
        // popPushMessages returns both rows and removes them, so the next get is empty.
        assertEquals(2, ((List<?>) data(2, "popPushMessages")).size());
        assertEquals(List.of(), data(2, "getPushMessages"));

        db.execSQL("INSERT INTO PushMessage VALUES (?, ?, ?)", new Object[]{0, 9, Serializer.serialize("m")});
        data(1, "deletePushMessages");
        assertEquals(List.of(), data(2, "getPushMessages"));
        // deletePushMessages removed only the row with 0. The store still finds the row written
        // with 5.
        assertEquals(1, CloudManager.getInstance().getCloudSettings().getPushMessageStore().getPushMessages(5).size());
        db.close();
    }

    @Test
    public void currentUserName() {
        assertEquals("alice", data(1, "getCurrentUser"));
    }

    @Test
    public void scopedResetsRemoveOnlyTheirData() throws Exception {
        TreeMap<Short, NamedField> fields = new TreeMap<>();
        fields.put((short) 1, new NamedField(Serializer.serialize(new HashMap<>(Map.of("name", "n", "dataType", 1, "key", new ArrayList<>(List.of("n")))))));
        CloudManager.getInstance().getCloudSettings().getBusinessObjectStore().insertPoolMetadata(0, 7, "orders", false, new HashMap<>(), fields, new ArrayList<>());
        data(2, "insertOrUpdateBusinessObject", "poolname", "orders", "key", "o1", "businessObject", 1);
        data(2, "setGlobalContextData", "key", "g", "contextData", 1);
        data(2, "setApplicationContextData", "key", "a", "contextData", 1);
        data(2, "insertOrUpdateBlob", "blobEntry", JsonUtils.toJson(Map.of("containername", "docs", "filename", "f.txt", "base64Data", "aGVsbG8=")));
        String blob = request("DataManager", 2, "getBlob", "containername", "docs", "filename", "f.txt");

        // resetContextData clears application-scope data but keeps global data and blobs, which is
        // why the blob request still returns something.
        data(2, "resetContextData");
        assertNull(data(2, "getApplicationContextData", "key", "a"));
        assertEquals("1", data(2, "getGlobalContextData", "key", "g"));
        callRaw(blob);
        assertNotNull(success[0]);

        // resetBlobStorage removes the blob but leaves business objects.
        data(2, "resetBlobStorage");
        callRaw(blob);
        assertNull(success[0]);
        String orders = JsonUtils.toJson(Map.of("poolname", "orders"));
        assertEquals(1, data(2, "countBusinessObjects", "boCountQuery", orders));

        // The flag lets the reset include this pool. Global context data survives it.
        data(2, "resetBusinessObjectPools", "allowResetOfStandardPools", true);
        assertEquals(0, data(2, "countBusinessObjects", "boCountQuery", orders));
        assertEquals("1", data(2, "getGlobalContextData", "key", "g"));
    }

    @Test
    public void resetAllDataRemovesEveryUserAndSetting() throws Exception {
        data(2, "resetAllData");

        // resetAllData leaves no stored users and no current cloud name.
        assertTrue(CloudManager.getInstance().getCloudSettings().getUserStore().listUsers().isEmpty());
        assertNull(CloudManager.getInstance().getLoginState().getCloudName());
    }

    /** Version 1's writeQueueEntry always adds a row, where insertOrUpdateQueueUploadEntry replaces one. */
    @Test
    public void writeQueueEntryInsertsEvenForAStoredKey() {
        data(1, "writeQueueEntry", "queuename", "q", "entryKey", "e", "data", 1);
        data(1, "writeQueueEntry", "queuename", "q", "entryKey", "e", "data", 2);

        assertEquals(2, data(2, "countQueueUploadEntries", "queuename", "q"));
    }

    @Test
    public void blobComesAsAFilePathByDefault() throws Exception {
        // Without asBase64, getBlob returns the data as a file: base64Data is absent and dataPath
        // names a file holding the stored bytes.
        data(2, "insertOrUpdateBlob", "blobEntry", JsonUtils.toJson(Map.of("containername", "docs", "filename", "f.txt", "base64Data", "aGVsbG8=")));

        Map<?, ?> blob = (Map<?, ?>) data(2, "getBlob", "containername", "docs", "filename", "f.txt");

        assertNull(blob.get("base64Data"));
        assertEquals("hello", new String(Files.readAllBytes(new File((String) blob.get("dataPath")).toPath())));
    }

    @Test
    public void integerParametersTakeOnlyWholeNumbers() {
        // A fractional number, whether the top-level version 2.5 or the parameter errorSeverity
        // 3.5, is rejected with a message naming Integer.
        assertTrue(failure("{\"manager\":\"ClientManager\",\"version\":2.5,\"methodname\":\"getClientVersion\",\"methodparams\":{}}").contains("Integer"));
        assertTrue(failure(request("DataManager", 2, "countLogMessages", "errorSeverity", 3.5)).contains("Integer"));
    }
}
