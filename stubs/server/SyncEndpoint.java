// Stand-in for the cloud server's sync endpoint (POST /data/mobile/sync): answers the request frames from what it holds.
package server;

import com.ixlalix.operations.sync.thrift.BlobPathEntryTimestampTO;
import com.ixlalix.operations.sync.thrift.SyncRequestCallIntegrationInCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestDownloadBlobCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestDownloadBlobsCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestUploadBlobCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseBlobDownloadCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseBlobUploadCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseBundleCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseBundleFileCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseBundleHeadCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseBusinessObjectEntryCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseBusinessObjectPoolMetaCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseCallIntegrationInCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseCommandTypeTO;
import com.ixlalix.operations.sync.thrift.SyncResponseMessageCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseMessageSeverityTO;
import com.ixlalix.operations.sync.thrift.SyncResponseMetadataCommandTO;
import com.ixlalix.operations.sync.thrift.SyncResponseQueueUploadCommandTO;
import com.microsoft.thrifty.protocol.CompactProtocol;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.transport.Transport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

public class SyncEndpoint implements HttpHandler {

    /** One uploaded queue entry or blob, or one held bundle file or business object. */
    public static class Item {
        public final Object command;
        public final byte[] data;

        Item(Object command, byte[] data) {
            this.command = command;
            this.data = data;
        }
    }

    private static class Blob {
        String mimeType;
        Map<String, String> metadata;
        byte[] data;
        long timestamp;
    }

    private final Map<Integer, String> applications = new HashMap<>();
    private String licenseCustomerId;
    private String licenseKey;
    private final List<SyncResponseBundleCommandTO> bundleHeads = new ArrayList<>();
    private final Map<SyncResponseBundleCommandTO, Integer> bundleApplications = new HashMap<>();
    private final Map<SyncResponseBundleCommandTO, Map<String, byte[]>> bundleFiles = new HashMap<>();
    private final Map<SyncResponseBundleCommandTO, String> bundleExecutables = new HashMap<>();
    private final Map<SyncResponseBusinessObjectPoolMetaCommandTO, Integer> pools = new LinkedHashMap<>();
    private final List<Item> businessObjects = new ArrayList<>();
    private final Map<Item, Integer> businessObjectApplications = new HashMap<>();
    /** For each DELETE it holds: the timestamp the removed bundle or object was first served with. */
    private final Map<Object, Long> servedSince = new HashMap<>();
    private final List<SyncResponseMessageCommandTO> messages = new ArrayList<>();
    private final Map<String, UnaryOperator<String>> integrations = new HashMap<>();
    private final Map<String, Blob> blobs = new HashMap<>();
    private final List<Item> queueUploads = new ArrayList<>();
    private final List<SyncRequestCommandTO> lastRequest = new ArrayList<>();
    private long clock = 1000;
    private int triggerSyncCount;
    private long responseDelayMillis;
    private String failure;
    private StreamTransport output;
    private int requestCount;

    public synchronized void addApplication(int applicationId, String name) {
        applications.put(applicationId, name);
    }

    public synchronized void setBarcodeLicense(String customerId, String key) {
        licenseCustomerId = customerId;
        licenseKey = key;
    }

    /** A bundle header with its files (one of them the executable), sent to a client whose bundle timestamp is older. */
    public synchronized void addBundle(int applicationId, String bundleName, long timestamp, SyncResponseBundleHeadCommandTO head, Map<String, byte[]> files,
                                       String executableFile) {
        SyncResponseBundleCommandTO command = new SyncResponseBundleCommandTO.Builder().type(SyncResponseCommandTypeTO.ADD)
                .bundlename(bundleName).bundleSyncTimestamp(timestamp).bundleHeadCommand(head).build();
        bundleHeads.add(command);
        bundleApplications.put(command, applicationId);
        bundleFiles.put(command, files);
        bundleExecutables.put(command, executableFile);
    }

