/*
 * Runs the app under Robolectric against a local CloudServer to check login, logout, client reset
 * and host failover through the LoginManager held by the CloudManager singleton. Each test gets a
 * fresh server with one user, stores it as the app's only cloud and starts the app, so logins
 * reach that server; the server is stopped after every test. In login(...) the first argument is a
 * licence key, followed by user name, password, two flags whose effects the tests show, a device
 * id and a device name.
 */
package app.login;

import com.ixlalix.operations.MainActivity;
import com.ixlalix.operations.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.cloud.CloudManager;
import app.model.UserEntity;
import server.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest {

    private CloudServer server;
    private String cloudUrl;
    private ActivityController<MainActivity> app;

    @Before
    public void startCloudAndApp() throws Exception {
        server = new CloudServer();
        server.addUser("alice", "secret");
        cloudUrl = server.start();
        // Stored before TestApp.start() so the starting app finds this cloud's URL.
        TestApp.storeCloud("Local Cloud", cloudUrl);
        app = TestApp.start();
    }

    @After
    public void stopCloud() {
        server.stop();
    }

    private LoginManager logins() {
        return CloudManager.getInstance().getLoginManager();
    }

    @Test
    public void onlineLoginSavesTheServersTokenAndOpensTheUsersDatabases() throws Exception {
        // The user name is given in mixed case and the device id in upper case; the assertions
        // show both are kept in lower case.
        logins().login(null, "Alice", "secret", true, false, "DEV-1", "Pixel", null);

        CloudManager cloud = CloudManager.getInstance();
        assertTrue(logins().isLoggedIn());
        UserEntity user = cloud.getCloudSettings().getUserStore().getUser("alice");
        // The client keeps exactly the token the server issued.
        assertEquals(server.getToken("alice"), user.getToken());
        assertEquals("alice", cloud.getLoginState().getUserName());
        assertEquals("dev-1", cloud.getLoginState().getDeviceId());
        assertNotNull(cloud.getCloudSettings().getBundleStore());
    }

    @Test
    public void wrongPasswordGivesTheServersMessage() {
        // With the fourth argument true the password goes to the server, and its refusal text
        // becomes the exception message unchanged.
        Exception e = assertThrows(Exception.class, () -> logins().login(null, "alice", "wrong", true, false, "DEV-1", "Pixel", null));

        assertEquals("Invalid username or password", e.getMessage());
        assertFalse(logins().isLoggedIn());
    }

    @Test
    public void licenceKeyRegistrationStaysSubjectToTheServersRefusal() {
        // A licence key alone, with no user name or password, ends in the server's refusal and
        // leaves no one logged in.
        Exception e = assertThrows(Exception.class, () -> logins().login("LIC-42", null, null, false, false, "DEV-1", "Pixel", null));

        assertEquals("License key refused", e.getMessage());
        assertFalse(logins().isLoggedIn());
    }

    @Test
    public void rememberedUserLogsInOfflineOnlyWithTheStoredPassword() throws Exception {
        // On a fresh client a login with the fourth argument false still succeeds and leaves the
        // user stored.
        logins().login(null, "alice", "secret", false, false, "DEV-1", "Pixel", null);
        logins().logout(false);
        String serverToken = server.getToken("alice");

        // The offline check compares against the stored password and fails with the client's own
        // message, not the server's.
        Exception e = assertThrows(Exception.class, () -> logins().login(null, "alice", "other", false, false, "DEV-1", "Pixel", null));
        assertEquals("Invalid credentials", e.getMessage());
        logins().login(null, "alice", "secret", false, false, "DEV-1", "Pixel", null);

        assertTrue(logins().isLoggedIn());
        // The server token is unchanged, so the offline login got no new token from the server.
        assertEquals(serverToken, server.getToken("alice"));
        logins().logout(false);
        logins().login(null, "alice", "secret", true, false, "DEV-1", "Pixel", null);
        logins().logout(false);
        // After an online login and logout, a wrong password sent with the flag true is still
        // refused.
        assertThrows(Exception.class, () -> logins().login(null, "alice", "other", true, false, "DEV-1", "Pixel", null));
    }

    @Test
    public void autoLoginUserIsLoggedInAtNextStartAndLogsOutOnlyWhenForced() throws Exception {
        Exception e = assertThrows(Exception.class, () -> logins().logout(false));
        assertEquals("Cannot logout user as no user is logged in currently.", e.getMessage());
        logins().login(null, "alice", "secret", true, true, "DEV-1", "Pixel", null);
        // The fifth argument is true here; destroying the activity and starting again checks that
        // the login carries across a restart.
        app.pause().stop().destroy();

        TestApp.start();

        assertTrue(logins().isLoggedIn());
        // An auto-logged-in user refuses logout(false); only logout(true) ends the session.
        e = assertThrows(Exception.class, () -> logins().logout(false));
        assertEquals("Cannot logout auto logged in user.", e.getMessage());
        logins().logout(true);
        assertFalse(logins().isLoggedIn());
    }

    @Test
    public void logoutDropsOnlyTheUsersSession() throws Exception {
        logins().login(null, "alice", "secret", false, false, "DEV-1", "Pixel", null);
        CloudManager cloud = CloudManager.getInstance();

        // CloudManager.logout() ends the session but keeps the cloud name and the stored user, and
        // the active session falls back to the main bundle.
        cloud.logout();

        assertFalse(logins().isLoggedIn());
        assertEquals("Local Cloud", cloud.getLoginState().getCloudName());
        assertNotNull(cloud.getCloudSettings().getUserStore().getUser("alice"));
        assertEquals("OperationsMainBundle", cloud.getSessionManager().getActiveSession().getBundleName());
    }

    @Test
    public void resetClientDropsAllUsersAndSettings() throws Exception {
        logins().login(null, "alice", "secret", true, false, "DEV-1", "Pixel", null);
        CloudManager cloud = CloudManager.getInstance();

        // resetClient() removes the stored user and clears user and cloud name from the login
        // state, yet the main bundle stays active.
        cloud.resetClient();

        assertFalse(logins().isLoggedIn());
        assertNull(cloud.getCloudSettings().getUserStore().getUser("alice"));
        assertNull(cloud.getLoginState().getUserName());
        assertNull(cloud.getLoginState().getCloudName());
        assertEquals("OperationsMainBundle", cloud.getSessionManager().getActiveSession().getBundleName());
    }

    @Test
    public void failedHostMakesTheNextLoginUseTheNextHost() throws Exception {
        // Starting and then stopping a server gives a URL where nothing listens, listed before the
        // live host.
        CloudServer gone = new CloudServer();
        String goneUrl = gone.start();
        gone.stop();
        TestApp.storeCloud("Two Hosts", goneUrl, cloudUrl);
        // Restarted so the two-host cloud replaces the one stored in setup.
        TestApp.start();

        assertThrows(Exception.class, () -> logins().login(null, "alice", "secret", true, false, "DEV-1", "Pixel", null));
        // The failed attempt moves the login URL to the second host with /data/user/login
        // appended, so the retry succeeds.
        assertEquals(cloudUrl + "/data/user/login", CloudManager.getInstance().getLoginUrl().toString());
        logins().login(null, "alice", "secret", true, false, "DEV-1", "Pixel", null);

        assertTrue(logins().isLoggedIn());
    }

    @Test
    public void storedCloudCannotBeSwitchedByName() {
        CloudManager cloud = CloudManager.getInstance();

        // With one stored cloud the name list is null, and selecting that same cloud by name
        // throws.
        assertNull(cloud.getCloudNames());
        assertEquals("Local Cloud", cloud.getCloudName());
        Exception e = assertThrows(Exception.class, () -> cloud.selectCloudByName("Local Cloud"));
        assertEquals("Could not init cloudSettings for given cloud name=Local Cloud", e.getMessage());
    }
}
