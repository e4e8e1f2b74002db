package app.multipart;

/**
 * Receives the answer to a request sent through the request manager. Both calls arrive off the
 * UI thread, so views are touched only through runOnUiThread.
 */
public interface PinLoadListener {

    void onComplete(int requestId, String response);

    void onError(int requestId, String url, String message);
}
