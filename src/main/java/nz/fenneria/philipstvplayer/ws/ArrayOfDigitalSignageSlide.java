/*
 * Holds the slides of a listing, read from repeated DigitalSignageSlide elements placed directly
 * in the parent because element wrapping is turned off.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfDigitalSignageSlide {

    @JsonProperty("DigitalSignageSlide")
    @JacksonXmlElementWrapper(useWrapping=false)
    protected List<DigitalSignageSlide> digitalSignageSlide;

    /**
     * When no DigitalSignageSlide element was read, this creates an empty list, so callers get an
     * empty list rather than null.
     */
    public List<DigitalSignageSlide> getDigitalSignageSlide() {
        if (digitalSignageSlide == null) {
            digitalSignageSlide = new ArrayList<>();
        }
        return this.digitalSignageSlide;
    }

}
