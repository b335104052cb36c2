package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A timeslot whose slides carry their full file lists. Start and end times are kept as the text
 * the service sent.
 */
public class TimeslotWithFullFileList {

    @JsonProperty("StartTime")
    protected String startTime;
    @JsonProperty("EndTime")
    protected String endTime;
    @JsonProperty("Slides")
    protected ArrayOfDigitalSignageSlideWithFullFileList slides;

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public ArrayOfDigitalSignageSlideWithFullFileList getSlides() {
        return slides;
    }

}