    /** Removes a bundle: a client that got it and has not synced since gets a DELETE for each of its files, then for its header. */
    public synchronized void removeBundle(int applicationId, String bundleName, long timestamp) {
        SyncResponseBundleCommandTO last = null;
        long since = timestamp;
        for (SyncResponseBundleCommandTO head : new ArrayList<>(bundleHeads)) {
            if (head.bundlename.equals(bundleName) && bundleApplications.get(head) == applicationId && head.type == SyncResponseCommandTypeTO.ADD) {
                bundleHeads.remove(head);
                since = Math.min(since, head.bundleSyncTimestamp);
                last = head;
            }
        }
        SyncResponseBundleCommandTO command = new SyncResponseBundleCommandTO.Builder(last).type(SyncResponseCommandTypeTO.DELETE).bundleSyncTimestamp(timestamp).build();
        bundleHeads.add(command);
        bundleApplications.put(command, applicationId);
        bundleFiles.put(command, bundleFiles.get(last));
        servedSince.put(command, since);
    }

    public synchronized void addPool(int applicationId, SyncResponseBusinessObjectPoolMetaCommandTO pool) {
        pools.put(pool, applicationId);
    }

    /** A business object value, already in the client's stored byte format. */
    public synchronized void addBusinessObject(int applicationId, int poolId, int groupId, int thingId, String key, long timestamp, byte[] value) {
        Item item = new Item(new SyncResponseBusinessObjectEntryCommandTO.Builder().type(SyncResponseCommandTypeTO.ADD).poolId(poolId)
                .groupid(groupId).thingidEntry(thingId).key(key).timestamp(timestamp).build(), value);
        businessObjects.add(item);
        businessObjectApplications.put(item, applicationId);
    }

    /** Removes a business object: a client that got it and has not synced its group since gets a DELETE. */
    public synchronized void removeBusinessObject(int poolId, String key, long timestamp) {
        Item last = null;
        long since = timestamp;
        for (Item item : new ArrayList<>(businessObjects)) {
            SyncResponseBusinessObjectEntryCommandTO entry = (SyncResponseBusinessObjectEntryCommandTO) item.command;
            if (entry.poolId == poolId && entry.key.equals(key) && entry.type == SyncResponseCommandTypeTO.ADD) {
                businessObjects.remove(item);
                since = Math.min(since, entry.timestamp);
                last = item;
            }
        }
        Item item = new Item(new SyncResponseBusinessObjectEntryCommandTO.Builder((SyncResponseBusinessObjectEntryCommandTO) last.command)
                .type(SyncResponseCommandTypeTO.DELETE).timestamp(timestamp).build(), null);
        businessObjects.add(item);
        businessObjectApplications.put(item, businessObjectApplications.get(last));
        servedSince.put(item, since);
    }

    /** A message for the client, sent with the next reply. */
    public synchronized void addMessage(SyncResponseMessageSeverityTO severity, String text) {
        messages.add(new SyncResponseMessageCommandTO.Builder().severity(severity).text(text).build());
    }

    /** An integration that answers a call with the text the function makes from the call's payload text. */
    public synchronized void addIntegration(String name, UnaryOperator<String> answer) {
        integrations.put(name, answer);
    }

    public synchronized void addBlob(int applicationId, String containerName, String path, String filename, String mimeType, byte[] data) {
        Blob blob = new Blob();
        blob.mimeType = mimeType;
        blob.data = data;
        blob.timestamp = ++clock;
        blobs.put(blobKey(applicationId, containerName, path, filename), blob);
    }

    public synchronized byte[] getBlob(int applicationId, String containerName, String path, String filename) {
        Blob blob = blobs.get(blobKey(applicationId, containerName, path, filename));
        return blob != null ? blob.data : null;
    }

    /** The uploaded queue entries, in the order they came. */
    public synchronized List<Item> getQueueUploads() {
        return new ArrayList<>(queueUploads);
    }

    /** How many sync requests it answered. */
    public synchronized int getRequestCount() {
        return requestCount;
    }

    /** The frames of the last request. */
    public synchronized List<SyncRequestCommandTO> getLastRequest() {
        return new ArrayList<>(lastRequest);
    }

