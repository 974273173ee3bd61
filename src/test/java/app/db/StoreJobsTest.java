/*
 * Exercises the per-user stores that CloudManager's settings hand out after a real login against
 * an in-process CloudServer. Database files and directories are named per user, so logging out and
 * in as carol switches every store to her data while the global databases stay. Bundle writes go
 * to a pending area until commitBundle makes them live and clears them. Scoped resets and clearAll
 * remove one kind of data or all of it, and the stores keep accepting writes afterwards. Backups
 * copy chosen pool types into a directory per name and timestamp, and restoring one takes effect
 * after the user logs in again.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

import com.ixlalix.operations.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.blob.BlobRequestType;
import app.cloud.CloudManager;
import app.model.BackupLocation;
import app.model.BoQuery;
import app.model.BundleType;
import app.model.CleanupScope;
import app.model.ContextScope;
import app.model.FlowBundle;
import app.model.Listener;
import app.model.ListenerEntry;
import app.model.LogAction;
import app.model.LogLevel;
import app.model.LogRecord;
import app.model.ModuleType;
import app.model.NamedField;
import app.model.PoolType;
import app.model.TargetTrigger;
import app.model.ThingKeysSelection;
import app.model.ThingSelection;
import server.CloudServer;
import util.Serializer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The stores as the running app hands them out, after bob logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    /**
     * In-process cloud that knows bob and carol; started before each test and stopped after it.
     */
    private CloudServer server;
    private CloudManager cloud;
    /**
     * Obtained before login. Later assertions made after logging in as carol show that this same
     * object then serves carol's databases.
     */
    private StoreManager stores;

    @Before
    public void startAppAndLogIn() throws Exception {
        server = new CloudServer();
        server.addUser("bob", "pw");
        server.addUser("carol", "pw");
        // storeCloud runs before TestApp.start, so the Local Cloud entry exists by the time the
        // app starts.
        TestApp.storeCloud("Local Cloud", server.start());
        TestApp.start();
        cloud = CloudManager.getInstance();
        stores = cloud.getCloudSettings();
        // bob logs in on device DEV-1; every test starts with bob's per-user databases in use.
        cloud.getLoginManager().login(null, "bob", "pw", false, false, "DEV-1", "Pixel", null);
    }

    @After
    public void stopCloud() {
        server.stop();
    }

    /**
     * Reads the whole file and decodes it with the platform's default charset.
     */
    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Every bundle here is application 1, name b, saved with the same fixed arguments; only the
     * version and content vary. One of those fixed arguments makes it the auto-start bundle, since
     * a later test expects getAutoStartBundle to return b.
     */
    private void saveBundle(String version, Map<String, Listener> listeners, Map<String, TargetTrigger> triggers, FlowBundle flow,
            List<ListenerEntry> entries) throws StoreException {
        stores.getBundleStore().saveBundle(true, 1, "b", BundleType.BUNDLE, null, true, (short) 5, true, "Title", version, null,
                null, listeners, triggers, flow, entries);
    }

    /**
     * Registers application 1 as shop and creates pool orders, whose single field name is also its
     * key, with dataType 3 as given. The 7 passed here is the number in the table name
     * BusinessObjectEntry#1#7 that the join test writes its column against.
     */
    private void createOrdersPool() throws StoreException {
        Map<String, Object> field = new HashMap<>();
        field.put("name", "name");
        field.put("dataType", 3);
        field.put("key", new ArrayList<>(Arrays.asList("name")));
        TreeMap<Short, NamedField> fields = new TreeMap<>();
        fields.put((short) 1, new NamedField(Serializer.serialize(field)));
        stores.getIdMapStore().setIdFor(1, "shop");
        stores.getBusinessObjectStore().insertPoolMetadata(1, 7, "orders", false, Collections.singletonMap(1, "g"), fields, null);
    }

    /**
     * Inserts into pool orders of application 1, with the serialized map as the value. A second
     * insert with an existing key replaces the first: after three inserts over two keys, count(*)
     * is 2.
     */
    private void insertOrder(String key, String name) throws StoreException {
        HashMap<String, Object> value = new HashMap<>();
        value.put("name", name);
        stores.getBusinessObjectStore().insertEntry(1, "orders", 0, key, Serializer.serialize(value));
    }

    /**
     * Builds a query on pool orders with only key, selected fields, selection and group-by set;
     * every other part stays null.
     */
    private static BoQuery query(String key, String[] fields, String selection, String groupBy) {
        return new BoQuery(null, "orders", null, key, null, fields, null, selection, null, groupBy, null, null, null, null);
    }

    @Test
    public void globalDatabasesAtStartAndEachUsersOwnDatabasesAfterLogin() throws Exception {
        // The parent of any database path is the app's databases directory, which holds the
        // version files, the global databases and the per-user databases.
        File databases = RuntimeEnvironment.getApplication().getDatabasePath("x").getParentFile();
        // trim drops any line end after the stored version number.
        assertEquals("1", text(new File(databases, "MobileUser.db-ver")).trim());
        assertTrue(new File(databases, "GlobalProperties.db").exists());
        // Per-user databases are named user#Pool.db in that same directory.
        assertEquals(new File(databases, "bob#BusinessObject.db").getPath(), stores.getDataStoragePaths(PoolType.BUSINESSOBJECTS).getDatabasePath());
        // Written as bob, so that reading it back as carol shows whether context data is kept per
        // user.
        stores.getContextStore().setGlobalContextData("k", "bob's");

        cloud.logout();
        cloud.getLoginManager().login(null, "carol", "pw", false, false, "DEV-1", "Pixel", null);

        // After the switch, the same store object resolves carol's own database files.
        assertTrue(stores.getDataStoragePaths(PoolType.APPLICATIONDATA).getDatabasePath().endsWith("carol#ApplicationData.db"));
        assertNull(stores.getContextStore().getGlobalContextData("k"));
    }

    @Test
    public void userStoreKeepsOneRowPerUserName() throws Exception {
        UserStore users = stores.getUserStore();
        // The second save for the same name overwrites every column, including setting the token
        // to null.
        users.saveUser("dave", "h1", "t1", true, true, 1L);
        users.saveUser("dave", "h2", null, false, false, 2L);

        assertEquals("h2", users.getUser("dave").getPassword());
        assertNull(users.getUser("dave").getToken());
        assertFalse(users.getUser("dave").isAutoLogin());
        // dave counts once despite two saves; the other row comes from the login in setUp.
        assertEquals(2, users.listUsers().size());
        // A null name returns null rather than throwing.
        assertNull(users.getUser(null));
    }

    @Test
    public void settingsReturnWhatWasStoredOrTheDefault() throws Exception {
        SettingsStore settings = stores.getSettingsStore();
        // Each type is kept under its own key. The default passed to each getter is returned only
        // when the key is missing, as the last check shows.
        settings.putString("s", "v");
        settings.putBoolean("b", true);
        settings.putInt("i", 3);
        settings.putLong("l", 4L);
        settings.putStringArray("a", new String[] { "x", "y" });

        assertEquals("v", settings.getString("s", null));
        assertTrue(settings.getBoolean("b", false));
        assertEquals(Integer.valueOf(3), settings.getInt("i", null));
        assertEquals(Long.valueOf(4), settings.getLong("l", null));
        assertArrayEquals(new String[] { "x", "y" }, settings.getStringArray("a", null));
        assertEquals("d", settings.getString("missing", "d"));
    }

    @Test
    public void transactionsCommitOrDiscardTheirWrites() throws Exception {
        createOrdersPool();
        stores.beginUserTransaction();
        // Only one user transaction may be open at a time; a second begin throws StoreException
        // while the first is still open.
        assertThrows(StoreException.class, stores::beginUserTransaction);
        // k1 is written inside the transaction that is rolled back, so it never becomes visible;
        // k2 is written in the next one, which commits.
        insertOrder("k1", "Ann");
        stores.rollbackUserTransaction();
        stores.beginUserTransaction();
        insertOrder("k2", "Bea");
        stores.commitUserTransaction();
        // Common transactions work the same way for the id map: depot is rolled back and office is
        // committed.
        stores.beginCommonTransaction();
        stores.getIdMapStore().setIdFor(2, "depot");
        stores.rollbackCommonTransaction();
        stores.beginCommonTransaction();
        stores.getIdMapStore().setIdFor(3, "office");
        stores.commitCommonTransaction();

        assertNull(stores.getBusinessObjectStore().queryBO(1, query("k1", null, null, null)));
        assertNotNull(stores.getBusinessObjectStore().queryBO(1, query("k2", null, null, null)));
        assertNull(stores.getIdMapStore().getIdFor("depot"));
        assertEquals(Integer.valueOf(3), stores.getIdMapStore().getIdFor("office"));
    }

    @Test
    public void committingABundleMakesItsPendingCatalogueLive() throws Exception {
        // One serialized map with startStep scan serves as both the trigger's payload and the
        // flow.
        HashMap<String, Object> flow = new HashMap<>();
        flow.put("startStep", "scan");
        saveBundle("1.0", Collections.singletonMap("onScan", new Listener("onScan", "b", new byte[] { 1 })),
                Collections.singletonMap("done", new TargetTrigger("done", Serializer.serialize(flow))), new FlowBundle(Serializer.serialize(flow)),
                Collections.singletonList(new ListenerEntry(1, "b", 7, true, false, "run()", false)));
        stores.getModuleStore().saveModule(true, 1, "b", "m", null, ModuleType.MODULE, (short) 0, null, null, null, null, null);
        BundleStore items = stores.getBundleStore();
        // Before the commit the saved bundle is only pending, so getBundle finds nothing.
        assertNull(items.getBundle(1, "b"));

        // commitBundle makes the bundle live together with its module, listener, trigger, flow and
        // update-listener entry, and clears the pending copy.
        stores.commitBundle(1, "b");

        assertEquals("1.0", items.getBundle(1, "b").getVersion());
        assertEquals(ModuleType.MODULE, stores.getModuleStore().getStoredModule(1, "b", "m").getModuleType());
        assertArrayEquals(new byte[] { 1 }, items.getListener(1, "b", "onScan").getContextInputs());
        assertEquals("done", items.listTriggers(1, "b").get(0).getTriggerName());
        assertEquals("scan", items.getFlow(1, "b").getStartStep());
        // getUpdateListeners groups entries by the number given to ListenerEntry, here 7.
        assertEquals("run()", items.getUpdateListeners().get(7).get(0).getScript());
        assertEquals("b", items.getAutoStartBundle().getBundleName());
        assertFalse(items.hasPendingBundle(1, "b"));
    }

    @Test
    public void bundleCommitAddsAndRemovesItsPendingFiles() throws Exception {
        BundleFileStore files = stores.getBundleFileStore();
        saveBundle("1.0", null, null, null, null);
        // index.js is added with true and written with its three bytes, and getExecutableFile
        // later returns it. img/a.png is only marked as added, with no content written.
        files.markAdded(1, "b", "index.js", true);
        files.writeBytes(1, "b", "index.js", "abc".getBytes(), 3, true);
        files.markAdded(1, "b", "img/a.png", false);
        stores.commitBundle(1, "b");
        assertEquals("abc", text(files.getFileAt(1, "b", "index.js")));
        assertTrue(files.exists(1, "b", "img/a.png"));

        // Saving version 1.1 gives a pending bundle again, so that the removal of img/a.png can be
        // committed.
        saveBundle("1.1", null, null, null, null);
        files.markRemoved(1, "b", "img/a.png");
        stores.commitBundle(1, "b");

        assertFalse(files.exists(1, "b", "img/a.png"));
        assertEquals("index.js", files.getExecutableFile(1, "b").getFilename());
        // Only index.js matches the two suffixes now, and the commit has removed the pending
        // directory 1/b.
        assertEquals(1, files.listFiles(1, "b", new String[] { ".js", ".png" }).size());
        assertFalse(new File(files.getPendingRootPath(), "1/b").exists());
    }

    @Test
    public void businessObjectPoolsAreQueriedCountedAndDeleted() throws Exception {
        createOrdersPool();
        insertOrder("k1", "Ann");
        insertOrder("k2", "Bea");
        insertOrder("k2", "Bob");
        BusinessObjectStore pools = stores.getBusinessObjectStore();

        // queryBO returns the deserialized value map, while queryBOWithSelectedColumns returns
        // only the named columns. k2 holds Bob because the later insert replaced Bea.
        assertEquals("Ann", ((Map<?, ?>) pools.queryBO(1, query("k1", null, null, null))).get("name"));
        assertEquals("Bob", pools.queryBOWithSelectedColumns(1, query("k2", new String[] { "name" }, null, null)).get("name"));
        // The selection is an SQL condition on the pool's fields; exactly one entry is named Ann.
        assertEquals(1, pools.queryBOsWithSelectedColumns(1, query(null, new String[] { "name" }, "name = 'Ann'", null)).size());
        // Grouping by name gives one row per name, Ann and Bob.
        assertEquals(2, pools.queryBOs(1, query(null, null, null, "name")).size());
        assertEquals(1, pools.countEntries(1, new ThingSelection(null, "orders", null, "name = ?", new String[] { "Bob" })));
        // count(*) over the pool is 2 after three inserts, because the second k2 replaced the
        // first.
        assertEquals(Double.valueOf(2), pools.queryNumericValue(1, new ThingKeysSelection(null, "orders", null, "count(*)", null, null, null)));
        // listPools reports the application name registered through setIdFor in createOrdersPool.
        assertEquals("shop", pools.listPools(CleanupScope.CURRENTUSER, true, true).get(0).getApplicationName());

        // Deleting k1 by key leaves only k2 in the pool.
        pools.deleteEntry(1, "orders", 0, "k1");
        assertEquals(1, pools.countEntries(1, new ThingSelection(null, "orders", null, null, null)));
    }

    @Test
    public void filteredBusinessObjectQueriesReturnOnlyTheMatchingEntries() throws Exception {
        createOrdersPool();
        insertOrder("k1", "Ann");
        insertOrder("k2", "Bob");
        BusinessObjectStore pools = stores.getBusinessObjectStore();

        // The selected column is written against the table BusinessObjectEntry#1#7, whose numbers
        // are the application and pool from createOrdersPool. The result names it orders.name,
        // pool before field.
        Map<String, Map<String, Object>> columns = pools.joinQueryBOsWithSelectedColumns(1, new BoQuery(null, "orders", null, null, null, null, null,
                "name = ?", new String[] { "Bob" }, null, null, null, null, new String[] { "\"BusinessObjectEntry#1#7\".name" }));
        Map<String, Object> values = pools.joinQueryBOs(1, new BoQuery(null, "orders", null, null, null, null, null,
                "name = ?", new String[] { "Ann" }, null, null, null, null, null));

        // Both join results are keyed by entry key. joinQueryBOs nests each value map under the
        // pool name, so Ann is reached through k1 and then orders.
        assertEquals(Collections.singletonMap("k2", Collections.singletonMap("orders.name", "Bob")), columns);
        assertEquals(Collections.singleton("k1"), values.keySet());
        assertEquals("Ann", ((Map<?, ?>) ((Map<?, ?>) values.get("k1")).get("orders")).get("name"));
    }

    @Test
    public void blobStoreKeepsMetadataRequestsAndFiles() throws Exception {
        BlobStore blobs = stores.getBlobStore();
        // Bytes are written under the temporary name a.jpg#temp#, and commitFile turns it into
        // a.jpg; the final file check at the end of the test shows the committed name.
        blobs.createFile(1, "photos", "day1", "a.jpg#temp#");
        blobs.appendBytes(1, "photos", "day1", "a.jpg#temp#", "jpg".getBytes(), 3);
        blobs.commitFile(1, "photos", "day1", "a.jpg#temp#");
        blobs.saveBlobMetadata(1, "photos", "day1", "a.jpg", "image/jpeg", Collections.singletonMap("by", "bob"), null, 5L);
        blobs.saveBlobRequest(BlobRequestType.UPLOAD, 1, "photos", "day1", "a.jpg", 1);
        // A second upload request for the same file still counts once below, so repeated requests
        // for one file do not add up.
        blobs.saveBlobRequest(BlobRequestType.UPLOAD, 1, "photos", "day1", "a.jpg", 2);
        blobs.saveBlobRequest(BlobRequestType.DELETE, 1, "photos", "day1", "b.jpg", 0);

        // anBn is the Base64 form of the three bytes jpg.
        assertEquals("anBn", blobs.getBlob(1, "photos", "day1", "a.jpg", true).getBase64Data());
        assertEquals("bob", blobs.getBlobMetadata(1, "photos", "day1", "a.jpg").getMetadata().get("by"));
        // The folder argument day is not the exact folder day1, yet its request is counted, so
        // this count does not require an exact folder match.
        assertEquals(1, blobs.countBlobRequests(BlobRequestType.UPLOAD, 1, "photos", "day"));
        // With all filters null except the application, the first request listed is the upload for
        // a.jpg.
        assertEquals("a.jpg", blobs.queryBlobRequests(null, 1, null, null, null).get(0).getFilename());
        assertTrue(new File(blobs.getRootPath(), "1/photos/day1/a.jpg").isFile());
        blobs.saveBlobRequest(BlobRequestType.DOWNLOAD, 1, "photos", "day1", "b.jpg", 0);
        // Three request types on two files have been saved, yet the untyped count is 2.
        assertEquals(2, blobs.countBlobRequests(null, 1, "photos", "day"));
    }

    @Test
    public void queueInsertOrUpdateReusesTheEntryWhileInsertAddsOne() throws Exception {
        QueueStore queue = stores.getQueueStore();
        // A last flag of false updates the entry with the same key, so v1 is replaced. True adds a
        // new entry even though k already exists.
        queue.saveEntry(1, "q", "k", 0, null, "t", "v1", false);
        queue.saveEntry(1, "q", "k", 0, null, "t", "v2", false);
        assertEquals(1, queue.countEntries(1, "q", null, null, null, null));
        queue.saveEntry(1, "q", "k", 0, null, "t", "v3", true);

        List<app.model.QueueEntry> entries = queue.queryEntries(1, "q", null, "k", null, null, null);
        assertEquals(2, entries.size());
        // The first entry returned holds v2, the value of the update.
        assertEquals("v2", Serializer.deserialize(entries.get(0).getData()));
        queue.deleteEntry(entries.get(0).getCmdId());
        // With every filter null, deleteEntries empties queue q of application 1, leaving no
        // entries for the application.
        queue.deleteEntries(1, "q", null, null, null, false);
        assertEquals(0, queue.countByApplicationIds(Collections.singleton(1)));
    }

    @Test
    public void contextDataIsClearedByScope() throws Exception {
        ContextStore context = stores.getContextStore();
        // Context data is kept at four levels: global, application, bundle and module.
        context.setGlobalContextData("g", 42);
        context.setApplicationContextData(1, "a", "app");
        context.setBundleContextData(1, "b", "k", "bundle");
        context.setModuleContextData(1, "b", "m", "k", "module");
        context.setModuleContextData(1, "c", "m", "k", "other bundle");
        assertEquals(42, context.getGlobalContextData("g").getValue());

        // CURRENTBUNDLE removes bundle b's own data and its modules' data, but not module data
        // under bundle c.
        context.clearEntries(1, "b", null, CleanupScope.CURRENTBUNDLE, ContextScope.ALL);
        assertNull(context.getBundleContextData(1, "b", "k"));
        assertNull(context.getModuleContextData(1, "b", "m", "k"));
        assertNotNull(context.getModuleContextData(1, "c", "m", "k"));
        // CURRENTAPPLICATION removes everything of application 1, including what the bundle scope
        // left, but not global data.
        context.clearEntries(1, null, null, CleanupScope.CURRENTAPPLICATION, ContextScope.ALL);
        assertNull(context.getApplicationContextData(1, "a"));
        assertNull(context.getModuleContextData(1, "c", "m", "k"));
        assertNotNull(context.getGlobalContextData("g"));
        context.deleteGlobalContextData("g");
        assertNull(context.getGlobalContextData("g"));
    }

    @Test
    public void errorLogPagesByTimestampCountsBySeverityAndDeletesUpToAKey() throws Exception {
        ErrorLogStore log = stores.getErrorLogStore();
        // Timestamps 10, 20, 20 and 30, spread over applications 1 and 2.
        log.insert(1, 10L, null, "a", "st", null, LogLevel.ERROR, LogAction.EXECUTE);
        log.insert(1, 20L, null, "b", "st", null, LogLevel.WARNING, LogAction.EXECUTE);
        log.insert(2, 20L, null, "c", "st", null, LogLevel.WARNING, LogAction.EXECUTE);
        log.insert(1, 30L, null, "d", "st", null, LogLevel.ERROR, LogAction.EXECUTE);

        // Asking for 2 returns three records ending with c. b and c share timestamp 20, so the
        // page is cut by timestamp rather than by row count.
        List<LogRecord> page = log.listErrors(null, 2);
        assertEquals(3, page.size());
        assertEquals("c", page.get(2).getOtherKey());
        // Both warnings count when no application is given; the error count for application 1
        // finds a and d.
        assertEquals(2, log.countErrors(null, LogLevel.WARNING));
        assertEquals(2, log.countErrors(1, LogLevel.ERROR));
        // Deleting up to c's key removes a, b and c, leaving d first.
        log.deleteErrors(page.get(2).getKey());
        assertEquals("d", log.listErrors(null, null).get(0).getOtherKey());
    }

    @Test
    public void pushMessagesArePoppedAndDeleted() throws Exception {
        // Rows are inserted directly into the application-data database: timestamps 1 and 2 for id
        // 1, timestamp 3 for id 2, each with a serialized body.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(stores.getDataStoragePaths(PoolType.APPLICATIONDATA).getDatabasePath(), null, 0);
        for (long timestamp = 1; timestamp <= 3; timestamp++) {
            db.execSQL("INSERT INTO PushMessage VALUES (?, ?, ?)", new Object[] { timestamp == 3 ? 2 : 1, timestamp, Serializer.serialize("m") });
        }
        db.close();
        PushMessageStore messages = stores.getPushMessageStore();

        messages.deletePushMessage(1, 1L);
        // After the timestamp-1 row is deleted, pop returns the timestamp-2 row and removes it, so
        // the following get finds nothing for id 1.
        assertEquals(Long.valueOf(2), messages.popPushMessages(1).get(0).getTimestamp());
        assertTrue(messages.getPushMessages(1).isEmpty());
        // deletePushMessages removes every message for id 2 at once.
        messages.deletePushMessages(2);
        assertTrue(messages.getPushMessages(2).isEmpty());
    }

    @Test
    public void registryAndPreferencesMapPerApplication() throws Exception {
        IdMapStore registry = stores.getIdMapStore();
        // Setting a second name for id 5 replaces the first, so each id has one name and the old
        // name no longer resolves.
        registry.setIdFor(5, "shop");
        registry.setIdFor(5, "store");
        PreferenceStore preferences = stores.getPreferenceStore();
        // Preferences are keyed by application and name, so x in application 1 and x in
        // application 2 are separate entries.
        preferences.setPreferenceLong(1, "x", 5L);
        preferences.setPreferenceBoolean(2, "x", true);

        assertEquals(Integer.valueOf(5), registry.getIdFor("store"));
        assertNull(registry.getIdFor("shop"));
        assertEquals("store", registry.getNameFor(5));
        assertEquals(Long.valueOf(5), preferences.getPreferenceLong(1, "x", null));
        // A name never set returns the given default, here 9.
        assertEquals(Long.valueOf(9), preferences.getPreferenceLong(2, "y", 9L));
        assertTrue(preferences.getPreferenceBoolean(2, "x", false));
    }

    @Test
    public void wipesRemoveExactlyTheirScopeAndTheStoresKeepWorking() throws Exception {
        createOrdersPool();
        insertOrder("k1", "Ann");
        stores.getContextStore().setGlobalContextData("g", 1);
        stores.getErrorLogStore().insert(1, 1L, null, "a", "st", null, LogLevel.ERROR, LogAction.EXECUTE);
        saveBundle("1.0", null, null, null, null);
        stores.commitBundle(1, "b");

        // Each reset removes one kind of data for the current user. Context goes first while
        // business objects stay, then business objects, then application data, and finally
        // everything including the error log.
        stores.resetCurrentUserContextData();
        assertNull(stores.getContextStore().getGlobalContextData("g"));
        assertNotNull(stores.getBusinessObjectStore().queryBO(1, query("k1", null, null, null)));
        stores.resetCurrentUserBusinessObjectData();
        assertTrue(stores.getBusinessObjectStore().listPools(CleanupScope.CURRENTUSER, true, true).isEmpty());
        assertNotNull(stores.getBundleStore().getBundle(1, "b"));
        stores.resetCurrentUserApplicationData();
        assertNull(stores.getBundleStore().getBundle(1, "b"));
        // Application data includes the id map, so the name shop registered by createOrdersPool is
        // gone too.
        assertNull(stores.getIdMapStore().getIdFor("shop"));
        // The error log survives the application-data reset and is cleared only by the full reset.
        assertEquals(1, stores.getErrorLogStore().countErrors(null, null));
        stores.resetCurrentUserAllData();
        assertEquals(0, stores.getErrorLogStore().countErrors(null, null));

        // After the full reset the stores still accept a new bundle and its commit.
        saveBundle("2.0", null, null, null, null);
        stores.commitBundle(1, "b");
        assertEquals("2.0", stores.getBundleStore().getBundle(1, "b").getVersion());
        // clearAll also removes the saved users, bob included.
        stores.clearAll();
        assertTrue(stores.getUserStore().listUsers().isEmpty());
    }

    @Test
    public void wipingAllUsersRemovesEachUsersOwnFiles() throws Exception {
        // Files are created while carol is logged in and her roots are captured first. clearAll
        // then runs as bob and must still reach carol's blob and pending-bundle directories.
        cloud.logout();
        cloud.getLoginManager().login(null, "carol", "pw", false, false, "DEV-1", "Pixel", null);
        File carolsBlobs = new File(stores.getBlobStore().getRootPath());
        File carolsPendingBundles = new File(stores.getBundleFileStore().getPendingRootPath());
        stores.getBlobStore().createFile(1, "photos", "day1", "a.jpg");
        stores.getBundleFileStore().markAdded(1, "b", "index.js", false);
        cloud.logout();
        cloud.getLoginManager().login(null, "bob", "pw", false, false, "DEV-1", "Pixel", null);

        stores.clearAll();

        assertFalse(new File(carolsBlobs, "1/photos/day1/a.jpg").exists());
        assertFalse(new File(carolsPendingBundles, "1/b").exists());
    }

    @Test
    public void storageLocationsPerPoolType() throws Exception {
        // Application data keeps its bundle files in a directory ending #bundles, and blobs in a
        // directory ending blobs. Error logs have no directory, and a null pool type gives null.
        assertTrue(stores.getDataStoragePaths(PoolType.APPLICATIONDATA).getSecondDirectoryPath().endsWith("#bundles"));
        assertTrue(stores.getDataStoragePaths(PoolType.BLOBSTORAGE).getFirstDirectoryPath().endsWith("blobs"));
        assertNull(stores.getDataStoragePaths(PoolType.ERRORS).getFirstDirectoryPath());
        assertNull(stores.getDataStoragePaths(null));
    }

    @Test
    public void aBackupLeavesOutOtherUsersDatabaseFiles() throws Exception {
        File databases = RuntimeEnvironment.getApplication().getDatabasePath("x").getParentFile();
        // A journal file named for carol sits beside bob's databases.
        Files.write(new File(databases, "carol#ApplicationData.db-journal").toPath(), "carol's".getBytes());

        // SANDBOX backups land under the app's files directory in backups, then the backup name,
        // then the timestamp. The copied database is named without its user# prefix.
        cloud.getBackupStore().createBackup(BackupLocation.SANDBOX, "daily", 1700000001000L, null, Collections.singletonList(PoolType.APPLICATIONDATA));

        File backupDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "backups/daily/1700000001000");
        assertTrue(new File(backupDir, "ApplicationData.db").exists());
        // carol's journal was not copied, even though its stripped name would match bob's
        // application-data files.
        assertFalse(new File(backupDir, "ApplicationData.db-journal").exists());
    }

    @Test
    public void backupsAreWrittenListedRestoredPrunedAndDeleted() throws Exception {
        app.cloud.BackupStore backups = cloud.getBackupStore();
        List<PoolType> types = Arrays.asList(PoolType.APPLICATIONDATA, PoolType.BLOBSTORAGE);
        stores.getIdMapStore().setIdFor(1, "shop");
        // This first backup records the name shop; the map argument is passed along with it.
        backups.createBackup(BackupLocation.SANDBOX, "daily", 1700000001000L, Collections.singletonMap("n", "x"), types);
        stores.getIdMapStore().setIdFor(1, "changed");
        // With a limit of 1, creating the second backup prunes the first, so only the backup with
        // timestamp 1700000002000 is listed.
        backups.setMaxBackups(1);
        backups.createBackup(BackupLocation.SANDBOX, "daily", 1700000002000L, null, types);

        List<Map<String, Object>> listed = backups.listBackups(BackupLocation.SANDBOX, "daily");
        assertEquals(1, listed.size());
        assertEquals(1700000002000L, listed.get(0).get("backupTimestamp"));
        assertTrue(backups.listAllBackups(null).containsKey("daily"));
        File backupDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "backups/daily/1700000002000");
        assertTrue(new File(backupDir, "ApplicationData.db").exists());

        stores.getIdMapStore().setIdFor(1, "later");
        // A null timestamp restores the newest backup, which holds changed. The result is checked
        // after logging out and back in as bob.
        backups.restoreBackup(BackupLocation.SANDBOX, "daily", null, types);
        cloud.logout();
        cloud.getLoginManager().login(null, "bob", "pw", false, false, "DEV-1", "Pixel", null);
        assertEquals("changed", stores.getIdMapStore().getNameFor(1));

        backups.deleteBackup(BackupLocation.SANDBOX, "daily", 1700000002000L);
        assertTrue(backups.listBackups(BackupLocation.SANDBOX, "daily").isEmpty());
        backups.deleteBackups(BackupLocation.SANDBOX, "daily");
        // deleteBackups removes the whole daily directory, not only the backups listed in it.
        assertFalse(new File(backupDir.getParentFile().getPath()).exists());
    }

    @Test
    public void restoreWithoutATimestampTakesTheNewestBackup() throws Exception {
        app.cloud.BackupStore backups = cloud.getBackupStore();
        List<PoolType> types = Collections.singletonList(PoolType.APPLICATIONDATA);
        stores.getIdMapStore().setIdFor(1, "older");
        backups.createBackup(BackupLocation.SANDBOX, "daily", 1700000001000L, null, types);
        stores.getIdMapStore().setIdFor(1, "newer");
        backups.createBackup(BackupLocation.SANDBOX, "daily", 1700000002000L, null, types);
        stores.getIdMapStore().setIdFor(1, "later");

        // With two backups and a null timestamp, restore picks 1700000002000, the one taken while
        // the name was newer.
        backups.restoreBackup(BackupLocation.SANDBOX, "daily", null, types);
        cloud.logout();
        cloud.getLoginManager().login(null, "bob", "pw", false, false, "DEV-1", "Pixel", null);
        assertEquals("newer", stores.getIdMapStore().getNameFor(1));
    }
}
