/*
 * Reply wrapper whose GetNext24HoursSlidesResult element holds an ArrayOfTimeslot; the getter
 * returns null when that element is absent.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetNext24HoursSlidesResponse {

    @JsonProperty("GetNext24HoursSlidesResult")
    protected ArrayOfTimeslot getNext24HoursSlidesResult;

    public ArrayOfTimeslot getGetNext24HoursSlidesResult() {
        return getNext24HoursSlidesResult;
    }

    public void setGetNext24HoursSlidesResult(ArrayOfTimeslot value) {
        this.getNext24HoursSlidesResult = value;
    }

}
