/*
 * One schedule period whose start and end times are kept as strings. Its slides are read and
 * written as DisplaySlide elements inside a Slides wrapper element.
 */
package nz.fenneria.philipstvplayer.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

public class DisplayTimeslot {

    @JsonProperty("starttime")
    public String startTime;

    @JsonProperty("endtime")
    public String endTime;

    @JsonProperty("DisplaySlide")
    @JacksonXmlElementWrapper(localName = "Slides")
    public List<DisplaySlide> slides;

}
