package syncapi;

public interface BarcodeListener extends SyncSink {
    void onSyncFinished();
}
