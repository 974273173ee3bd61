/*
 * Holds the server's JSON login reply, filled by Gson through the serialized names, or a locally
 * built failure that carries only an error.
 */
package app.login;

import util.StringUtils;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    @SerializedName("error")
    private String error;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("token_type")
    private String tokenType;
    @SerializedName("username")
    private String username;

    public LoginResponse(String error) {
        this(error, null);
    }

    public LoginResponse(String error, String defaultError) {
        // An empty error becomes the given default or "unknown error", so a response built here
        // always has a non-empty error.
        this.error = StringUtils.isEmpty(error) ?
                defaultError != null ? defaultError : "unknown error" :
                error;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getError() {
        return error;
    }

    public String getUsername() {
        return username;
    }

    public boolean isSuccess() {
        // Success needs no error plus both a token type and an access token, so locally built
        // responses are never successful.
        return StringUtils.isEmpty(error) && !StringUtils.isEmpty(tokenType) && !StringUtils.isEmpty(accessToken);
    }
}
