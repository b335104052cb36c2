package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the string elements of a list of text values.
 */
public class ArrayOfString {

    /**
     * Unwrapped, so each string element sits directly in this object.
     */
    @JsonProperty("string")
    @JacksonXmlElementWrapper(useWrapping=false)
    protected List<String> string;

    /**
     * Never null: an absent list becomes an empty one.
     */
    public List<String> getString() {
        if (string == null) {
            string = new ArrayList<String>();
        }
        return string;
    }

}
