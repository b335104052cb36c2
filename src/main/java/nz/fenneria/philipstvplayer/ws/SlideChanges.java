package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * SlideChanges object as returned from the API (using JSON deserialisation)
 */
public class SlideChanges {
    /**
     * The JSON keys are PascalCase, and the annotation value, not the field name, must match the
     * API key. Renaming the field is fine, but editing the string stops it binding.
     */
    @JsonProperty("SlideId")
    protected int slideId;
    /**
     * This stays null when the key is absent.
     */
    @JsonProperty("UpdatesDownloadUrl")
    protected String updatesDownloadUrl;
    /**
     * This stays null when the response omits the key, so callers must check for null before
     * reading the list.
     */
    @JsonProperty("FilesToDelete")
    protected ArrayOfString filesToDelete;

    /**
     * Gets the value of the slideId property.
     * 
     */
    public int getSlideId() {
        return slideId;
    }

    /**
     * Sets the value of the slideId property.
     * 
     */
    public void setSlideId(int value) {
        this.slideId = value;
    }

    /**
     * Gets the value of the updatesDownloadUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUpdatesDownloadUrl() {
        return updatesDownloadUrl;
    }

    /**
     * Sets the value of the updatesDownloadUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUpdatesDownloadUrl(String value) {
        this.updatesDownloadUrl = value;
    }

    /**
     * Gets the value of the filesToDelete property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfString }
     *     
     */
    public ArrayOfString getFilesToDelete() {
        return filesToDelete;
    }

    /**
     * Sets the value of the filesToDelete property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfString }
     *     
     */
    public void setFilesToDelete(ArrayOfString value) {
        this.filesToDelete = value;
    }

}
