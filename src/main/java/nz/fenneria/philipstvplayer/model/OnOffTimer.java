/*
 * Public-field timer record: seven weekday flags, a weekly-repeat flag, a page, an input source,
 * and an hour and minute.
 */
package nz.fenneria.philipstvplayer.model;

public class OnOffTimer {
    public boolean sunday;
    public boolean monday;
    public boolean tuesday;
    public boolean wednesday;
    public boolean thursday;
    public boolean friday;
    public boolean saturday;
    public boolean everyWeek;
    public int page;
    public String inputSource;
    public int hour;
    public int minute;
}
