/*
 * Checked exception for the app's own failures; the four constructors pass their arguments
 * straight to Exception.
 */
package nz.fenneria.philipstvplayer.model;

public class DSException extends Exception {

    public DSException() {
    }

    public DSException(String msg) {
        super(msg);
    }

    public DSException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DSException(Throwable cause) {
        super(cause);
    }

}
