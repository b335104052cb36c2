/*
 * Mutable holder for server address, credentials, sync intervals and timing state, with public
 * fields and no logic. Strings default to "" and apiVersion to "1". Ints start at 0, booleans at
 * false, and the dates and slide array at null until assigned.
 */
package nz.fenneria.philipstvplayer.model;

import java.util.Date;

public class AppSettings {

    public String domainName = "";

    public String authCode = "";
    public String username = "";
    public String password = "";
    public String authToken = "";
    public String apiVersion = "1";

    public int minutesBetweenSlideSyncs;
    public int secondsBetweenInfoBarSyncs;
    public boolean disableInformationBar;
    public boolean enterUsernameAndPassword;
    public boolean reloadInformationBar;

    public Date lastSlideSync;
    public Date lastInformationBarSync;
    public Date nextSlideSync;
    public Date nextInformationBarSync;
    public Date indexLastUpdated;

    public String indexFileLocation = "";
    public SlideIdAndLastUpdateTime[] slideIdsAndLastUpdateTimes;

}
