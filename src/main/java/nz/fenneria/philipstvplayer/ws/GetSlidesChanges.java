/*
 * Request asking for the changes to one slide since a given time, made of an auth token, a slide
 * id and a minimum change time.
 */
package nz.fenneria.philipstvplayer.ws;

import java.util.Date;

public class GetSlidesChanges {

    protected String authToken;
    /**
     * With no JsonProperty, the fields keep their names as element names; an unset date stays
     * null, while an unset slideId stays 0.
     */
    protected Date minimumChangeDateTime;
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

    public Date getMinimumChangeDateTime() {
        return minimumChangeDateTime;
    }

    public void setMinimumChangeDateTime(Date value) {
        this.minimumChangeDateTime = value;
    }

}
