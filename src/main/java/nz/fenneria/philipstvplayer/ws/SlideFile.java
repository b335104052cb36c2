package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SlideFile {
    /**
     * The annotation strings must match the API's PascalCase keys exactly. The Java field names
     * can change freely.
     */
    @JsonProperty("FileName")
    protected String fileName;
    @JsonProperty("FilePath")
    protected String filePath;
    /**
     * Because this is a primitive int, a missing key leaves it at 0, which cannot be told apart
     * from a reported size of zero.
     */
    @JsonProperty("SizeInKb")
    protected int sizeInKb;
    /**
     * The string fields stay null when the key is absent.
     */
    @JsonProperty("DownloadUrl")
    protected String downloadUrl;
    /**
     * A missing key also leaves 0 here rather than failing deserialisation, so absence reads the
     * same as a reported zero.
     */
    @JsonProperty("UpdatedSecondsAgo")
    protected int updatedSecondsAgo;

    /**
     * Gets the value of the fileName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the value of the fileName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFileName(String value) {
        this.fileName = value;
    }

    /**
     * Gets the value of the filePath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Sets the value of the filePath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFilePath(String value) {
        this.filePath = value;
    }

    /**
     * Gets the value of the sizeInKb property.
     * 
     */
    public int getSizeInKb() {
        return sizeInKb;
    }

    /**
     * Sets the value of the sizeInKb property.
     * 
     */
    public void setSizeInKb(int value) {
        this.sizeInKb = value;
    }

    /**
     * Gets the value of the downloadUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Sets the value of the downloadUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDownloadUrl(String value) {
        this.downloadUrl = value;
    }

    /**
     * Gets the value of the updatedSecondsAgo property.
     * 
     */
    public int getUpdatedSecondsAgo() {
        return updatedSecondsAgo;
    }

    /**
     * Sets the value of the updatedSecondsAgo property.
     * 
     */
    public void setUpdatedSecondsAgo(int value) {
        this.updatedSecondsAgo = value;
    }

}
