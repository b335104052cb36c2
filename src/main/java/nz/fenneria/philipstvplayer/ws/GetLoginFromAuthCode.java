/*
 * Request that carries only an auth code; with no JsonProperty, its element name stays authCode.
 */
package nz.fenneria.philipstvplayer.ws;

public class GetLoginFromAuthCode {

    protected String authCode;

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String value) {
        this.authCode = value;
    }

}
