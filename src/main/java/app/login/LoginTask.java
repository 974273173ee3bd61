/*
 * Sends one form-encoded POST to the cloud manager's login URL on a background thread and turns
 * every outcome into a LoginResponse rather than an exception. The caller builds the task with all
 * request data, runs execute and waits with get for the result of doInBackground. An I/O failure
 * also moves the cloud manager to its next host, so a retry goes elsewhere.
 */
package app.login;

import android.net.Uri;
import android.os.AsyncTask;

import app.cloud.CloudManager;

import util.StringUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class LoginTask extends AsyncTask<Void, Void, LoginResponse> {

    private final String tag = LoginTask.class.getName();
    /**
     * Timeouts are in milliseconds: 10,000 to connect and 20,000 for each read.
     */
    private final int connectTimeout = 10000; // 10 seconds timeout
    private final int readTimeout = 20000; // 20 seconds timeout
    private boolean clearSessions;
    private String licenseKey;
    private String username;
    private String password;
    private String deviceId;
    private String deviceInfo;
    private String firebaseToken;

    public LoginTask(boolean clearSessions, String licenseKey, String username, String password, String deviceId, String deviceInfo,
            String firebaseToken) {
        this.clearSessions = clearSessions;
        this.licenseKey = licenseKey;
        this.username = username;
        this.password = password;
        this.deviceId = deviceId;
        this.deviceInfo = deviceInfo;
        // Null and empty tokens both become "", so the form always carries a firebaseToken field.
        this.firebaseToken = StringUtils.isEmpty(firebaseToken) ? "" : firebaseToken;
    }

    @Override
    protected LoginResponse doInBackground(Void... args) {
        LoginResponse loginResponse = null;
        String parameters;

        HttpURLConnection conn = null;
        OutputStream out = null;
        BufferedWriter writer;
        BufferedReader reader = null;

        try {
            URL url = CloudManager.getInstance().getLoginUrl();
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "Operations Mobile Client");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept", "application/json");

            // Registration sends the license key as a header and always asks to clear sessions,
            // with no user name. A normal login instead sends the password as a header, plus the
            // username and the caller's clearSessions in the body.
            if (!StringUtils.isEmpty(licenseKey)) {
                conn.setRequestProperty("licenseKey", URLEncoder.encode(licenseKey, "UTF-8"));
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("clearSessions", "true")
                        .appendQueryParameter("deviceId", deviceId)
                        .appendQueryParameter("deviceInfo", deviceInfo)
                        .appendQueryParameter("firebaseToken", firebaseToken);
                // getEncodedQuery yields the percent-encoded a=b&c=d string used as the form body.
                parameters = builder.build().getEncodedQuery();
            } else {
                conn.setRequestProperty("password", URLEncoder.encode(password, "UTF-8"));
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("clearSessions", String.valueOf(clearSessions))
                        .appendQueryParameter("username", username)
                        .appendQueryParameter("deviceId", deviceId)
                        .appendQueryParameter("deviceInfo", deviceInfo)
                        .appendQueryParameter("firebaseToken", firebaseToken);
                parameters = builder.build().getEncodedQuery();
            }

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            // The form body is fully written and flushed before the response code is requested.
            out = conn.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(parameters);
            writer.flush();
            writer.close();

            conn.connect();

            int responseCode = conn.getResponseCode();
            // A body is read only for 200, from the input stream, and for 500, from the error
            // stream; any other code gives a fixed error.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                reader = new BufferedReader(
                        new InputStreamReader(responseCode == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with newlines, which do not affect JSON parsing.
                    builder.append(line).append("\n");
                }
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    loginResponse = new Gson().fromJson(builder.toString(), LoginResponse.class);
                } else {
                    // The 500 body is kept in the error text, so the caller sees the server's
                    // message.
                    loginResponse = new LoginResponse("Internal Server Error: " + builder.toString());
                }
            } else {
                loginResponse = new LoginResponse("Error reading login response!");
            }
        } catch (MalformedURLException e) {
            loginResponse = new LoginResponse(e.getMessage());
        } catch (IOException e) {
            // Only I/O failures, timeouts included, rotate the host; a malformed URL does not.
            CloudManager.getInstance().switchToNextHost();
            loginResponse = new LoginResponse(e.getMessage());
        } finally {
            // Each resource is closed separately, so one failing close does not skip the others.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    // proceed
                }
            }
        }
        // Gson returns null for an empty 200 body, which LoginManager treats as a failure with an
        // empty message.
        return loginResponse;
    }

    /**
     * Does nothing; the caller takes the result through get.
     */
    @Override
    protected void onPostExecute(LoginResponse loginResponse) {
    }
}
