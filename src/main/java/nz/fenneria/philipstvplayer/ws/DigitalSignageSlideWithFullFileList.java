/*
 * Describes one slide together with its files. It has the same fields as DigitalSignageSlide, plus
 * SlideFiles and ZipFileSizeInKb. Jackson fills each field from the element named in its
 * annotation, and the accessors only read and write those fields without validation. The nested
 * ArrayOfSlideFile carries the per-file entries, so code that walks a slide's files goes from here
 * through getSlideFiles and then getSlideFile.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class DigitalSignageSlideWithFullFileList {

    /**
     * A missing element leaves an int or boolean at 0 or false, which looks the same as a real
     * zero or false sent by the reply.
     */
    @JsonProperty("DisplayOrder")
    protected int displayOrder;
    @JsonProperty("DownloadUrl")
    protected String downloadUrl;
    @JsonProperty("DurationInSeconds")
    protected int durationInSeconds;
    /**
     * Stays null when GeneratedDate is absent from the reply.
     */
    @JsonProperty("GeneratedDate")
    protected Date generatedDate;
    @JsonProperty("GeneratedSecondsAgo")
    protected int generatedSecondsAgo;
    @JsonProperty("HasVideo")
    protected boolean hasVideo;
    @JsonProperty("HideInformationBar")
    protected boolean hideInformationBar;
    /**
     * Null when the reply has no SlideFiles element; only the inner list in ArrayOfSlideFile is
     * guarded against null, so check this field before calling getSlideFile.
     */
    @JsonProperty("SlideFiles")
    protected ArrayOfSlideFile slideFiles;
    @JsonProperty("SlideId")
    protected int slideId;
    @JsonProperty("Title")
    protected String title;
    /**
     * Stays 0 when the element is absent, so 0 does not prove the reply reported an empty size.
     */
    @JsonProperty("ZipFileSizeInKb")
    protected int zipFileSizeInKb;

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

    public boolean isHasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean value) {
        this.hasVideo = value;
    }

    public int getZipFileSizeInKb() {
        return zipFileSizeInKb;
    }

    public void setZipFileSizeInKb(int value) {
        this.zipFileSizeInKb = value;
    }

    /**
     * Returns the field as stored and may return null, unlike the ArrayOf getters, which create
     * their lists on demand.
     */
    public ArrayOfSlideFile getSlideFiles() {
        return slideFiles;
    }

    public void setSlideFiles(ArrayOfSlideFile value) {
        this.slideFiles = value;
    }

}
