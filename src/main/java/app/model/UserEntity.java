/*
 * Immutable record of one device login, with its token and the remember and auto-login choices;
 * the getters return the fields as stored, and the password stays in whatever encoded form the
 * caller passed.
 */
package app.model;

/**
 * A user who logged in on this device. The password is kept encoded.
 */
public class UserEntity {
    private final String userName;
    private final String password;
    private final String token;
    private final boolean remember;
    private final boolean autoLogin;
    /**
     * Boxed, so a user with no recorded login time can hold null.
     */
    private final Long lastLogin;

    public UserEntity(String userName, String password, String token, boolean remember, boolean autoLogin, Long lastLogin) {
        this.userName = userName;
        this.password = password;
        this.token = token;
        this.remember = remember;
        this.autoLogin = autoLogin;
        this.lastLogin = lastLogin;
    }

    public String getUsername() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    public String getToken() {
        return this.token;
    }

    public boolean isRemember() {
        return this.remember;
    }

    public boolean isAutoLogin() {
        return this.autoLogin;
    }
}
