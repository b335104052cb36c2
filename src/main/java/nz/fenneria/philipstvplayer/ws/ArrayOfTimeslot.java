/*
 * Holds timeslots, read from repeated Timeslot elements that appear directly in the parent with no
 * wrapper element.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfTimeslot {

    @JsonProperty("Timeslot")
    @JacksonXmlElementWrapper(useWrapping=false)
    protected List<Timeslot> timeslot;

    /**
     * Creates an empty list when none was read, so callers can iterate without a null check.
     */
    public List<Timeslot> getTimeslot() {
        if (timeslot == null) {
            timeslot = new ArrayList<Timeslot>();
        }
        return this.timeslot;
    }

}
