/*
 * Maps one schedule window from the service's StartTime, EndTime and Slides elements. The times
 * stay as the text received, since nothing here parses or checks them.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A timeslot with plain slides, the twin of TimeslotWithFullFileList.
 */
public class Timeslot {

    @JsonProperty("StartTime")
    protected String startTime;
    @JsonProperty("EndTime")
    protected String endTime;
    @JsonProperty("Slides")
    protected ArrayOfDigitalSignageSlide slides;

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public ArrayOfDigitalSignageSlide getSlides() {
        return slides;
    }

}
