package nz.fenneria.philipstvplayer.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A remote command returned by the device data push: its name and its options as given.
 */
public class CommandToRun {

    @JsonProperty("Command")
    protected String command;
    @JsonProperty("Options")
    protected String options;

    public String getCommand() {
        return command;
    }

    public String getOptions() {
        return options;
    }

}
