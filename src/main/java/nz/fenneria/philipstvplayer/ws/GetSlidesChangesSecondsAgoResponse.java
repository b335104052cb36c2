/*
 * Reply wrapper whose GetSlidesChangesSecondsAgoResult element maps to SlideChanges; the getter
 * returns null when the reply lacks that element.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetSlidesChangesSecondsAgoResponse {

    @JsonProperty("GetSlidesChangesSecondsAgoResult")
    protected SlideChanges getSlidesChangesSecondsAgoResult;

    public SlideChanges getGetSlidesChangesSecondsAgoResult() {
        return getSlidesChangesSecondsAgoResult;
    }

    public void setGetSlidesChangesSecondsAgoResult(SlideChanges value) {
        this.getSlidesChangesSecondsAgoResult = value;
    }

}
