package nz.fenneria.philipstvplayer;

import java.io.File;

import fi.iki.elonen.SimpleWebServer;

/**
 * The local web server that the display's browser loads the slides from. It serves the files
 * under Global.SLIDE_DATA_DIR on 127.0.0.1.
 */
public class DSWebServer extends SimpleWebServer {

    public DSWebServer(int port) {
        super("127.0.0.1", port, new File(Global.SLIDE_DATA_DIR), true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // A request means the browser is alive, so the next low-memory check may restart it.
        Global.canRestartChromeIfNeeded = true;
        return super.serve(session);
    }
}
