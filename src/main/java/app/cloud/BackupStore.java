/*
 * Backup operations on a BackupLocation: listing, creating, restoring and deleting backups by name
 * and timestamp, plus importing files for a user and capping how many backups are kept.
 */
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
  List<Map<String, Object>> listBackups(BackupLocation backupLocation, String backupName);

  /**
   * Returns a string-keyed map in which each key holds a list of backup maps, unlike listBackups,
   * which takes a single name.
   */
  Map<String, List<Map<String, Object>>> listAllBackups(BackupLocation backupLocation);

  void deleteBackups(BackupLocation backupLocation, String backupName) throws Exception;

  /**
   * A single backup is chosen by name plus timestamp, while deleteBackups takes only the name.
   */
  void deleteBackup(BackupLocation backupLocation, String backupName, Long backupTimestamp) throws Exception;

  void importFile(File targetDir, File importDir, String userName) throws Exception;

  /**
   * Unlike the other mutating methods, setting the limit declares only StoreException.
   */
  void setMaxBackups(Integer maxBackups) throws StoreException;

  void restoreBackup(BackupLocation backupLocation, String backupName, Long backupTimestamp,
                     List<PoolType> poolTypes) throws Exception;

  void createBackup(BackupLocation backupLocation, String backupName, Long backupTimestamp,
                    Map<String, String> backupMetadata, List<PoolType> poolTypes) throws Exception;
}
