/*
 * Plain public-field record for a firmware release and where to download it.
 */
package nz.fenneria.philipstvplayer.model;

public class FirmwareInfo {
    public String[] modelNames;
    public String version;
    public String date;
    public String firmwareUrl;
    public String fileSize;
}
