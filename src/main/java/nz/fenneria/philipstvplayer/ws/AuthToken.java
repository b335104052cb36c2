package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * The token of an auth result. A non-zero error code or an error message means no token was
 * given.
 */
public class AuthToken {

    @JsonProperty("Token")
    protected String token;
    @JsonProperty("ExpiryDate")
    protected Date expiryDate;
    @JsonProperty("ErrorCode")
    protected String errorCode;
    @JsonProperty("ErrorMessage")
    protected String errorMessage;

    public String getToken() {
        return token;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
