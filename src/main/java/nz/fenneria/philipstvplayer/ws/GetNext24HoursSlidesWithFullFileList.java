/*
 * Request that carries only an auth token, whose element name stays authToken because it has no
 * JsonProperty.
 */
package nz.fenneria.philipstvplayer.ws;

public class GetNext24HoursSlidesWithFullFileList {

    protected String authToken;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String value) {
        this.authToken = value;
    }

}
