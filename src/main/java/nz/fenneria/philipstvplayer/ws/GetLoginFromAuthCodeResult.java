package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The login that an auth code stands for. An unknown code leaves the login empty and sets the
 * error message.
 */
public class GetLoginFromAuthCodeResult {

    @JsonProperty("Username")
    protected String username;
    @JsonProperty("Password")
    protected String password;
    @JsonProperty("ErrorMessage")
    protected String errorMessage;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
