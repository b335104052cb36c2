/*
 * Holds the slides that carry their file lists, read from repeated
 * DigitalSignageSlideWithFullFileList elements that appear directly in the parent element, since
 * wrapping is off.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfDigitalSignageSlideWithFullFileList {

    @JsonProperty("DigitalSignageSlideWithFullFileList")
    @JacksonXmlElementWrapper(useWrapping=false)
    protected List<DigitalSignageSlideWithFullFileList> digitalSignageSlideWithFullFileList;

    /**
     * Creates the list on first use, so an absent element yields an empty list; items added
     * through the returned list stay in this object.
     */
    public List<DigitalSignageSlideWithFullFileList> getDigitalSignageSlideWithFullFileList() {
        if (digitalSignageSlideWithFullFileList == null) {
            digitalSignageSlideWithFullFileList = new ArrayList<>();
        }
        return this.digitalSignageSlideWithFullFileList;
    }

}
