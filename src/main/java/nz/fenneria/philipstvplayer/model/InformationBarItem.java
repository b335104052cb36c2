/*
 * Jackson XML mapping for one information-bar entry: its text, an image source, and a flag read
 * from IsGlobal.
 */
package nz.fenneria.philipstvplayer.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "InformationBarItem")
public class InformationBarItem {
    public String text;
    public String imageSrc;
    @JsonProperty(value = "IsGlobal")
    public boolean isGlobal;
}
