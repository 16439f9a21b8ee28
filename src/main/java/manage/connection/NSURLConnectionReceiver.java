package manage.connection;

/**
 * Receives the outcome of one NSURLConnection request (called on its background thread).
 */
public interface NSURLConnectionReceiver {
    void onStart();

    /**
     * The whole body arrives at once; each caller decodes or saves it itself.
     */
    void onSuccess(byte[] data);

    void onFailure(int code, String body);

    void onFinish();
}
