/*
 * Holds a slide's files, read from repeated SlideFile elements placed directly in the parent,
 * since element wrapping is turned off.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfSlideFile {

    @JsonProperty("SlideFile")
    @JacksonXmlElementWrapper(useWrapping=false)
    protected List<SlideFile> slideFile;

    /**
     * Never null: an empty list is created on first call when no SlideFile element was read.
     */
    public List<SlideFile> getSlideFile() {
        if (slideFile == null) {
            slideFile = new ArrayList<>();
        }
        return this.slideFile;
    }

}
