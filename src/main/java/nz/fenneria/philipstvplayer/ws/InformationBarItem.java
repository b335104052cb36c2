package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One item of the information bar as the service sends it. The image is a file name inside the
 * images zip.
 */
public class InformationBarItem {

    @JsonProperty("Text")
    protected String text;
    @JsonProperty("ImageSrc")
    protected String imageSrc;
    @JsonProperty("IsGlobal")
    protected boolean isGlobal;

    public String getText() {
        return text;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public boolean isIsGlobal() {
        return isGlobal;
    }

}
