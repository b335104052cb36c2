/*
 * A named command with optional options text. It also carries three check flags that Jackson
 * leaves out of serialization.
 */
package nz.fenneria.philipstvplayer.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class RemoteCommand {

    public String title;
    public String command;
    public String options;
    @JsonIgnore
    public boolean checkSlideSync;
    @JsonIgnore
    public boolean checkInfoBarSync;
    @JsonIgnore
    public boolean checkDeletingFiles;

    public RemoteCommand(String title, String command, String options, boolean checkSlideSync, boolean checkInfoBarSync, boolean checkDeletingFiles) {
        this.title = title;
        this.command = command;
        this.options = options;
        this.checkSlideSync = checkSlideSync;
        this.checkInfoBarSync = checkInfoBarSync;
        this.checkDeletingFiles = checkDeletingFiles;
    }

    /**
     * The shorter constructors leave all three check flags false, and the two-argument one also
     * leaves options null.
     */
    public RemoteCommand(String title, String command, String options) {
        this.title = title;
        this.command = command;
        this.options = options;
    }

    public RemoteCommand(String title, String command) {
        this.title = title;
        this.command = command;
    }

    /**
     * Returns this, so options can be chained after construction.
     */
    public RemoteCommand setOptions(String options) {
        this.options = options;
        return this;
    }
}
