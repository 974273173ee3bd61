/*
 * Keeps the app's single login state and moves a user through it. The constructor tries an
 * automatic login from the stored user entry. login either accepts a stored entry whose
 * credentials match or asks the server through a LoginTask, and logout clears the state. Two flags
 * are shared across calls: loggedIn says a user is active, and autoLoggedIn marks a login that
 * logout ends only when forced. A successful login always writes the user to the UserStore before
 * switching the cloud context to that user, and an auto-login also starts the session manager.
 */
package app.login;

import app.cloud.CloudManager;
import app.db.StoreException;
import app.db.StoreManager;
import app.db.UserStore;
import app.settings.DeviceInfoProvider;
import app.model.UserEntity;

import app.util.Encoder;
import util.FeatureFlags;
import util.StringUtils;

import java.util.concurrent.ExecutionException;

public class LoginManager {

    private final CloudManager appContext;
    /**
     * Store manager taken from the cloud manager once, in the constructor; both auto-login and
     * login read user entries through it.
     */
    private final StoreManager database;
    private boolean autoLoggedIn;
    private boolean loggedIn;

    public LoginManager(CloudManager appContext) {
        this.appContext = appContext;
        this.database = appContext.getCloudSettings();
        autoLoggedIn = false;
        // Runs before any login call, so a remembered auto-login user makes later login calls fail
        // until a forced logout clears both flags.
        loggedIn = tryAutoLogin();
    }

