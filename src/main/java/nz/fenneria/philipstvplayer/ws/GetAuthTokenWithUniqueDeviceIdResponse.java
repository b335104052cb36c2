/*
 * Reply wrapper mapping the GetAuthTokenWithUniqueDeviceIdResult element to an AuthToken; the
 * getter returns null when the reply lacks that element, so callers check it first.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetAuthTokenWithUniqueDeviceIdResponse {

    @JsonProperty("GetAuthTokenWithUniqueDeviceIdResult")
    protected AuthToken getAuthTokenWithUniqueDeviceIdResult;

    public AuthToken getGetAuthTokenWithUniqueDeviceIdResult() {
        return getAuthTokenWithUniqueDeviceIdResult;
    }

    public void setGetAuthTokenWithUniqueDeviceIdResult(AuthToken value) {
        this.getAuthTokenWithUniqueDeviceIdResult = value;
    }

}
