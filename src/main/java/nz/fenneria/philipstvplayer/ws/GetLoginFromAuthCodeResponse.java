/*
 * Reply wrapper mapping the GetLoginFromAuthCodeResult element to a GetLoginFromAuthCodeResult
 * object; the getter returns null when the reply omits that element.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetLoginFromAuthCodeResponse {

    @JsonProperty("GetLoginFromAuthCodeResult")
    protected GetLoginFromAuthCodeResult getLoginFromAuthCodeResult;

    public GetLoginFromAuthCodeResult getGetLoginFromAuthCodeResult() {
        return getLoginFromAuthCodeResult;
    }

    public void setGetLoginFromAuthCodeResult(GetLoginFromAuthCodeResult value) {
        this.getLoginFromAuthCodeResult = value;
    }

}
