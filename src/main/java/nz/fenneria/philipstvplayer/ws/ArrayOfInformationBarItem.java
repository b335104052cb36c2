/*
 * Holds information bar entries, read from repeated InformationBarItem elements that sit directly
 * in the parent, with no extra wrapper element around them.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfInformationBarItem {

    @JsonProperty("InformationBarItem")
    @JacksonXmlElementWrapper(useWrapping=false)
    protected List<InformationBarItem> informationBarItem;

    /**
     * Returns an empty list instead of null when nothing was read, and returns the same list on
     * every later call.
     */
    public List<InformationBarItem> getInformationBarItem() {
        if (informationBarItem == null) {
            informationBarItem = new ArrayList<>();
        }
        return this.informationBarItem;
    }

}
