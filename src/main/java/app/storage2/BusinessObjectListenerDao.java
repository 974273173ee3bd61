/*
 * Stores listener entries, target listeners, target triggers, configurations and flow data in
 * SQLite, keyed by application id and component. Each kind has a permanent and a temporary table,
 * and the boolean flag passed to most methods picks between them. The constructor creates every
 * table and rebuilds the entry table if it lacks emitEvents, so a new instance is ready to use at
 * once. Save methods write with SQLiteDatabase.replace, delete methods remove rows by application
 * id and bundle name, and read methods turn cursor rows back into model objects, closing the
 * cursor on every path. Database and decoding failures in these methods are rethrown as
 * StoreException.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.ResettableStore;
import app.db.StoreException;
import db.DbUtils;
import app.model.BundleConfiguration;
import app.model.ComponentNames;
import app.model.ComponentType;
import app.model.ConfigValue;
import app.model.FlowBundle;
import app.model.Listener;
import app.model.ListenerEntry;
import app.model.TargetTrigger;
import app.schema.ConfigTable;
import app.schema.EntryTable;
import app.schema.FlowTable;
import app.schema.TargetListenerTable;
import app.schema.TargetTriggerTable;
import util.Serializer;
import util.StringUtils;

public abstract class BusinessObjectListenerDao implements ResettableStore {

  /**
   * Handle shared by every method. It is set once in the constructor and is protected so
   * subclasses can reach it.
   */
  protected SQLiteDatabase database;
  private final String tag = BusinessObjectListenerDao.class.getSimpleName();

  /**
   * Order matters: tables are created first so that the column check inspects an existing entry
   * table. The rebuild then runs only when emitEvents is missing.
   */
  public BusinessObjectListenerDao(SQLiteDatabase sqLiteDatabase) {
    this.database = sqLiteDatabase;
    createTables();
    // Rebuild the entry table when it lacks the emitEvents column
    boolean exists = DbUtils.hasColumns(this.database, "BusinessObjectEntryChangeListener", new String[] { "emitEvents" });
    if(!exists) {
      createEntryTable();
    }
  }

  /**
   * Gives DbUtils.rebuildTable the permanent entry table's create statement and seven column
   * names; emitEvents is not among them. Only the non-temporary entry table is rebuilt here.
   */
  private void createEntryTable() {
    DbUtils.rebuildTable(this.database, "BusinessObjectEntryChangeListener", EntryTable.createSql(false), new String[] {
      "applicationId",
      "componentKey",
      "bundlename",
      "poolId",
      "updateListener",
      "deleteListener",
      "script",
    });
  }

  /**
   * Runs the create statement for both variants of each of the five tables. createSql(true) builds
   * the variant that tableName(true) later selects. This method is private and runs only from the
   * constructor.
   */
  private void createTables() {
    this.database.execSQL(FlowTable.createSql(false));
    this.database.execSQL(FlowTable.createSql(true));
    this.database.execSQL(ConfigTable.createSql(false));
    this.database.execSQL(ConfigTable.createSql(true));
    this.database.execSQL(TargetListenerTable.createSql(false));
    this.database.execSQL(TargetListenerTable.createSql(true));
    this.database.execSQL(TargetTriggerTable.createSql(false));
    this.database.execSQL(TargetTriggerTable.createSql(true));
    this.database.execSQL(EntryTable.createSql(false));
    this.database.execSQL(EntryTable.createSql(true));
  }

  /**
   * Queries the permanent entry table with the given selection and groups rows by poolId, keeping
   * cursor order within each group. Example: rows with poolId 3, 5, 3 give {3: [first, third], 5:
   * [second]}. No matching rows give an empty map, not null.
   */
  private Map<Integer, List<ListenerEntry>> queryListenersByPool(String selection, String[] selectionArgs) throws StoreException {
    Cursor cursor = null;
    try {
      Map<Integer, List<ListenerEntry>> map = new HashMap<Integer, List<ListenerEntry>>();
      cursor = this.database.query("BusinessObjectEntryChangeListener", new String[] { "poolId", "applicationId", "componentKey", "updateListener", "deleteListener", "script", "emitEvents" }, selection, selectionArgs, null, null, null);
      while (cursor.moveToNext()) {
        List<ListenerEntry> list;
        Integer integer = cursor.getInt(0);
        // A NULL script stays null. Otherwise the blob is deserialized to byte[] and decoded with
        // the platform default charset, which mirrors script.getBytes() in insertListenerEntry.
        // The bundle name is not selected, so it is not filled in from the row.
        ListenerEntry listenerEntry = new ListenerEntry(Integer.valueOf(cursor.getInt(1)), cursor.getString(2), integer, DbUtils.toBoolean(cursor.getInt(3)), DbUtils.toBoolean(cursor.getInt(4)), cursor.isNull(5) ? null : new String((byte[])Serializer.deserialize(cursor.getBlob(5))), DbUtils.toBoolean(cursor.getInt(6)));
        if (map.containsKey(integer)) {
          list = map.get(integer);
        } else {
          list = new ArrayList();
          map.put(integer, list);
        } 
        list.add(listenerEntry);
      } 
      return map;
    } catch (Exception exception) {
      // This wraps any failure, including a cast error from a blob that does not deserialize to
      // byte[], so callers see only StoreException.
      throw new StoreException(exception);
    } finally {
      if (cursor != null)
        cursor.close(); 
    } 
  }

  /**
   * Writes one row to the chosen entry table. Because replace is used, a row that conflicts with
   * an existing one on a unique constraint replaces it instead of failing. Boolean flags are
   * stored through DbUtils.toInt, and the readers compare against the same encoding.
   */
  private void insertListenerEntry(boolean tmp, Integer appID, String componentKey, String bundleName, Integer poolID, boolean updateListenr, boolean deleteListener, String script, boolean emitEvents) throws StoreException {
    ContentValues values = new ContentValues();
    try {
      values.put("applicationId", appID);
      values.put("componentKey", componentKey);
      values.put("bundlename", bundleName);
      values.put("poolId", poolID);
      values.put("updateListener", DbUtils.toInt(updateListenr));
      values.put("deleteListener", DbUtils.toInt(deleteListener));
      // A script that StringUtils.isEmpty accepts is stored as SQL NULL, and the readers turn NULL
      // into null. Such a script therefore reads back as null, not as an empty string.
      if (StringUtils.isEmpty(script)) {
        values.putNull("script");
      } else {
        values.put("script", Serializer.serialize(script.getBytes()));
      } 
      values.put("emitEvents",DbUtils.toInt(emitEvents));
      database.replace(EntryTable.tableName(tmp), null, values);
    } catch (Exception exception) {
      exception.printStackTrace();
      throw new StoreException(exception);
    } finally {
      // Runs on success and on failure, so the values are released either way.
      values.clear();
    } 
  }




  /**
   * Serializes the whole config map into one blob through BundleConfiguration, writing one row per
   * call. A second save for the same key replaces the earlier row rather than merging the maps.
   */
  public void saveConfigs( boolean tmp, Integer appID, String componentKey, String bundleName, Map<String, ConfigValue> configs) throws StoreException {
    ContentValues contentValues = new ContentValues();
    try {
      contentValues.put("componentKey",componentKey);
      contentValues.put("applicationId", appID);
      contentValues.put("bundlename", bundleName);
      contentValues.put("configs", (new BundleConfiguration(configs)).toBytes());
      this.database.replace(ConfigTable.tableName(tmp), null, contentValues);
    } catch (Exception e) {
      e.printStackTrace();
      throw new StoreException(e);
    } finally {
      contentValues.clear();
    }
  }

  public void saveFlowData(boolean tmp, Integer appID, String componentKey, String bundleName, FlowBundle flowData) throws StoreException {
    ContentValues v = new ContentValues();
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("insertOrUpdateFlow(");
    stringBuilder.append("bundlename=" + bundleName);
    stringBuilder.append(", componentKey=" + componentKey);
    stringBuilder.append(")");

    // A null flowData writes nothing and raises no error, so callers cannot tell a skipped save
    // from a successful one.
    if(flowData != null){
      try {
        v.put("componentKey",componentKey);
        v.put("applicationId",appID );
        v.put("bundlename", bundleName);
        v.put("data", flowData.toBytes());
        database.replace(FlowTable.tableName(tmp), null, v);
      } catch (Exception e) {
        throw new StoreException(e);
      } finally {
        v.clear();
      }
    }
  }

  /**
   * A null list does nothing. Each entry is written separately with its own componentKey and
   * bundle name. No transaction wraps the loop, so a failure partway leaves the earlier entries
   * stored.
   */
  public void saveListeners(boolean tmp, Integer appID, String component, List<ListenerEntry> listeners) throws StoreException {
    if (listeners != null) {
      for (ListenerEntry listenerEntry : listeners) {
        insertListenerEntry(
          tmp,
          appID,
          listenerEntry.getComponentKey(),
          listenerEntry.getBundleName(),
          listenerEntry.getPoolId(),
          listenerEntry.isUpdateListener(),
          listenerEntry.isDeleteListener(),
          listenerEntry.getScript(),
          listenerEntry.isEmitEvents()
        );
      }
    }
  }


  /**
   * Writes one row per map entry, named by the map key. All rows share the given component, bundle
   * name, application id and priority. The single ContentValues is reused, and the finally block
   * clears it so each iteration starts empty. A failure ends the loop with the earlier rows
   * already written.
   */
  public void saveTargetListeners( boolean tmp, Integer appId, String component, String bundleName, Short priority, Map<String, Listener> map) throws StoreException {
    ContentValues contentValues = new ContentValues();
    for(Map.Entry<String, Listener> entry : map.entrySet()){
      try {
        contentValues.put("name",entry.getKey());
        contentValues.put("componentKey",component);
        contentValues.put("bundlename", bundleName);
        contentValues.put("applicationId",appId );
        contentValues.put("priority", priority);
        contentValues.put("contextInputs", entry.getValue().getContextInputs());
        database.replace(TargetListenerTable.tableName(tmp), null, contentValues);
      } catch (Exception e) {
        throw new StoreException(e);
      } finally {
        contentValues.clear();
      }
    }
  }


  /**
   * Works like saveTargetListeners but without a priority column: one row per trigger, named by
   * its map key. contextOutputs is stored exactly as the trigger returns it.
   */
  public void saveTargetTriggers( boolean tmp, Integer appId, String component, String bundleName, Map<String, TargetTrigger> triggers) throws StoreException {
    ContentValues contentValues = new ContentValues();
    for(Map.Entry<String, TargetTrigger> entry : triggers.entrySet()){
      try {
        contentValues.put("name",entry.getKey());
        contentValues.put("componentKey",component);
        contentValues.put("applicationId",appId );
        contentValues.put("bundlename", bundleName);
        contentValues.put("contextOutputs", entry.getValue().getContextOutputs());
        database.replace(TargetTriggerTable.tableName(tmp), null, contentValues);
      } catch (Exception e) {
        throw new StoreException(e);
      } finally {
        contentValues.clear();
      }
    }
  }


  /**
   * Matches rows whose updateListener equals DbUtils.toInt(true) in string form, the same encoding
   * insertListenerEntry stores. Only the permanent table is read.
   */
  public Map<Integer, List<ListenerEntry>> getUpdateListeners() throws StoreException {
        return queryListenersByPool("updateListener = ?", new String[] { String.valueOf(DbUtils.toInt(true)) });
  }


  /**
   * Drops both variants of every table. No transaction is used, so a failure partway leaves the
   * earlier tables already dropped. The tables are recreated only when a new instance runs
   * createTables.
   */
  @Override
  public void dropTables() throws StoreException {
    try{
      this.database.execSQL(ConfigTable.dropSql(false));
      this.database.execSQL(ConfigTable.dropSql(true));
      this.database.execSQL(TargetListenerTable.dropSql(false));
      this.database.execSQL(TargetListenerTable.dropSql(true));
      this.database.execSQL(TargetTriggerTable.dropSql(false));
      this.database.execSQL(TargetTriggerTable.dropSql(true));
      this.database.execSQL(FlowTable.dropSql(false));
      this.database.execSQL(FlowTable.dropSql(true));
      this.database.execSQL(EntryTable.dropSql(false));
      this.database.execSQL(EntryTable.dropSql(true));

    }catch (Exception e){
      throw new StoreException(e);
    }
  }

  /**
   * Matches the componentKey argument against the bundlename column. getListenerEntries filters on
   * the componentKey column instead, so the two select rows by different columns.
   */
  public void deleteListenerEntries(boolean tmp, Integer appId, String componentKey) throws StoreException {
    try{
        this.database.delete(EntryTable.tableName(tmp),"applicationId = ? AND bundlename = ?", new String[]{String.valueOf(appId), componentKey });
    }catch (Exception e){
      throw new StoreException(e);
    }
  }

  /**
   * Removes the config rows whose bundlename equals the componentKey argument in the chosen table.
   * No matching row is not an error.
   */
  public void deleteConfigs(boolean tmp, Integer appID, String componentKey) throws StoreException {
    try{
      this.database.delete(ConfigTable.tableName(tmp),"applicationId = ? AND bundlename = ?",new String[] {String.valueOf(appID), componentKey });
    }catch (Exception e){
      throw new StoreException(e);
    }
  }

  /**
   * Removes flow rows by application id and bundlename in the chosen table. Zero matches pass
   * silently.
   */
  public void deleteFlowData(boolean tmp, Integer appID, String componentKey) throws StoreException {
    try{
      this.database.delete(FlowTable.tableName(tmp), "applicationId = ? AND bundlename = ?", new String[] { String.valueOf(appID), componentKey });
    }catch (Exception e){
      throw new StoreException(e);
    }
  }

  /**
   * Removes target listener rows by application id and bundlename in the chosen table.
   */
  public void deleteTargetListeners(boolean tmp, Integer appID, String componentKey) throws StoreException {
    try{
      this.database.delete(TargetListenerTable.tableName(tmp),"applicationId = ? AND bundlename = ?", new String[] { String.valueOf(appID), componentKey });
    }catch (Exception e){
      throw new StoreException(e);
    }
  }

  /**
   * Removes target trigger rows by application id and bundlename in the chosen table.
   */
  public void deleteTargetTriggers(boolean tmp, Integer appID, String componentKey) throws StoreException {
    try{
      this.database.delete(TargetTriggerTable.tableName(tmp), "applicationId = ? AND bundlename = ?", new String[] { String.valueOf(appID), componentKey });
    }catch (Exception e){
      throw new StoreException(e);
    }
  }

  /**
   * Reads entries for one application and componentKey from the chosen table. Application id and
   * key come from the parameters rather than the row, and no matches give an empty list.
   */
  public List<ListenerEntry> getListenerEntries(boolean tmp, Integer appID, String key) throws StoreException {
    List<ListenerEntry> list;
    Cursor cursor = null;
    try {
      list = new ArrayList();
      String[] selectionArgs = new String[] { String.valueOf(appID), key};
      cursor = this.database.query(EntryTable.tableName(tmp), new String[] { "poolId", "updateListener", "deleteListener", "script", "emitEvents" }, "applicationId = ? AND componentKey = ?", selectionArgs, null, null, null);
      while (cursor.moveToNext()) {
        ListenerEntry listenerEntry = new ListenerEntry(appID, key, cursor.getInt(0), DbUtils.toBoolean(cursor.getInt(1)), DbUtils.toBoolean(cursor.getInt(2)), cursor.isNull(3) ? null : new String((byte[])Serializer.deserialize(cursor.getBlob(3))), DbUtils.toBoolean(cursor.getInt(4)));
        list.add(listenerEntry);
      }
      return list;
    } catch (Exception exception) {
      throw new StoreException(exception);
    } finally {
      if (cursor != null)
        cursor.close(); 
    }
  }

  /**
   * Only the first matching row is decoded. Null means no configuration is stored for that
   * application and component in the chosen table.
   */
  public BundleConfiguration getConfigs(boolean temporary, Integer appId, String componentKey) throws StoreException {
    Cursor cursor = null;
    try {
      cursor = this.database.query(ConfigTable.tableName(temporary), new String[] { "configs" }, "applicationId = ? AND componentKey = ?", new String[] { String.valueOf(appId), componentKey }, null, null, null);
      if (cursor.moveToFirst()) {
        BundleConfiguration bundleConfiguration = new BundleConfiguration(cursor.getBlob(0));
        return bundleConfiguration;
      }
      return null;
    } catch (Exception exception) {
      throw new StoreException(exception);
    } finally {
      if (cursor != null)
        cursor.close(); 
    }
  }

  public Map<Integer, List<ListenerEntry>> getDeleteListeners() throws StoreException {
    // Same grouping as getUpdateListeners, for entries flagged as delete listeners.
    return queryListenersByPool("deleteListener = ?", new String[] { String.valueOf(DbUtils.toInt(true)) });
  }

  /**
   * Like getConfigs: the first matching row's blob becomes a FlowBundle, and null signals absence.
   */
  public FlowBundle getFlowData(boolean temporary, Integer appId, String componentKey) throws StoreException {
    Cursor cursor = null;
    try {
      cursor = this.database.query(FlowTable.tableName(temporary), new String[] { "data" }, "applicationId = ? AND componentKey = ? ", new String[] { String.valueOf(appId), componentKey }, null, null, null);
      if (cursor.moveToFirst()) {
        FlowBundle flowBundle = new FlowBundle(cursor.getBlob(0));
        return flowBundle;
      }
      return null;
    } catch (Exception exception) {
      throw new StoreException(exception);
    } finally {
      if (cursor != null)
        cursor.close(); 
    }
  }

  /**
   * Queries the table literally named "TargetListener" and takes no temporary flag. All columns
   * are selected, so the positions 0, 1 and 4 depend on the column order of that table's
   * definition.
   */
  public Listener getTargetListener(Integer appId, String componentKey, String name) throws StoreException {
    Cursor cursor = null;
    try {
      cursor = this.database.query("TargetListener", null, "applicationId = ? AND componentKey = ? AND name = ?", new String[] { String.valueOf(appId), componentKey, name }, null, null, null);
      if (cursor.moveToFirst()) {
        Listener listener = new Listener(cursor.getString(0), cursor.getString(1), cursor.getBlob(4));
        return listener;
      }
      return null;
    } catch (Exception exception) {
      throw new StoreException(exception);
    } finally {
      if (cursor != null)
        cursor.close(); 
    }
  }

  public List<Listener> getTargetListenersByScope(Integer appId, String componentKey, String name, ComponentType componentType) throws StoreException {
    Cursor cursor = null;
    try {
      List<Listener> list;
      String selection;
      String[] selectionArgs;
      // An empty componentKey widens the search to the whole application. Otherwise rows are
      // limited by the bundlename column, and priority DESC puts higher priorities first in the
      // list.
      boolean bool = StringUtils.isEmpty(componentKey);
      if (bool) {
        selection = "applicationId = ? AND name = ?";
        selectionArgs = new String[] { String.valueOf(appId), name };
      } else {
        selection = "applicationId = ? AND bundlename = ? AND name = ?";
        selectionArgs = new String[] { String.valueOf(appId), componentKey, name };
      }
      cursor = this.database.query("TargetListener", new String[] { "name", "componentKey", "contextInputs" }, selection, selectionArgs, null, null, "priority DESC");
      list = new ArrayList();
      while (cursor.moveToNext()) {
        Listener listener;
        String listenerName = cursor.getString(0);
        String listenerComponent = cursor.getString(1);
        byte[] contextInputs = cursor.getBlob(2);
        // Keep only listeners whose component matches the requested type
        switch (componentType) {
          case MODULE:
            if (!ComponentNames.isModule(listenerComponent))
              continue;
            listener = new Listener(listenerName, listenerComponent, contextInputs);
            break;
          case BUNDLE:
            if (ComponentNames.isModule(listenerComponent))
              continue;
            listener = new Listener(listenerName, listenerComponent, contextInputs);
            break;
          // Any other component type skips every row and yields an empty list. A null
          // componentType throws as soon as a row reaches the switch, and that error surfaces as
          // StoreException.
          default:
            continue;
        }
        list.add(listener);
      }
      return list;
    } catch (Exception exception) {
      throw new StoreException(exception);
    } finally {
      if (cursor != null)
        cursor.close(); 
    }
  }

  /**
   * The HashMap drops the priority ordering. If two rows share a name, the later row, whose
   * priority is equal or lower, overwrites the earlier one.
   */
  public Map<String, Listener> getTargetListenerMap(boolean temporary, Integer appId, String componentKey) throws StoreException {
    Map<String, Listener> map;
    Cursor cursor = null;
    try {
      String[] selectionArgs = new String[] { String.valueOf(appId), componentKey };
      cursor = this.database.query(TargetListenerTable.tableName(temporary), new String[] { "name", "contextInputs" }, "applicationId = ? AND componentKey = ?", selectionArgs, null, null, "priority DESC");
      map = new HashMap<String, Listener>();
      while (cursor.moveToNext()) {
        String listenerName = cursor.getString(0);
        byte[] contextInputs = cursor.getBlob(1);
        map.put(listenerName, new Listener(listenerName, componentKey, contextInputs));
      }
      return map;
    } catch (Exception exception) {
      throw new StoreException(exception);
    } finally {
      if (cursor != null)
        cursor.close(); 
    }
  }

  /**
   * Queries the table literally named "TargetTrigger", not a tableName(...) variant, and returns
   * only the first match, or null if there is none.
   */
  public TargetTrigger getTargetTrigger(Integer appId, String componentKey, String name) throws StoreException {
    Cursor cursor = null;
    try {
      cursor = this.database.query("TargetTrigger", new String[] { "name", "contextOutputs" }, "applicationId = ? AND componentKey = ? AND name = ?", new String[] { String.valueOf(appId), componentKey, name }, null, null, null);
      if (cursor.moveToFirst()) {
        String triggerName = cursor.getString(0);
        byte[] contextOutputs = cursor.getBlob(1);
        TargetTrigger targetTrigger = new TargetTrigger(triggerName, contextOutputs);
        return targetTrigger;
      }
      return null;
    } catch (Exception exception) {
      throw new StoreException(exception);
    } finally {
      if (cursor != null)
        cursor.close(); 
    }
  }

  /**
   * Returns every trigger for the application and component from the "TargetTrigger" table. There
   * is no ORDER BY, so list order is whatever SQLite returns.
   */
  public List<TargetTrigger> getTargetTriggers(Integer appId, String componentKey) throws StoreException {
    Cursor cursor = null;
    try {
      cursor = this.database.query("TargetTrigger", new String[] { "name", "contextOutputs" }, "applicationId = ? AND componentKey = ?", new String[] { String.valueOf(appId), componentKey }, null, null, null);
      List<TargetTrigger> list = new ArrayList<TargetTrigger>();
      while (cursor.moveToNext()) {
        TargetTrigger targetTrigger = new TargetTrigger(cursor.getString(0), cursor.getBlob(1));
        list.add(targetTrigger);
      }
      return list;
    } catch (Exception exception) {
      throw new StoreException(exception);
    } finally {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Builds a name-keyed map from the chosen trigger table. A repeated name keeps the last row
   * read, and an empty result gives an empty map.
   */
  public Map<String, TargetTrigger> getTargetTriggerMap(boolean temporary, Integer appId, String componentKey) throws StoreException {
    Cursor cursor = null;
    try {
      cursor = this.database.query(TargetTriggerTable.tableName(temporary), new String[] { "name", "contextOutputs" }, "applicationId = ? AND componentKey = ?", new String[] { String.valueOf(appId), componentKey }, null, null, null);
      Map<String, TargetTrigger> map = new HashMap<String, TargetTrigger>();
      while (cursor.moveToNext()) {
        String triggerName = cursor.getString(0);
        TargetTrigger targetTrigger = new TargetTrigger(triggerName, cursor.getBlob(1));
        map.put(triggerName, targetTrigger);
      }
      return map;
    } catch (Exception exception) {
      throw new StoreException(exception);
    } finally {
      if (cursor != null)
        cursor.close(); 
    }
  }
}
