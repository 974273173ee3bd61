package app.cloud;

import java.io.File;
import java.util.List;
import java.util.Map;

import app.db.StoreException;

import app.model.BackupLocation;
import app.model.PoolType;

/**
 * Storage operations keyed by a BackupLocation. Most mutating methods declare a bare Exception, so
 * callers must handle any failure type.
 */
public interface BackupStore {
  List<Map<String, Object>> queryRows(BackupLocation backupLocation, String appName);

  Map<String, List<Map<String, Object>>> queryGroups(BackupLocation backupLocation);

  void removeItem(BackupLocation backupLocation, String userName) throws Exception;

  void updateItem(BackupLocation backupLocation, String bundleName, Long id) throws Exception;

  void importFile(File destDirectory, File file, String appName) throws Exception;

  /**
   * Unlike the other mutating methods, clearing declares only StoreException.
   */
  void clearByApplication(Integer applicationId) throws StoreException;

  void insertItems(BackupLocation backupLocation, String appName, Long backupId,
                   List<PoolType> poolTypes) throws Exception;

  void insertItem(BackupLocation backupLocation, String appName, Long backupId,
                  Map<String, String> options, List<PoolType> poolTypes) throws Exception;
}
