package backup;

import util.FileUtils;
import util.JsonUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.StoreException;

import app.model.StorageLocations;
import app.model.PoolType;
import app.model.BackupLocation;

import app.cloud.CloudManager;
import app.cloud.BackupStore;

/**
 * Backups are stored as folders <location root>/<backupName>/<backupTimestamp>, each holding
 * backupMetadata.json plus copies of the selected storages' database files and directories. A
 * restore first writes a temporary copy under the '#tmpbackup' root so it can be rolled back.
 */
public class BackupManager implements BackupStore {

    private CloudManager services;

    public BackupManager(CloudManager services) {
        this.services = services;
    }

    // ===================================================================
    // Core operations using BackupManager
    // ===================================================================
    @Override
    public void deleteBackup(BackupLocation backupLocation, String backupName, Long backupTimestamp) throws Exception {
        backupLocation = resolveLocation(backupLocation);
        // This removes the single timestamp folder of that backup. getBackupDir creates the folder
        // first if absent, so an unknown timestamp throws nothing.
        deleteBackupDir(backupLocation, backupName, backupTimestamp, false);
    }

    @Override
    public void createBackup(BackupLocation backupLocation, String backupName, Long backupTimestamp, Map<String, String> backupMetadata, List<PoolType> selectedStorageTypes) throws Exception {
        backupLocation = resolveLocation(backupLocation);
        // This writes a new backup, then prunes older ones of the same name by maxBackups.
        writeBackup(backupLocation, backupName, backupTimestamp, backupMetadata, selectedStorageTypes, false);
    }

    @Override
    public void restoreBackup(BackupLocation backupLocation, String backupName, Long backupTimestamp, List<PoolType> selectedStorageTypes) throws Exception {
        backupLocation = resolveLocation(backupLocation);
        // A null timestamp lets restoreBackupInternal choose one from the backups of this name in
        // this location.
        restoreBackupInternal(backupLocation, backupName, backupTimestamp, selectedStorageTypes, false);
    }

