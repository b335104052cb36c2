/*
 * Request that carries only an auth token; with no JsonProperty, its element name stays authToken.
 */
package nz.fenneria.philipstvplayer.ws;

public class GetAllSlides {

    protected String authToken;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String value) {
        this.authToken = value;
    }

}
