package nz.fenneria.philipstvplayer.helper;

/**
 * Used for passing the results of a method back to the caller of the method
 */
public interface CallbackHandler {
    void onSuccess(Object... params);

    void onFailure(Throwable t);

    void onProgress(Object... params);
}
