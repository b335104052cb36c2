/*
 * Reply wrapper whose GetAllSlidesResult element holds the slide list; the getter returns null
 * when that element is absent.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetAllSlidesResponse {

    @JsonProperty("GetAllSlidesResult")
    protected ArrayOfDigitalSignageSlide getAllSlidesResult;

    public ArrayOfDigitalSignageSlide getGetAllSlidesResult() {
        return getAllSlidesResult;
    }

    public void setGetAllSlidesResult(ArrayOfDigitalSignageSlide value) {
        this.getAllSlidesResult = value;
    }

}
