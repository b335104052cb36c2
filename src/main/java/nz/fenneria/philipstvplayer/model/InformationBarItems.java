/*
 * Jackson XML root for an information bar, mapping PascalCase element names to fields. It holds
 * text, background colour and background image settings, a separate global set of the same three,
 * and the list of entries.
 */
package nz.fenneria.philipstvplayer.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;

@JacksonXmlRootElement(localName = "InformationBarItems")
public class InformationBarItems {
    @JsonProperty(value = "TextColour")
    public String textColour;

    @JsonProperty(value = "BackgroundColour")
    public String backgroundColour;

    @JsonProperty(value = "BackgroundImageSrc")
    public String backgroundImageSrc;

    @JsonProperty(value = "GlobalTextColour")
    public String globalTextColour;

    @JsonProperty(value = "GlobalBackgroundColour")
    public String globalBackgroundColour;

    @JsonProperty(value = "GlobalBackgroundImageSrc")
    public String globalBackgroundImageSrc;

    /**
     * The entries are read as repeated InformationBarItem elements nested inside an Items wrapper
     * element.
     */
    @JsonProperty(value = "InformationBarItem")
    @JacksonXmlElementWrapper(localName = "Items")
    public ArrayList<InformationBarItem> items;
}
