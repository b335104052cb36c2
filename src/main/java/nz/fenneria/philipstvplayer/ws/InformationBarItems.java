/*
 * Holds the information bar's styling, its image location, its last update time and its list of
 * items, all filled by Jackson from the reply's elements. The accessors only read and write the
 * fields, with no checks or defaults, so any field whose element is missing stays null. Colours
 * and images are held twice, once in plain fields and once in Global ones, and the class keeps
 * both sets without choosing between them.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class InformationBarItems {

    /**
     * The plain colour and image fields are independent of their Global counterparts; setting one
     * never changes the other.
     */
    @JsonProperty("BackgroundColour")
    protected String backgroundColour;
    @JsonProperty("BackgroundImageSrc")
    protected String backgroundImageSrc;
    /**
     * Global values are stored as separate strings and are never merged with, or used in place of,
     * the plain ones here.
     */
    @JsonProperty("GlobalBackgroundColour")
    protected String globalBackgroundColour;
    @JsonProperty("GlobalBackgroundImageSrc")
    protected String globalBackgroundImageSrc;
    @JsonProperty("GlobalTextColour")
    protected String globalTextColour;
    /**
     * Kept as the string given in the reply; nothing here joins it with backgroundImageSrc or
     * checks its form.
     */
    @JsonProperty("ImagesDownloadUrl")
    protected String imagesDownloadUrl;
    /**
     * Null when the reply has no Items element; only the inner list in ArrayOfInformationBarItem
     * is created on demand, so check this before calling getInformationBarItem.
     */
    @JsonProperty("Items")
    protected ArrayOfInformationBarItem items;
    /**
     * Stays null when LastUpdated is absent, so code comparing update times needs a null check.
     */
    @JsonProperty("LastUpdated")
    protected Date lastUpdated;
    @JsonProperty("TextColour")
    protected String textColour;

    public String getBackgroundColour() {
        return backgroundColour;
    }

    public void setBackgroundColour(String value) {
        this.backgroundColour = value;
    }

    public String getBackgroundImageSrc() {
        return backgroundImageSrc;
    }

    public void setBackgroundImageSrc(String value) {
        this.backgroundImageSrc = value;
    }

    public String getTextColour() {
        return textColour;
    }

    public void setTextColour(String value) {
        this.textColour = value;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date value) {
        this.lastUpdated = value;
    }

    public String getImagesDownloadUrl() {
        return imagesDownloadUrl;
    }

    public void setImagesDownloadUrl(String value) {
        this.imagesDownloadUrl = value;
    }

    public ArrayOfInformationBarItem getItems() {
        return items;
    }

    public void setItems(ArrayOfInformationBarItem value) {
        this.items = value;
    }

    public String getGlobalBackgroundColour() {
        return globalBackgroundColour;
    }

    public void setGlobalBackgroundColour(String value) {
        this.globalBackgroundColour = value;
    }

    public String getGlobalBackgroundImageSrc() {
        return globalBackgroundImageSrc;
    }

    public void setGlobalBackgroundImageSrc(String value) {
        this.globalBackgroundImageSrc = value;
    }

    public String getGlobalTextColour() {
        return globalTextColour;
    }

    public void setGlobalTextColour(String value) {
        this.globalTextColour = value;
    }

}
