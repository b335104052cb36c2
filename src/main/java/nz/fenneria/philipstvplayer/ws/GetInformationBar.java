/*
 * Request that carries only an auth token; without JsonProperty, its element name stays authToken.
 */
package nz.fenneria.philipstvplayer.ws;

public class GetInformationBar {

    protected String authToken;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String value) {
        this.authToken = value;
    }

}
