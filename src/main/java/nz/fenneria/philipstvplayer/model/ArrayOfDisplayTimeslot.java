/*
 * Maps a list of DisplayTimeslot elements. With wrapping off, each DisplayTimeslot element sits
 * directly under this object's element rather than inside an extra wrapper.
 */
package nz.fenneria.philipstvplayer.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.ArrayList;

public class ArrayOfDisplayTimeslot {

    @JsonProperty("DisplayTimeslot")
    @JacksonXmlElementWrapper(useWrapping = false)
    public ArrayList<DisplayTimeslot> displayTimeslots = new ArrayList<>();

}
