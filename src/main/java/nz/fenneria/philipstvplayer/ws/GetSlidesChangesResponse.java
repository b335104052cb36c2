/*
 * Reply wrapper whose GetSlidesChangesResult element maps to SlideChanges; the getter returns null
 * when that element is absent.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetSlidesChangesResponse {

    @JsonProperty("GetSlidesChangesResult")
    protected SlideChanges getSlidesChangesResult;

    public SlideChanges getGetSlidesChangesResult() {
        return getSlidesChangesResult;
    }

    public void setGetSlidesChangesResult(SlideChanges value) {
        this.getSlidesChangesResult = value;
    }

}
