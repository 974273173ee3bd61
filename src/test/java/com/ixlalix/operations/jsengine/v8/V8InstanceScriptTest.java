/*
 * Runs scripts through V8Instance inside a started app with a logged-in user, as flows and sync
 * do, and checks the results. It checks the values returned, the exceptions thrown, and what the
 * DataManager calls in the script leave in the context, business object and queue stores. Each
 * test starts a CloudServer, stores it as the cloud, starts the app, logs in and creates a fresh
 * V8Instance. Afterwards the instance is released and the server stopped.
 */
package com.ixlalix.operations.jsengine.v8;

import com.ixlalix.operations.TestApp;
import com.ixlalix.operations.jsengine.ScriptExecutionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.cloud.CloudManager;
import app.db.ContextStore;
import app.db.StoreManager;
import app.model.NamedField;
import server.CloudServer;
import server.SyncEndpoint;
import util.Serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/**
 * Scripts as flows and sync run them, in the running app with a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class V8InstanceScriptTest {

    private CloudServer server;
    private V8Instance v8Instance;

    @Before
    public void startLoggedIn() throws Exception {
        server = new CloudServer();
        server.addUser("alice", "secret");
        TestApp.storeCloud("Local Cloud", server.start());
        TestApp.start();
        CloudManager.getInstance().getLoginManager().login(null, "alice", "secret", true, false, "DEV-1", "Pixel", null);
        // Created after login, so DataManager calls in scripts act for the logged-in user and the
        // app's stores.
        v8Instance = new V8Instance(true);
    }

    @After
    public void release() {
        // Runs after every test, including the one that has already called release itself.
        v8Instance.release();
        server.stop();
    }

    @Test
    public void namedFunctionGivesItsStringResult() throws Exception {
        // The function named run is called and its string result, step2, is returned.
        assertEquals("step2", v8Instance.executeStringFunction("function run() { return 'step' + (1 + 1); }", "run"));
        // An empty script gives null, not an exception.
        assertNull(v8Instance.executeStringFunction("", "run"));
    }

    @Test
    public void scriptErrorGivesScriptExecutionException() {
        // A runtime error (a call to an undefined function) and a syntax error both come out as
        // ScriptExecutionException.
        assertThrows(ScriptExecutionException.class, () -> v8Instance.executeVoidFunction("function run() { missing(); }", "run"));
        assertThrows(ScriptExecutionException.class, () -> v8Instance.executeStringFunction("function run( {", "run"));
    }

    @Test
    public void dataManagerReachesTheContextStoresAtEachScope() throws Exception {
        // The application value reads the global one back inside the script, so 41 becomes 42 only
        // if the global write is visible straight away. The key gone is set and then deleted to
        // check that deletion takes effect.
        v8Instance.executeVoidFunction("function run(key, value) {"
                + " DataManager.setGlobalContextData(key, {v: value});"
                + " DataManager.setApplicationContextData(key, DataManager.getGlobalContextData(key).v + 1);"
                + " DataManager.setBundleContextData(key, DataManager.getCurrentUser());"
                + " DataManager.setGlobalContextData('gone', 1); DataManager.deleteGlobalContextData('gone'); }",
                "run", Arrays.asList("k", 41));

        ContextStore context = CloudManager.getInstance().getCloudSettings().getContextStore();
        assertEquals(41, ((Map<?, ?>) context.getGlobalContextData("k").getValue()).get("v"));
        assertEquals(42, context.getApplicationContextData(0, "k").getValue());
        // Bundle-scope data lands under application 0 and the active main bundle's name, and holds
        // the current user's name.
        assertEquals("alice", context.getBundleContextData(0, "OperationsMainBundle", "k").getValue());
        assertNull(context.getGlobalContextData("gone"));
    }

    @Test
    public void dataManagerInsertsCountsAndQueriesBusinessObjects() throws Exception {
        // Pool metadata for orders in application 0 must exist before the script can insert into
        // it.
        CloudManager.getInstance().getCloudSettings().getBusinessObjectStore().insertPoolMetadata(0, 7, "orders", false, new HashMap<>(), new TreeMap<>(), new ArrayList<>());

        String result = v8Instance.executeStringFunction("function run() {"
                + " DataManager.insertBO('orders', 0, 'o1', {n: 1});"
                + " return stringify({count: DataManager.countBOs({poolname: 'orders'}),"
                + " one: DataManager.queryBO('orders', 0, 'o1', null, ''), many: DataManager.queryBOs({poolname: 'orders'})}); }", "run");

        // The count is 1, queryBO returns the object itself, and queryBOs returns a map keyed by
        // the id o1.
        assertEquals("{\"count\":1,\"one\":{\"n\":1},\"many\":{\"o1\":{\"n\":1}}}", result);
    }

    @Test
    public void dataManagerQueriesFieldsOfAnotherApplicationsPool() throws Exception {
        StoreManager stores = CloudManager.getInstance().getCloudSettings();
        // Id 5 is given the name other, so applicationname other in the query resolves to the pool
        // stored under 5.
        stores.getIdMapStore().setIdFor(5, "other");
        TreeMap<Short, NamedField> fields = new TreeMap<>();
        // Field 1 is a NamedField built from a serialized map, naming the field n with data type 1
        // and key n.
        fields.put((short) 1, new NamedField(Serializer.serialize(new HashMap<>(Map.of("name", "n", "dataType", 1, "key", new ArrayList<>(List.of("n")))))));
        stores.getBusinessObjectStore().insertPoolMetadata(5, 7, "orders", false, new HashMap<>(), fields, new ArrayList<>());
        stores.getBusinessObjectStore().insertEntry(5, "orders", 0, "o1", Serializer.serialize(new HashMap<>(Map.of("n", 1))));

        // Only the listed field n is asked for, and the result is keyed by the entry id o1.
        assertEquals("{\"o1\":{\"n\":1}}", v8Instance.executeStringFunction("function run() {"
                + " return stringify(DataManager.queryBOs({applicationname: 'other', poolname: 'orders', fields: ['n']})); }", "run"));
    }

    @Test
    public void objectResultOfACalledFunctionIsReleasedBeforeTheRuntime() throws Exception {
        // The returned array and object are created inside V8; release at 470 and again in @After
        // must finish without an exception.
        v8Instance.executeVoidFunction("function run(n) { return [n, {n: n}]; }", "run", Arrays.asList(1));
        v8Instance.release();
    }

    @Test
    public void dataManagerWritesQueueEntriesThatReadBackAndUploadWithTheirData() throws Exception {
        v8Instance.executeVoidFunction("function run() { DataManager.writeQueueEntry('orders', 3, 'created', 'order', {id: 7}, 'o-7');"
                + " DataManager.writeQueueEntry('orders', 4, 'created', 'order', {id: 8}, 'o-8'); }", "run");

        // Only the entry for queue 3 and id o-7 matches, so the count is 1.
        assertEquals(1, CloudManager.getInstance().getCloudSettings().getQueueStore().countEntries(0, "orders", 3, "o-7", "created", "order"));
        List<Object> stored = new ArrayList<>();
        // getAllQueueUploadEntries goes through ClientApiModule as JS would, and only each entry's
        // data map is kept, in the order returned.
        for (Object entry : (List<?>) TestApp.call("DataManager", 2, "getAllQueueUploadEntries", Map.of())) {
            stored.add(((Map<?, ?>) entry).get("data"));
        }
        assertEquals(Arrays.asList(Map.of("id", 7), Map.of("id", 8)), stored);
        // startSync succeeds with a null value; a failure would reach here as an exception thrown
        // by TestApp.call.
        assertNull(TestApp.call("SyncManager", 2, "startSync", Map.of()));
        List<Object> uploaded = new ArrayList<>();
        for (SyncEndpoint.Item item : server.getSync().getQueueUploads()) {
            uploaded.add(Serializer.deserialize(item.data));
        }
        // The deserialized data the server received must equal the stored data, in the same order.
        assertEquals(stored, uploaded);
    }
}