    /** The next replies ask the client for another sync cycle. */
    public synchronized void setTriggerSyncCount(int count) {
        triggerSyncCount = count;
    }

    public synchronized void setResponseDelay(long millis) {
        responseDelayMillis = millis;
    }

    /** The next sync is answered with HTTP 500 and this text. */
    public synchronized void failNextSync(String text) {
        failure = text;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        String failed;
        long delay;
        synchronized (this) {
            failed = failure;
            failure = null;
            delay = responseDelayMillis;
            answer = answer(exchange.getRequestBody());
        }
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ignored) {
        }
        if (failed != null) {
            answer = failed.getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(failed != null ? 500 : 200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private byte[] answer(InputStream body) throws IOException {
        StreamTransport in = new StreamTransport(body, null);
        Protocol request = new CompactProtocol(in);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        output = new StreamTransport(null, bytes);
        Protocol reply = new CompactProtocol(output);
        lastRequest.clear();
        requestCount++;

        write(reply, new SyncResponseCommandTO.Builder().metadataCommand(new SyncResponseMetadataCommandTO.Builder()
                .applications(new HashMap<>(applications)).barcodeScanningLicenseCustomerId(licenseCustomerId)
                .barcodeScanningLicenseKey(licenseKey).build()), null);
        for (SyncResponseMessageCommandTO message : messages) {
            write(reply, new SyncResponseCommandTO.Builder().messageCommand(message), null);
        }
        messages.clear();
        SyncRequestCommandTO frame;
        do {
            frame = SyncRequestCommandTO.ADAPTER.read(request);
            lastRequest.add(frame);
            byte[] data = in.readBytes(frame.numDataBytes != null ? frame.numDataBytes : 0);
            if (frame.bundleAck != null && Boolean.TRUE.equals(frame.bundleAck.doBundleSync)) {
                sendBundles(reply, frame.bundleAck.bundleSyncTimestamps, frame.bundleAck.syncApplications);
            }
            if (frame.businessObjectAck != null && Boolean.TRUE.equals(frame.businessObjectAck.doBusinessObjectSync)) {
                sendBusinessObjects(reply, frame.businessObjectAck.businessObjectSyncTimestamps, frame.businessObjectAck.syncApplications);
            }
            if (frame.queueUpload != null) {
                queueUploads.add(new Item(frame.queueUpload, data));
                write(reply, new SyncResponseCommandTO.Builder().queueUploadCommand(
                        new SyncResponseQueueUploadCommandTO.Builder().cmdid(frame.queueUpload.cmdid).build()), null);
            }
            if (frame.callIntegrationIn != null) {
                callIntegration(reply, frame.callIntegrationIn, data);
            }
            if (frame.blobUpload != null) {
                uploadBlob(reply, frame.blobUpload, data);
            }
            if (frame.blobDownload != null) {
                downloadBlob(reply, frame.blobDownload);
            }
            if (frame.blobsDownload != null) {
                downloadBlobs(reply, frame.blobsDownload);
            }
        } while (!Boolean.TRUE.equals(frame.endOfRequest));

        boolean trigger = triggerSyncCount > 0;
        triggerSyncCount--;
        write(reply, new SyncResponseCommandTO.Builder().endOfSync(true).triggerSync(trigger), null);
        return bytes.toByteArray();
    }

    private void sendBundles(Protocol reply, Map<Integer, Long> acked, Set<Integer> applicationIds) throws IOException {
        for (SyncResponseBundleCommandTO head : bundleHeads) {
            Integer applicationId = bundleApplications.get(head);
            Long ackedTimestamp = acked != null ? acked.get(applicationId) : null;
            if ((applicationIds == null || applicationIds.contains(applicationId)) && (ackedTimestamp == null || ackedTimestamp < head.bundleSyncTimestamp)
                    && held(head, ackedTimestamp)) {
                for (Map.Entry<String, byte[]> file : bundleFiles.get(head).entrySet()) {
                    SyncResponseBundleCommandTO fileCommand = new SyncResponseBundleCommandTO.Builder().type(head.type)
                            .bundlename(head.bundlename).bundleSyncTimestamp(head.bundleSyncTimestamp)
                            .bundleFileCommand(new SyncResponseBundleFileCommandTO.Builder().filename(file.getKey())
                                    .executable(file.getKey().equals(bundleExecutables.get(head))).build()).build();
                    write(reply, new SyncResponseCommandTO.Builder().application(applicationId).bundleCommand(fileCommand), head.type == SyncResponseCommandTypeTO.ADD ? file.getValue() : null);
                }
                write(reply, new SyncResponseCommandTO.Builder().application(applicationId).bundleCommand(head), null);
            }
        }
    }

    private void sendBusinessObjects(Protocol reply, Map<Integer, Map<Integer, Map<Integer, Long>>> acked, Set<Integer> applicationIds) throws IOException {
        Set<Integer> sentPools = new HashSet<>();
        for (Item item : businessObjects) {
            SyncResponseBusinessObjectEntryCommandTO entry = (SyncResponseBusinessObjectEntryCommandTO) item.command;
            Integer applicationId = businessObjectApplications.get(item);
            Long ackedTimestamp = null;
            if (acked != null && acked.get(entry.poolId) != null && acked.get(entry.poolId).get(entry.groupid) != null) {
                ackedTimestamp = acked.get(entry.poolId).get(entry.groupid).get(entry.thingidEntry);
            }
            if ((applicationIds == null || applicationIds.contains(applicationId)) && (ackedTimestamp == null || ackedTimestamp < entry.timestamp)
                    && held(item, ackedTimestamp)) {
                for (Map.Entry<SyncResponseBusinessObjectPoolMetaCommandTO, Integer> pool : pools.entrySet()) {
                    if (pool.getKey().poolId.equals(entry.poolId) && sentPools.add(entry.poolId)) {
                        write(reply, new SyncResponseCommandTO.Builder().application(pool.getValue()).businessObjectMetaCommand(pool.getKey()), null);
                    }
                }
                write(reply, new SyncResponseCommandTO.Builder().application(applicationId).businessObjectEntryCommand(entry), item.data);
            }
        }
    }

    /** A DELETE goes only to a client whose timestamp shows it got what was removed. */
    private boolean held(Object command, Long ackedTimestamp) {
        Long since = servedSince.get(command);
        return since == null || ackedTimestamp != null && ackedTimestamp >= since;
    }

    private void callIntegration(Protocol reply, SyncRequestCallIntegrationInCommandTO call, byte[] payload) throws IOException {
        UnaryOperator<String> integration = integrations.get(call.integrationInName);
        SyncResponseCallIntegrationInCommandTO.Builder answer = new SyncResponseCallIntegrationInCommandTO.Builder().cmdid(call.cmdid);
        if (integration == null) {
            answer.failedWithException(true).exceptionMessage("Unknown integration " + call.integrationInName);
            write(reply, new SyncResponseCommandTO.Builder().application(call.applicationid).callIntegrationInCommand(answer.build()), null);
        } else {
            byte[] text = integration.apply(new String(payload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            write(reply, new SyncResponseCommandTO.Builder().application(call.applicationid).callIntegrationInCommand(answer.build()), text);
        }
    }

    private void uploadBlob(Protocol reply, SyncRequestUploadBlobCommandTO upload, byte[] data) throws IOException {
        String key = blobKey(upload.applicationid, upload.containerName, upload.path, upload.filename);
        long timestamp = 0;
        if (Boolean.TRUE.equals(upload.deleteEntry)) {
            blobs.remove(key);
        } else {
            Blob blob = new Blob();
            blob.mimeType = upload.mimeType;
            blob.metadata = upload.metadata;
            blob.data = data;
            blob.timestamp = timestamp = ++clock;
            blobs.put(key, blob);
        }
        write(reply, new SyncResponseCommandTO.Builder().blobUploadCommand(new SyncResponseBlobUploadCommandTO.Builder().cmdid(upload.cmdid)
                .applicationid(upload.applicationid).containerName(upload.containerName).path(upload.path).filename(upload.filename)
                .timestamp(timestamp).build()), null);
    }

    private void downloadBlob(Protocol reply, SyncRequestDownloadBlobCommandTO download) throws IOException {
        Blob blob = blobs.get(blobKey(download.applicationid, download.containerName, download.path, download.filename));
        sendBlob(reply, download.cmdid, download.applicationid, download.containerName, download.path, download.filename, blob, download.localTimestamp, true);
    }

    /** Every blob under the path that the client lacks or holds older, then the ones it holds that are gone. */
    private void downloadBlobs(Protocol reply, SyncRequestDownloadBlobsCommandTO download) throws IOException {
        Map<String, Long> existing = new HashMap<>();
        if (download.existingBlobPathEntryTimestamps != null) {
            for (BlobPathEntryTimestampTO entry : download.existingBlobPathEntryTimestamps) {
                existing.put(entry.path + "/" + entry.filename, entry.localTimestamp);
            }
        }
        String prefix = blobKey(download.applicationid, download.containerName, download.path, "");
        for (Map.Entry<String, Blob> blob : new HashMap<>(blobs).entrySet()) {
            if (blob.getKey().startsWith(prefix)) {
                String[] parts = blob.getKey().split("\n", -1);
                Long localTimestamp = existing.remove(parts[2] + "/" + parts[3]);
                sendBlob(reply, download.cmdid, download.applicationid, download.containerName, parts[2], parts[3], blob.getValue(), localTimestamp, false);
            }
        }
        for (String gone : existing.keySet()) {
            int slash = gone.lastIndexOf('/');
            sendBlob(reply, download.cmdid, download.applicationid, download.containerName, gone.substring(0, slash), gone.substring(slash + 1), null, null, false);
        }
        write(reply, new SyncResponseCommandTO.Builder().blobDownloadCommand(new SyncResponseBlobDownloadCommandTO.Builder()
                .cmdid(download.cmdid).cmdComplete(true).build()), null);
    }

    private void sendBlob(Protocol reply, Integer cmdid, Integer applicationId, String containerName, String path, String filename, Blob blob,
                          Long localTimestamp, boolean complete) throws IOException {
        SyncResponseBlobDownloadCommandTO.Builder command = new SyncResponseBlobDownloadCommandTO.Builder().cmdid(cmdid).applicationid(applicationId)
                .containerName(containerName).path(path).filename(filename).exists(blob != null).cmdComplete(complete);
        boolean changed = blob != null && (localTimestamp == null || localTimestamp < blob.timestamp);
        if (blob != null) {
            command.hasChanged(changed).mimeType(blob.mimeType).metadata(blob.metadata).timestamp(blob.timestamp);
        }
        if (blob == null || changed || complete) {
            write(reply, new SyncResponseCommandTO.Builder().application(applicationId).blobDownloadCommand(command.build()), changed ? blob.data : null);
        }
    }

    private static String blobKey(Integer applicationId, String containerName, String path, String filename) {
        return applicationId + "\n" + containerName + "\n" + path + "\n" + filename;
    }

    private void write(Protocol reply, SyncResponseCommandTO.Builder command, byte[] data) throws IOException {
        command.numDataBytes(data != null ? data.length : 0).build().write(reply);
        if (data != null) {
            output.write(data, 0, data.length);
        }
    }

    private static class StreamTransport extends Transport {
        private final InputStream in;
        private final OutputStream out;

        StreamTransport(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        byte[] readBytes(int count) throws IOException {
            byte[] bytes = new byte[count];
            read(bytes, 0, count);
            return bytes;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            int done = 0;
            while (done < count) {
                int n = in.read(buffer, offset + done, count - done);
                if (n < 0) {
                    throw new EOFException();
                }
                done += n;
            }
            return count;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            out.write(buffer, offset, count);
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() {
        }
    }
}