    @Override
    public void importFile(File targetDir, File importDir, String userName) throws Exception {
        // for import key is missing #
        // e.g. User#import# - hence we need to "correct" the filename with # to separate user from filename
        for (BackupLocation loc : BackupLocation.listAll()) {
            // temporary backup root of the location, the import folder lives next to it
            File backupRoot = getLocationRoot(loc, true);
            if (backupRoot == null)
                continue;
            // The import folder sits beside the temporary root, so '.../#tmpbackup' becomes
            // '.../#import'. The getLocationRoot call above also creates the #tmpbackup folder.
            File importNameDir = new File(backupRoot.getAbsolutePath().replaceAll("#tmpbackup", "#import"));
            if (!importNameDir.exists())
                continue;
            File[] dbList = importNameDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    // Any name containing '.db' is copied. For example, 'Masterdata.db' lands in
                    // targetDir as '<userName>#Masterdata.db'.
                    return name.contains(".db");
                }
            });
            for (File f : dbList) {
                try {
                    FileUtils.copyFile(f, new File(targetDir, userName + "#" + f.getName()), true);
                } catch (Exception ex) {
                    // files that cannot be copied are skipped
                }
            }
            File[] blobDirList = importNameDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });
            for (File f : blobDirList) {
                // Unlike the database files, a failing directory copy ends the import with the
                // exception.
                FileUtils.copyDirectory(f, new File(importDir, f.getName()), true);
            }
            // Only the first location in listAll order that has an import folder is used.
            break; // just import from first available location
        }
    }

    @Override
    public List<Map<String, Object>> listBackups(BackupLocation backupLocation, String backupName) {
        return findBackups(listLocations(backupLocation), backupName);
    }

    @Override
    public Map<String, List<Map<String, Object>>> listAllBackups(BackupLocation backupLocation) {
        return collectAllBackups(listLocations(backupLocation));
    }

    @Override
    public void deleteBackups(BackupLocation backupLocation, String backupName) throws Exception {
        // resolve backupLocation e.g. could be null
        backupLocation = resolveLocation(backupLocation);
        // This deletes every timestamp of this name in the resolved location. The name folder is
        // not created when missing.
        File backupNameDir = getNameDir(backupLocation, backupName, false);
        if (backupNameDir.exists() && backupNameDir.isDirectory())
            FileUtils.deleteRecursive(backupNameDir);
    }

    @Override
    public void setMaxBackups(Integer maxBackups) throws StoreException {
        // This only stores the limit. Existing backups are pruned the next time a backup with a
        // given name is written.
        services.getLoginState().setMaxBackups(maxBackups);
    }

    private Map<String, Object> readMetadata(File backupDir) throws Exception {
        File backupMetadata = getMetadataFile(backupDir, false);
        if (!backupMetadata.exists())
        {
            throw new Exception("Error reading metadata file: " + backupDir.getAbsolutePath());
        }

        // This throws when the file is missing or parses to null. dataStorageTypes come back as a
        // list of enum names.
        Map<String, Object> result = (Map<String, Object>)JsonUtils.fromJson(FileUtils.readFile(backupMetadata.getAbsolutePath()));

        if (result == null)
        {
            throw new Exception("Could not read backup metadata from backupDir: " + backupDir.getAbsolutePath());
        }

        return result;
    }

    /*
    Restore a backup optionally providing a backupTimestamp.
    If no backupTimestamp is provided the first (newest) entry of the list returned by findBackups will be restored.
    Note:
    If !tmp a backup of the phone will be created before the actual restore takes place, this
    is to help to roll-back to the last state on the phone in case the actual restore fails.
     */
    private void restoreBackupInternal(BackupLocation backupLocation, String backupName, Long backupTimestamp, List<PoolType> selectedStorageTypes, boolean tmp) throws Exception {
        String username = services.getLoginState().getUserName();
        boolean tmpWritten = false;
        try {
            try {
                // tmp backups need a timestamp as they only live during the operation and will be removed afterwards
                if (tmp && backupTimestamp == null)
                    throw new Exception("TmpBackup restore requires a backupTimestamp");

                // Without a timestamp, only this location is searched, and finding no backup is an
                // error.
                if (backupTimestamp == null)
                {
                    List<BackupLocation> locations = new ArrayList<>();
                    locations.add(backupLocation);

                    List<Map<String, Object>> backups = findBackups(locations, backupName);
                    if (backups == null || backups.size() == 0)
                        throw new Exception("Cannot restore backup (backupLocation=" + backupLocation.name() + ", backupName=" + backupName + ") since no version exists.");

                    backupTimestamp = (Long)backups.get(0).get("backupTimestamp");
                }

                if (backupTimestamp == null)
                {
                    throw new Exception("Cannot restore backup (backupName=" + backupName + ", backupLocation=" + backupLocation.name() + ") since no timestamp could be resolved.");
                }
                File backupTargetDir = getBackupDir(backupLocation, backupName, backupTimestamp, tmp);
                Map<String, Object> metaData = readMetadata(backupTargetDir);

                // the data storage types from the backup
                List<PoolType> backupDataStorageTypes = toDataStorageTypes((List<String>) metaData.get("dataStorageTypes"));

                // upfront load the storage locations as we will intermediately delete the backups once we overwrite them during restore operation
                Map<PoolType, StorageLocations> storageLocations = new HashMap<>();
                for (PoolType dataStorageType : backupDataStorageTypes)
                    storageLocations.put(dataStorageType, services.getCloudSettings().getDataStoragePaths(dataStorageType));

                // the selectedStorageTypes tell us which selected types we want to restore, but we only want to restore what's in the backup
                if (!tmp) {
                    // create a backup in the sandbox before we restore
                    Long tmpBackupTimestamp = backupTimestamp;
                    // This copy is written under the sandbox #tmpbackup root with the same
                    // timestamp as the backup being restored. It covers every type in the backup,
                    // not only the selected ones. Since tmp is true, pruneOldBackups does not run
                    // for it. Its folder is deleted in the finally block whether the restore
                    // succeeds or fails.
                    writeBackup(BackupLocation.SANDBOX, backupName, tmpBackupTimestamp, null, backupDataStorageTypes, true);
                    tmpWritten = true;
                }

                // Only types present in both the backup metadata and selectedStorageTypes are
                // restored. A selected type absent from the backup is left untouched.
                for (PoolType dataStorageType : backupDataStorageTypes)
                    if (selectedStorageTypes.contains(dataStorageType)) {

                        // restore storage files using the scanned paths, blob directories are copied recursively
                        StorageLocations backupStorageLocations = storageLocations.get(dataStorageType);
                        // Database files go first, so a -ver mismatch throws before the
                        // directories of this type are deleted and replaced.
                        restoreDatabases(dataStorageType, backupStorageLocations.getDatabasePath(), backupTargetDir);
                        restoreDirectory(dataStorageType, backupStorageLocations.getFirstDirectoryPath(), backupTargetDir);
                        restoreDirectory(dataStorageType, backupStorageLocations.getSecondDirectoryPath(), backupTargetDir);
                    }
            }
            catch (Exception ex)
            {
                // rollback that reverts all files that were restored from the backup
                if (!tmp && tmpWritten) {
                    // Rollback reads the sandbox temporary copy written before the restore.
                    // Because tmp is set, it neither writes another copy nor rolls back again.
                    // Passing every PoolType still restores only the types listed in that copy's
                    // metadata. If this call throws, its exception leaves the method in place of
                    // the one below, and the finally block still deletes the temporary copy.
                    restoreBackupInternal(BackupLocation.SANDBOX, backupName, backupTimestamp, PoolType.listAll(), true);
                }

                // Only the message of the original exception is kept in the new one.
                throw new Exception("restoreBackup failed (backupName=" + backupName + ", backupLocation=" + backupLocation + ") error=" + ex.getMessage());
            }
        }
        finally {
            // tmp backup that was created before we started the restore as a rollback
            if (!tmp)
                deleteBackupDir(BackupLocation.SANDBOX, backupName, backupTimestamp, true);
        }
        // This line is reached only when no exception escaped, for temporary restores as well. The
        // user name was read before any file was overwritten.
        services.getCloudSettings().removeUserData(username);
    }

    // restore database files
    private void restoreDatabases(PoolType dataStorageType, String localDirectory, File sourceDirectory) throws Exception {
        // take the local path of the mwbo and split the path...replace the database file
        File targetDirectory = new File(localDirectory.substring(0, localDirectory.lastIndexOf(File.separator)));

        // The target folder is the parent of the database path, so a path without a separator
        // throws StringIndexOutOfBoundsException. Files are matched by substring of the store
        // name, so -ver files of that store are restored too.
        File[] filesInBackupDir = listStorageFiles(dataStorageType, sourceDirectory);

        // copy binary from backup into local storage overwriting files
        for (File backupFile : filesInBackupDir)
        {
            File targetFile = getRestoreTarget(backupFile, targetDirectory, dataStorageType);
            String x = "";
            x += targetFile.getAbsolutePath();
            // for -ver files we need to ensure the version matches as we will
            // overwrite the local file on the phone
            if (backupFile.getName().endsWith("-ver"))
            {
                // check the version and raise a message in case the version of the backup differs from the version on the phone
                int backupVersion = readVersion(backupFile);
                // A missing local file reads as version 0, so a backup -ver of 3 against no local
                // file throws. Files copied earlier in this loop stay overwritten until the
                // caller's rollback reverts them.
                int localVersion = readVersion(targetFile);
                if (backupVersion != localVersion)
                    throw new Exception("Cannot restore database " + backupFile.getName() + " due to version mismatch.");
            }
            FileUtils.copyFile(backupFile, targetFile, true);
        }
    }

    // restore directories and its content
    private void restoreDirectory(PoolType dataStorageType, String localDirectory, File sourceDirectory) throws IOException {
        // A null path means the type has no such directory, and nothing is touched.
        if (localDirectory != null) {
            // local path to the blob storage folder
            File localBlobDirectory = new File(localDirectory);
            // remove directory if it exists to prevent orphaned files
            if (localBlobDirectory.exists())
                FileUtils.deleteRecursive(localBlobDirectory);

            // re-create folder in all cases
            if (!localBlobDirectory.exists())
                localBlobDirectory.mkdirs();

            // The backup keeps each directory under its last path segment, and the restore looks
            // it up by the local folder's name. The first and second directories of a type must
            // therefore differ in that name.
            File backupBlobDirectory = new File(sourceDirectory, localBlobDirectory.getName());

            // copy backup content into local BlobStorage folder
            FileUtils.copyDirectory(backupBlobDirectory, localBlobDirectory, true);
        }
    }

    // read integer from -ver file
    private Integer readVersion(File verFile) {
        // A null or missing file counts as version 0. The content must be a decimal integer apart
        // from surrounding whitespace, or NumberFormatException is thrown.
        if (verFile!= null && verFile.exists())
            return Integer.valueOf(FileUtils.readFile(verFile.getAbsolutePath()).trim());
        return 0;
    }

    private void writeMetadata(File targetDir, String backupName, Long backupTimestamp, Map<String, String> backupMetadata, List<PoolType> dataSoragesToBackup, String clientPackageName) throws IOException {
        Map<String, Object> metaData = new HashMap<>();
        metaData.put("backupName", backupName);
        metaData.put("backupTimestamp", backupTimestamp);
        metaData.put("backupMetadata", backupMetadata);
        metaData.put("clientPackagename", clientPackageName);
        // These keys are read back by readMetadata and findBackups. dataStorageTypes must
        // serialize to the enum names for PoolType.valueOf to accept them.
        metaData.put("dataStorageTypes", dataSoragesToBackup);

        FileUtils.writeFile(JsonUtils.toJson(metaData), getMetadataFile(targetDir, true));
    }

    // backup storage relevant files on the phone
    private void backupFiles(PoolType dataStorageType, String databasePath, File targetDirectory) throws IOException {
        // This uses the parent folder of the database path, so '/a/db/x.db' gives '/a/db'. A path
        // without a separator throws StringIndexOutOfBoundsException.
        File masterDataDir = new File(databasePath.substring(0, databasePath.lastIndexOf(File.separator)));
        File[] filesInMasterDataDir = listStorageFiles(dataStorageType, masterDataDir);

        // copy binary from masterdata to backup dir
        for (File fileInMasterDataDir : filesInMasterDataDir)
        {
            File targetFile = getBackupTarget(fileInMasterDataDir, targetDirectory);

            FileUtils.copyFile(fileInMasterDataDir, targetFile, true);
        }
    }

    // backup folder and its content
    private void backupDirectory(PoolType dataStorageType, String directory, File targetDirectory) throws IOException {
        if (directory != null) {
            File localDirectory = new File(directory);

            // create folder if it doesn't exist
            if (!localDirectory.exists())
                localDirectory.mkdirs();

            // The directory is stored under the source folder's last name segment, which
            // restoreDirectory uses to find it again. A missing local folder is created above, so
            // an empty folder is backed up.
            File backupblobDirectory = new File(targetDirectory, localDirectory.getName());

            // copy local BlobStorage folder to backup dir
            FileUtils.copyDirectory(localDirectory, backupblobDirectory, true);
        }
    }

    // create backup including the metadata and backuped files and folders
    private void writeBackup(BackupLocation backupLocation, String backupName, Long backupTimestamp, Map<String, String> backupMetadata, List<PoolType> selectedDataStorageTypes, boolean tmp) throws Exception {

        File backupTargetDir = getBackupDir(backupLocation, backupName, backupTimestamp, tmp);

        try
        {
            // Metadata is written before any file and lists all selected types. If a later copy
            // fails, the catch deletes the whole timestamp folder, including anything already
            // stored under the same timestamp.
            writeMetadata(backupTargetDir, backupName, backupTimestamp, backupMetadata, selectedDataStorageTypes, services.getActivity().getPackageName());

            for (PoolType dataStorageType : selectedDataStorageTypes)
            {
                // key is the database file layout, values are the blob directories
                StorageLocations locations = services.getCloudSettings().getDataStoragePaths(dataStorageType);

                backupFiles(dataStorageType, locations.getDatabasePath(), backupTargetDir);
                backupDirectory(dataStorageType, locations.getFirstDirectoryPath(), backupTargetDir);
                backupDirectory(dataStorageType, locations.getSecondDirectoryPath(), backupTargetDir);
            }

            // only for real backups...for restore relevant leave the FS till the restore finishes
            if (!tmp)
                pruneOldBackups(backupLocation, backupName);
        }
        catch (Exception ex)
        {
            // delete backup as process errors
            FileUtils.deleteRecursive(backupTargetDir);
            // The exception is rethrown unchanged after the cleanup.
            throw ex;
        }
    }

    // return a list of data storage types from the string
    private List<PoolType> toDataStorageTypes(List<String> types)
    {
        // Null input gives null. An unknown name throws IllegalArgumentException from valueOf.
        if (types != null)
        {
            List<PoolType> result = new ArrayList<>();
            for (String t : types)
                result.add(PoolType.valueOf(t));
            return result;
        }
        return null;
    }

    private List<Integer> toStorageTypeIds(List<String> types)
    {
        if (types != null)
        {
            List<Integer> result = new ArrayList<>();
            for (String t : types)
                result.add(PoolType.valueOf(t).code);
            return result;
        }
        return null;
    }

    // remove backup folder including all files
    private void deleteBackupDir(BackupLocation backupLocation, String backupName, Long backupTimestamp, boolean tmp) throws Exception {
        File backupTargetDir = getBackupDir(backupLocation, backupName, backupTimestamp, tmp);

        if (backupTargetDir.exists() && backupTargetDir.isDirectory())
        {
            FileUtils.deleteRecursive(backupTargetDir);
        }
    }

    // find all backups in the given locations for a given backup name, newest first
    private List<Map<String, Object>> findBackups(List<BackupLocation> backupLocations, String backupName)
    {
        List<Map<String, Object>> result = new ArrayList<>();
        for(BackupLocation location : backupLocations)
        {
            // Any exception in a location, such as a non-numeric folder name, drops the remaining
            // folders of that location. Rows added before it are kept, and other locations are
            // still searched. A folder without a metadata file is skipped.
            try {
                File nameDir = getNameDir(location, backupName, false);
                if (nameDir.exists())
                {
                    File[] timestampDirs = nameDir.listFiles();
                    for (File backupDir : timestampDirs)
                    {
                        if (!getMetadataFile(backupDir, false).exists())
                            continue;
                        Map<String, Object> md = readMetadata(getBackupDir(location, backupName, Long.valueOf(backupDir.getName()), false));
                        // { location, timestamp, name, metadata, storageTypes }
                        Map<String, Object> resultNestedRow = new HashMap<>();
                        resultNestedRow.put("backupLocation", location.label);
                        resultNestedRow.put("backupTimestamp", md.get("backupTimestamp"));
                        resultNestedRow.put("backupName", md.get("backupName"));
                        resultNestedRow.put("backupMetadata", md.get("backupMetadata"));
                        resultNestedRow.put("dataStorageTypes", toStorageTypeIds((List<String>) md.get("dataStorageTypes")));

                        result.add(resultNestedRow);
                    }
                }
            }
            catch (Exception ignore) {

            }
        }

        // The sort is descending by timestamp, so index 0 is the newest.
        Collections.sort(result, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                Long lt = (Long) lhs.get("backupTimestamp");
                return ((Long)rhs.get("backupTimestamp")).compareTo(lt);
            }
        });

        return result;
    }

    private Map<String, List<Map<String, Object>>> collectAllBackups(List<BackupLocation> backupLocations)
    {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for (BackupLocation backupLocation : backupLocations)
        {
            try {
                File backupRoot = getLocationRoot(backupLocation, false);
                if (backupRoot.exists())
                {
                    File[] nameDirs = backupRoot.listFiles();
                    for(File backupNameDir : nameDirs)
                    {
                        String backupName = backupNameDir.getName();
                        // Each name is queried in this location alone.
                        List<Map<String, Object>> backups = listBackups(backupLocation, backupName);
                        if (!backups.isEmpty()) {
                            // The result is keyed by name only. If the same name exists in several
                            // locations, their lists are joined.
                            if (result.containsKey(backupName))
                                result.get(backupName).addAll(backups);
                            else
                                result.put(backupName, backups);
                        }
                    }
                }
            }
            catch (Exception ignore) {

            }
        }

        return result;
    }

    private void pruneOldBackups(BackupLocation backupLocation, String backupName) throws Exception {
        // delete old backups according to maxBackups user setting
        File nameDir = getNameDir(backupLocation, backupName, true);
        File[] nameDirs = nameDir.listFiles();
        Integer maxBackups = services.getLoginState().getMaxBackups();

        // No setting means backups of this name are never pruned.
        if (maxBackups == null)
            return;

        // The count includes the backup just written. With maxBackups 3 and 5 timestamp folders,
        // the 2 oldest are deleted. With maxBackups 0, every folder goes, including the new one.
        if (nameDirs != null && nameDirs.length > maxBackups)
        {
            int toDeleteCount = nameDirs.length - maxBackups;
            List<Long> backupTimestamps = new ArrayList<>();
            for (File backup : nameDirs)
            {
                // Every folder under the name must be a numeric timestamp. Otherwise
                // NumberFormatException is thrown, and writeBackup then deletes the new backup.
                backupTimestamps.add(Long.valueOf(backup.getName()));
            }
            // The ascending numeric sort puts the oldest first, so the loop below deletes from the
            // oldest.
            Collections.sort(backupTimestamps);

            for (int i = 0; i < toDeleteCount; i++)
            {
                deleteBackupDir(backupLocation, backupName, backupTimestamps.get(i), false);
            }
        }
    }

    // return all existing locations in case null was provided or the selected location
    private List<BackupLocation> listLocations(BackupLocation selectedLocation)
    {
        List<BackupLocation> locations = new ArrayList<>();
        if (selectedLocation != null)
            locations.add(selectedLocation);
        else
            locations.addAll(BackupLocation.listAll());
        return locations;
    }

    // resolve a given locationname, whether to use removable sdcard, intermal sdcard or sandbox
    private BackupLocation resolveLocation(BackupLocation backupLocation) throws Exception {

        File[] storagePaths = services.getApplicationContext().getExternalFilesDirs(null);

        // Null picks a location by storage count: the removable card when there are two or more
        // external dirs, the internal card with exactly one, otherwise the sandbox.
        if (backupLocation == null){
            if (storagePaths != null && storagePaths.length > 1) {
                return BackupLocation.REMOVABLESDCARD;
            } else if (storagePaths != null && storagePaths.length == 1) {
                return BackupLocation.INTERNALSDCARD;
            } else {
                return BackupLocation.SANDBOX;
            }
        }
        else {
            switch(backupLocation){
                case REMOVABLESDCARD: {
                    // An explicit removable card needs a second external files dir, the one
                    // getLocationRoot uses. All other locations are returned unchanged.
                    if (storagePaths == null || storagePaths.length < 2)
                        throw new Exception("No removable SDCard available.");
                }
            }

            return backupLocation;
        }
    }

    // Returns metadata file inside backupDir
    private File getMetadataFile(File backupDir, boolean addFile) throws IOException {
        File metaFile = new File(backupDir, "backupMetadata.json");
        // With addFile, an empty file is created first. readMetadata passes false so that a
        // missing file is detected.
        if (addFile && !metaFile.exists()) {
            metaFile.createNewFile();
        }
        return metaFile;
    }

    // backups <UserA>
    private File getNameDir(BackupLocation location, String backupName, boolean create)  throws Exception {

        // The name folder always lies under the regular backups root, never the temporary one.
        String backupNameDir = getLocationRoot(location, false).getAbsolutePath() + File.separator + backupName + File.separator;
        File backupDir = new File(backupNameDir);

        // create name folder and all parents if necessary
        if (create && !backupDir.exists()) {
            backupDir.mkdirs();
        }

        return backupDir;
    }

    // backups <UserA>/<Timestamp>
    private File getBackupDir(BackupLocation location, String backupName, Long backupTimestamp, boolean tmp)  throws Exception {

        String backupPath = getLocationRoot(location, tmp).getAbsolutePath() + File.separator + backupName + File.separator + backupTimestamp + File.separator;
        String logLine = "backupPath: " + backupPath;
        File backupDir = new File(backupPath);

        // ensure that targetDirectory always exists
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
        return backupDir;
    }

    // return the backup root directory of the location, using the temporary subfolder if tmp is set
    private File getLocationRoot(BackupLocation location, boolean tmp) throws Exception {
        // define subfolder in the location path...use backups or #tmpbackup if tmp flag is set (temporary backup of a restore operation)
        String subfolder = "backups";
        if (tmp)
            subfolder="#tmpbackup";

        File result = null;
        switch (location)
        {
            case SANDBOX:
                result = new File(services.getApplicationContext().getFilesDir(), subfolder);
                break;
            case INTERNALSDCARD:
                result = new File(services.getApplicationContext().getExternalFilesDir(null), subfolder);
                break;
            case REMOVABLESDCARD:
                result = null;
                // The removable card is taken as the second entry of getExternalFilesDirs. The
                // first entry is the primary external storage.
                if (services.getApplicationContext().getExternalFilesDirs(null).length > 1)
                    result = new File(services.getApplicationContext().getExternalFilesDirs(null)[1], subfolder);
                break;
        }

        // The root is created on every call, including calls that only read.
        if (result != null && !result.exists())
            result.mkdirs();

        // A null root can only come from the removable card when there is no second storage dir.
        if (result == null)
            throw new Exception("Could not resolve backup root directory.");

        return result;
    }

    // return the file in the backup directory for a local storage file
    private File getBackupTarget(File sourceFile, File targetDirectory)
    {
        String targetFileName = sourceFile.getName();
        // cut the prefix of the file if the file has a # as subtoken (store#file -> file)
        int lastIdx = targetFileName.lastIndexOf("#");
        if (lastIdx != -1)
        {
            targetFileName = targetFileName.substring(lastIdx + 1);
        }

        // create file in target directory
        return new File(targetDirectory.getAbsolutePath() + File.separator + targetFileName);
    }

    // return a file for the restore target according datastorage type
    private File getRestoreTarget(File sourceFile, File targetDirectory, PoolType dataStoragetype)
    {
        String targetFileName = sourceFile.getName();
        // we need to prefix the files of course
        // source can be <username>#<storename>
        switch (dataStoragetype)
        {
            case APPLICATIONDATA:
            case BUSINESSOBJECTS:
            case MASTERDATA:
            case BLOBSTORAGE:
            case ERRORS:
            {
                // The prefix is the name of the user logged in now, not the one stripped when the
                // backup was written. For example, 'Masterdata.db' is restored as '<current
                // user>#Masterdata.db'. Types not listed keep the backup file name unchanged.
                targetFileName = services.getLoginState().getUserName() + "#" + targetFileName;
                break;
            }
        }

        // create file in target directory
        return new File(targetDirectory, targetFileName);
    }

    // return the list of files matching storage naming
    private File[] listStorageFiles(final PoolType dataStorageType, File dir)
    {
        // determine the database file for the given data storage type
        return dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String dbName = null;
                switch (dataStorageType)
                {
                    case APPLICATIONDATA: {
                        dbName = "ApplicationData";
                        break;
                    }
                    case BUSINESSOBJECTS: {
                        dbName = "BusinessObject";
                        break;
                    }
                    case MASTERDATA:{
                        dbName = "Masterdata";
                        break;
                    }
                    case BLOBSTORAGE:{
                        dbName = "BlobStorage";
                        break;
                    }
                    case ERRORS:{
                        dbName = "Error";
                        break;
                    }
                    // Types with no store name match nothing, which yields an empty array.
                    default: return false;
                }

                // This is a substring match, so 'Masterdata' picks up both '<user>#Masterdata.db'
                // and its '-ver' file. Of the prefixed files in the shared folder, only the
                // logged-in user's match; the backup's own files carry no prefix.
                return name.contains(dbName) && (!name.contains("#") || name.startsWith(services.getLoginState().getUserName() + "#"));
            }
        });
    }

}
