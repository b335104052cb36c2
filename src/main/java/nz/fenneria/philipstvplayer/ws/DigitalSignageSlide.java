/*
 * Describes one slide in a listing. Jackson fills each field from the element named in its
 * JsonProperty annotation, and the getters and setters only read and write those fields with no
 * checks or conversion, so any value the reply carries is kept as given.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class DigitalSignageSlide {

    /**
     * The int and boolean fields stay 0 or false when their element is missing from the reply, so
     * a zero order, duration or id reads the same as an absent one.
     */
    @JsonProperty("DisplayOrder")
    protected int displayOrder;
    @JsonProperty("DownloadUrl")
    protected String downloadUrl;
    @JsonProperty("DurationInSeconds")
    protected int durationInSeconds;
    /**
     * Null when the reply has no GeneratedDate element, since, unlike the int fields, it has no
     * default value.
     */
    @JsonProperty("GeneratedDate")
    protected Date generatedDate;
    /**
     * Stored apart from generatedDate; nothing in this class checks that the two agree.
     */
    @JsonProperty("GeneratedSecondsAgo")
    protected int generatedSecondsAgo;
    @JsonProperty("HasVideo")
    protected boolean hasVideo;
    @JsonProperty("HideInformationBar")
    protected boolean hideInformationBar;
    @JsonProperty("SlideId")
    protected int slideId;
    @JsonProperty("Title")
    protected String title;

    public int getSlideId() {
        return slideId;
    }

    public void setSlideId(int value) {
        this.slideId = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public Date getGeneratedDate() {
        return generatedDate;
    }

    public void setGeneratedDate(Date value) {
        this.generatedDate = value;
    }

    public int getGeneratedSecondsAgo() {
        return generatedSecondsAgo;
    }

    public void setGeneratedSecondsAgo(int value) {
        this.generatedSecondsAgo = value;
    }

    public int getDurationInSeconds() {
        return durationInSeconds;
    }

    public void setDurationInSeconds(int value) {
        this.durationInSeconds = value;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int value) {
        this.displayOrder = value;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String value) {
        this.downloadUrl = value;
    }

    public boolean isHideInformationBar() {
        return hideInformationBar;
    }

    public void setHideInformationBar(boolean value) {
        this.hideInformationBar = value;
    }

    /**
     * The getter is named isHasVideo because the boolean field is hasVideo; the element name still
     * comes from the field annotation, HasVideo.
     */
    public boolean isHasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean value) {
        this.hasVideo = value;
    }

}
