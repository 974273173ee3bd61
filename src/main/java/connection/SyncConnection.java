/*
 * Streams a sync exchange over HTTP as a Thrifty compact protocol whose transport writes into a
 * POST request body and reads from the response body. It is built once; each cycle then calls
 * openConnection, writes frames and raw bytes, calls finishRequest and openResponse, reads the
 * reply and calls close. All state lives in the private HttpTransport, which the protocol and the
 * public read and write methods share. abort may run on another thread to unblock a waiting cycle.
 */
package connection;

import com.microsoft.thrifty.protocol.CompactProtocol;
import com.microsoft.thrifty.transport.Transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The sync connection: a Thrifty compact protocol over one HTTP POST per sync cycle. Request frames
 * and their raw data bytes go into the request body; response frames and their data bytes are read
 * from the response body. It is opened again for every cycle.
 */
public class SyncConnection extends CompactProtocol {

    private final HttpTransport http;

    private SyncConnection(HttpTransport http) {
        super(http);
        this.http = http;
    }

    public static class Builder {
        /**
         * One transport per builder. build wraps it without copying, so every connection built
         * from this builder shares it.
         */
        private final HttpTransport http = new HttpTransport();

        public Builder(URL url, String token, byte version) {
            http.url = url;
            http.token = token;
            http.version = version;
        }

        /** Milliseconds; null or 0 waits without limit. */
        public Builder setConnectTimeout(Integer milliseconds) {
            http.connectTimeout = milliseconds;
            return this;
        }

        /** Milliseconds; null or 0 waits without limit. */
        public Builder setReadTimeout(Integer milliseconds) {
            http.readTimeout = milliseconds;
            return this;
        }

        public SyncConnection build() {
            return new SyncConnection(http);
        }
    }

    public void openConnection() throws IOException {
        // reset clears the protocol state left from an earlier cycle; open then drops any previous
        // HTTP connection before starting a new one.
        reset();
        http.open();
    }

    /** Ends the request body; the server answers only after it. */
    public void finishRequest() throws IOException {
        // Closing the buffered stream flushes it and, in chunked mode, sends the final chunk.
        http.output.close();
    }

    /** A status other than 2xx throws, and readErrorStream then gives the server's text. */
    public void openResponse() throws IOException {
        // getResponseCode waits for the server's status, so it must come after finishRequest. A
        // 204 passes because 204/100 is 2, while a 401 throws.
        int status = http.connection.getResponseCode();
        if (status / 100 != 2) {
            throw new IOException("HTTP " + status);
        }
        http.input = new BufferedInputStream(http.connection.getInputStream());
    }

    public String readErrorStream() throws IOException {
        InputStream error = http.connection != null ? http.connection.getErrorStream() : null;
        if (error == null) {
            return null;
        }
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = error.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            return new String(text.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            error.close();
        }
    }

    /** Called from another thread: drops the connection, so a blocked read or write fails. */
    public void abort() throws IOException {
        // The local copy keeps a concurrent close that nulls the field from causing a
        // NullPointerException between the check and disconnect.
        HttpURLConnection connection = http.connection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public void close() {
        http.close();
    }

    /** Reads exactly length bytes, blocking; the end of the stream before that throws EOFException. */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return http.read(buffer, offset, length);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        http.write(buffer, offset, length);
    }

    private static class HttpTransport extends Transport {
        URL url;
        String token;
        byte version;
        Integer connectTimeout;
        Integer readTimeout;
        HttpURLConnection connection;
        OutputStream output;
        InputStream input;

        void open() throws IOException {
            close();
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Chunked streaming sends the body in 8192-byte chunks as it is written, so its length
            // need not be known in advance.
            connection.setChunkedStreamingMode(8192);
            // HttpURLConnection treats 0 as no timeout, which is why null maps to 0.
            connection.setConnectTimeout(connectTimeout != null ? connectTimeout : 0);
            connection.setReadTimeout(readTimeout != null ? readTimeout : 0);
            connection.setRequestProperty("Content-Type", "application/x-thrift");
            connection.setRequestProperty("X-Sync-Protocol", String.valueOf(version));
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // getOutputStream connects, so connect failures and the connect timeout surface from
            // open.
            output = new BufferedOutputStream(connection.getOutputStream());
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            int done = 0;
            while (done < count) {
                // A partial read only advances done. If 100 bytes are wanted and 60 arrive, the
                // next read asks for the remaining 40 at offset plus 60.
                int n = input.read(buffer, offset + done, count - done);
                if (n < 0) {
                    throw new EOFException("Sync response ended early");
                }
                done += n;
            }
            return done;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            output.write(buffer, offset, count);
        }

        @Override
        public void flush() throws IOException {
            // Pushes buffered bytes into the request body without ending it; finishRequest ends
            // it.
            output.flush();
        }

        @Override
        public void close() {
            // Errors from closing the input are ignored so that disconnect still runs.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
            input = null;
            output = null;
            if (connection != null) {
                connection.disconnect();
            }
            // With the fields nulled, a repeated close does nothing more and the next open starts
            // fresh.
            connection = null;
        }
    }
}