    /**
     * Tries to automatically log the user in from previous sessions. It will login only if the user previously checked the Remember Me and Auto
     * Login boxes.
     *
     * @return whether a user was logged in
     */
    private boolean tryAutoLogin() {
        try {
            DeviceInfoProvider provider = appContext.getLoginState();
            UserStore store = database.getUserStore();
            UserEntity user = store.getUser(provider.getUserName());
            // All four conditions must hold: an entry for the device's last user name, a non-empty
            // stored token, and both Remember Me and Auto Login set. Anything else, including a
            // thrown exception, leaves no user logged in.
            if (user != null && !StringUtils.isEmpty(user.getToken()) && user.isRemember() && user.isAutoLogin()) {
                appContext.switchUser(user.getUsername());
                autoLoggedIn = true;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Whether a user is logged in.
     *
     * @return true if a user is logged in
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Login Mobile User.
     *
     * @param licenseKey - registration code
     * @param username - Technical ID
     * @param password - User password
     * @param isRemember - whether the user is remembered
     * @param isAutoLogin the is auto login
     * @param deviceId - device id
     * @param deviceInfo - Mobile device info
     * @param clearUserSessions - whether to clear previous sessions
     * @throws Exception if the login fails
     */
    public void login(String licenseKey, String username, String password, boolean isRemember, boolean isAutoLogin, String deviceId,
            String deviceInfo, Boolean clearUserSessions) throws Exception {
        // The state guards below apply only when this flag lookup yields false; otherwise a new
        // login may replace an active one.
        if (!FeatureFlags.getBoolean("false", false)) {
            if (autoLoggedIn) {
                throw new Exception("Cannot login user. There is an auto logged in user active.");
            }
            if (loggedIn) {
                throw new Exception("Cannot login user. Either user is already logged in or another user is still logged in.");
            }
        }
        Long date = System.currentTimeMillis();
        // A non-empty license key switches to registration mode. There the technical ID may be
        // empty, and the server is reached with the key instead of a user name and password.
        boolean registrationMode = !StringUtils.isEmpty(licenseKey);
        boolean isUsernameEmpty = StringUtils.isEmpty(username);
        // Technical IDs are compared and stored in lower case, so "Bob" and "bob" find the same
        // entry.
        String technicalId = isUsernameEmpty ? "" : username.toLowerCase();
        String errorMessage = "";
        try {
            if (!registrationMode && StringUtils.isEmpty(technicalId)) {
                throw new Exception("Cannot login with empty Technical ID");
            }

            if (registrationMode) {
                if(StringUtils.isEmpty(licenseKey)) {
                    throw new Exception("Cannot register with empty licenseKey");
                }
                // Registration always remembers the user and logs in automatically, overriding the
                // caller's flags; these locals decide what is saved at the end.
                isRemember = true;
                isAutoLogin = true;
            }
            DeviceInfoProvider provider = appContext.getLoginState();
            // The device id is kept lower-cased on the shared login state, and the task request
            // reads it back from there.
            provider.setDeviceId(deviceId.toLowerCase());
            provider.setDeviceInfo(deviceInfo);
            // Read before this login changes anything, so the Firebase token choice below compares
            // against the previously known user.
            String prevUsernameInMemory = provider.getUserName();
            UserStore store = database.getUserStore();
            UserEntity user = store.getUser(technicalId);
            if (user != null && !StringUtils.isEmpty(user.getToken())) {
                // Evaluates as (remembered and registering) or (same technical ID and matching
                // encoded password). For example, a stored entry with a token whose hash equals
                // the encoded entered password gives true without a server call. A mismatch on an
                // entry that has a token fails at once instead of falling back to the server.
                loggedIn =
                        user.isRemember() && registrationMode || user.getUsername().equals(technicalId) && user.getPassword().equals(Encoder.encode(password));
                if (!loggedIn) {
                    throw new Exception("Invalid credentials");
                }
            }
            // not logged in from the stored entry
            if (!loggedIn) {
                // a user other than the previous one gets no firebaseToken
                String firebaseToken = !StringUtils.isEmpty(prevUsernameInMemory) && !technicalId.equals(prevUsernameInMemory) ?
                        "" :
                        provider.getFirebaseToken();
                // Entry without a token; it is replaced on success and otherwise never saved,
                // because the flow throws first.
                user = new UserEntity(technicalId, registrationMode ? "" : Encoder.encode(password), null, isRemember, isAutoLogin, date);
                // do a connection
                final LoginTask loginTask = new LoginTask(clearUserSessions != null ? clearUserSessions : FeatureFlags.getBoolean("false", true),
                        licenseKey, technicalId, password, provider.getDeviceId(), provider.getDeviceInfo(), firebaseToken);
                // Blocks the calling thread until the background request finishes; interruption
                // and task failure surface through the catches below.
                final LoginResponse response = loginTask.execute().get();
                if (response != null && response.isSuccess()) {
                    // login OK
                    loggedIn = true;
                    // When the server names the user, that name replaces the technical ID, no
                    // password hash is kept and auto-login is set in the entity. Without a name,
                    // the entered ID and encoded password are used. The saved flags still come
                    // from the local isRemember and isAutoLogin.
                    user = new UserEntity(!StringUtils.isEmpty(response.getUsername()) ? response.getUsername() : technicalId,
                            !StringUtils.isEmpty(response.getUsername()) ? "" : Encoder.encode(password), response.getAccessToken(), isRemember,
                            !StringUtils.isEmpty(response.getUsername()) ? true : isAutoLogin, date);
                } else if (response != null && !response.isSuccess()) {
                    // loginMobileUser failed
                    errorMessage = response.getError();
                }
            }
            // check if loggedIn is positive flag
            if (!loggedIn) {
                // A null response leaves the message empty, so the exception is then thrown with
                // an empty message.
                throw new Exception(errorMessage);
            }
            // Also runs for a matched stored entry, refreshing its date and flags.
            store.saveUser(user.getUsername(), user.getPassword(), user.getToken(), isRemember, isAutoLogin, date);
            // switch to the logged in user's cloud
            appContext.switchUser(user.getUsername());
            if (isAutoLogin) {
                autoLoggedIn = true;
                // Only an auto-login marks autoLoggedIn and tries to start the session.
                appContext.getSessionManager().tryAutostart();
            }
        } catch (final StoreException e) {
            e.printStackTrace();
            // Store, interruption and task failures are rethrown as plain Exceptions carrying only
            // the message; the Exceptions thrown directly above pass through unchanged.
            throw new Exception(e.getMessage());
        } catch (final InterruptedException e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        } catch (final ExecutionException e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Logs out the current user.
     *
     * @param force also logs out an auto logged in user
     * @throws Exception if no user is logged in, or the user is auto logged in and force is not set
     */
    public void logout(final boolean force) throws Exception {
        // Same flag lookup as in login; when it yields true, logout always succeeds.
        if (!FeatureFlags.getBoolean("false", false)) {
            if (!loggedIn) {
                throw new Exception("Cannot logout user as no user is logged in currently.");
            } else if (!force && autoLoggedIn) {
                throw new Exception("Cannot logout auto logged in user.");
            }
        }
        // A non-forced logout keeps autoLoggedIn; with the guard active it is reached only when
        // autoLoggedIn is already false.
        loggedIn = false;
        if (force) {
            autoLoggedIn = false;
        }
    }
}
