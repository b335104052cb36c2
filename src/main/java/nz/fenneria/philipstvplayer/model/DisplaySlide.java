/*
 * Slide entry in a display timeslot. The converting constructor copies title, duration, flags and
 * generated date from a service slide, and derives location as the slide id plus "/index.htm", so
 * id 42 gives "42/index.htm". Jackson names the date "updateddate".
 */
package nz.fenneria.philipstvplayer.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import nz.fenneria.philipstvplayer.ws.DigitalSignageSlideWithFullFileList;

public class DisplaySlide {

    public String name;
    public String location;
    public int duration;
    public boolean hasVideo;
    public boolean hideInformationBar;

    @JsonProperty("updateddate")
    public Date updatedDate;

    public DisplaySlide() {
    }

    public DisplaySlide(DigitalSignageSlideWithFullFileList sourceSlide) {
        this.name = sourceSlide.getTitle();
        this.location = sourceSlide.getSlideId() + "/index.htm";
        this.duration = sourceSlide.getDurationInSeconds();
        this.hideInformationBar = sourceSlide.isHideInformationBar();
        this.updatedDate = sourceSlide.getGeneratedDate();
        this.hasVideo = sourceSlide.isHasVideo();
    }

}
