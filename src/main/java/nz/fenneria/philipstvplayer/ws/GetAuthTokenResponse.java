/*
 * Reply wrapper mapping the GetAuthTokenResult element to an AuthToken; the getter returns null if
 * that element is missing.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetAuthTokenResponse {

    @JsonProperty("GetAuthTokenResult")
    protected AuthToken getAuthTokenResult;

    public AuthToken getGetAuthTokenResult() {
        return getAuthTokenResult;
    }

    public void setGetAuthTokenResult(AuthToken value) {
        this.getAuthTokenResult = value;
    }

}
