/*
 * Request asking for one slide's changes within a span given as a count of seconds, sent with an
 * auth token.
 */
package nz.fenneria.philipstvplayer.ws;

public class GetSlidesChangesSecondsAgo {

    protected String authToken;
    /**
     * Both ints default to 0 when never set, so a request built without setSecondsAgo sends 0.
     */
    protected int secondsAgo;
    protected int slideId;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String value) {
        this.authToken = value;
    }

    public int getSlideId() {
        return slideId;
    }

    public void setSlideId(int value) {
        this.slideId = value;
    }

    public int getSecondsAgo() {
        return secondsAgo;
    }

    public void setSecondsAgo(int value) {
        this.secondsAgo = value;
    }

}
