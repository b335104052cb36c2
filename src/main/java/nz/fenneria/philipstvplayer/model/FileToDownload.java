/*
 * Holds one download job: the source URL, the target file path, whether the file is a zip archive,
 * and an expected size in kilobytes, exposed as a mutable bean with getters and setters.
 */
package nz.fenneria.philipstvplayer.model;

public class FileToDownload {

    private String url;
    private String destinationFilePath;
    private boolean isZipFile;
    /**
     * Expected size in kilobytes; nothing here checks it, so zero or negative values are stored as
     * given.
     */
    private int sizeInKb;

    public FileToDownload(String url, String destinationFilePath, boolean isZipFile, int sizeInKb) {
        this.url = url;
        this.destinationFilePath = destinationFilePath;
        this.isZipFile = isZipFile;
        this.sizeInKb = sizeInKb;
    }

    // Getters

    public String getUrl() {
        return url;
    }

    public String getDestinationFilePath() {
        return destinationFilePath;
    }

    public boolean isZipFile() {
        return isZipFile;
    }

    public int getSizeInKb() {
        return sizeInKb;
    }

    // Setters

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDestinationFilePath(String destinationFilePath) {
        this.destinationFilePath = destinationFilePath;
    }

    public void setZipFile(boolean zipFile) {
        // The setter is named setZipFile but writes isZipFile, matching the isZipFile getter for a
        // boolean property.
        isZipFile = zipFile;
    }

    public void setSizeInKb(int sizeInKb) {
        this.sizeInKb = sizeInKb;
    }
}
