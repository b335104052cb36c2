/*
 * Copies the current global app settings into a standalone object: domain, auth code, credentials,
 * sync intervals and information-bar flags.
 */
package nz.fenneria.philipstvplayer.model;

import nz.fenneria.philipstvplayer.Global;

public class RemoteAppSettings {

    public String domainName = "";
    public String authCode = "";
    public String username = "";
    public String password = "";
    public int minutesBetweenSlideSyncs;
    public int secondsBetweenInfoBarSyncs;
    public boolean disableInformationBar;
    public boolean enterUsernameAndPassword;

    /**
     * Every field is overwritten from Global.APP_SETTINGS, so the "" initialisers are replaced,
     * and a null there becomes null here. APP_SETTINGS must be set before construction. Later
     * reassignments of the global fields do not affect this snapshot.
     */
    public RemoteAppSettings() {
        this.domainName = Global.APP_SETTINGS.domainName;
        this.authCode = Global.APP_SETTINGS.authCode;
        this.username = Global.APP_SETTINGS.username;
        this.password = Global.APP_SETTINGS.password;
        this.minutesBetweenSlideSyncs = Global.APP_SETTINGS.minutesBetweenSlideSyncs;
        this.secondsBetweenInfoBarSyncs = Global.APP_SETTINGS.secondsBetweenInfoBarSyncs;
        this.disableInformationBar = Global.APP_SETTINGS.disableInformationBar;
        this.enterUsernameAndPassword = Global.APP_SETTINGS.enterUsernameAndPassword;
    }
}
