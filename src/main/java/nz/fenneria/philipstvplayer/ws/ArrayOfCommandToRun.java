/*
 * Holds the CommandToRun entries of a reply, read from repeated CommandToRun elements that sit
 * directly in the parent with no wrapper element.
 */
package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfCommandToRun {

    @JsonProperty("CommandToRun")
    @JacksonXmlElementWrapper(useWrapping=false)
    protected List<CommandToRun> commandToRun;

    /**
     * Never returns null; it creates the list on first call and then hands back that same live
     * list.
     */
    public List<CommandToRun> getCommandToRun() {
        if (commandToRun == null) {
            commandToRun = new ArrayList<CommandToRun>();
        }
        return commandToRun;
    }

}
