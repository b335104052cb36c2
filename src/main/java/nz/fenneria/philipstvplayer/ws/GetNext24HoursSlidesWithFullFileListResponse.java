/*
 * Reply wrapper whose GetNext24HoursSlidesWithFullFileListResult element holds timeslots that
 * carry file lists; the getter returns null if that element is missing, while the inner list
 * getter never does.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetNext24HoursSlidesWithFullFileListResponse {

    @JsonProperty("GetNext24HoursSlidesWithFullFileListResult")
    protected ArrayOfTimeslotWithFullFileList getNext24HoursSlidesWithFullFileListResult;

    public ArrayOfTimeslotWithFullFileList getGetNext24HoursSlidesWithFullFileListResult() {
        return getNext24HoursSlidesWithFullFileListResult;
    }

    public void setGetNext24HoursSlidesWithFullFileListResult(ArrayOfTimeslotWithFullFileList value) {
        this.getNext24HoursSlidesWithFullFileListResult = value;
    }

}
