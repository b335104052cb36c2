/*
 * Holds the timeslots that carry their file lists, read from repeated TimeslotWithFullFileList
 * elements placed directly in the parent, since wrapping is off.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfTimeslotWithFullFileList {

    @JsonProperty("TimeslotWithFullFileList")
    @JacksonXmlElementWrapper(useWrapping=false)
    protected List<TimeslotWithFullFileList> timeslotWithFullFileList;

    /**
     * Returns an empty list instead of null when no such element was read, and the same live list
     * on later calls.
     */
    public List<TimeslotWithFullFileList> getTimeslotWithFullFileList() {
        if (timeslotWithFullFileList == null) {
            timeslotWithFullFileList = new ArrayList<>();
        }
        return timeslotWithFullFileList;
    }

}
