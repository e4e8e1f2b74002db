package core;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.multipart.FilePart;
import app.multipart.MultipartRequestBuilder;
import app.multipart.PinLoadListener;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a MultipartRequestBuilder's request off the UI thread and hands the answer to its
 * listener: onComplete with the body, or onError with the URL and a message that holds the HTTP
 * status. API requests are multipart posts with the session token; others (the video data API)
 * are plain gets. Both base addresses can be pointed elsewhere by the settings.
 */
public class RequestManager {
    private static final String API_BASE = "https://api.example/";
    private static final String VIDEO_API_BASE = "https://www.googleapis.com/";

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** A null request is not sent; a disabled one is not sent either, and its listener is told. */
    public void sendRequest(MultipartRequestBuilder builder, PinLoadListener listener) {
        if (builder == null) {
            Log.w("RequestManager", "no request to send");
        } else if (!builder.isEnabled()) {
            executor.execute(() -> listener.onError(builder.getRequestId(), builder.getUrl(), "not sent: a value is empty"));
        } else {
            executor.execute(() -> send(builder, listener));
        }
    }

    private void send(MultipartRequestBuilder builder, PinLoadListener listener) {
        String url = builder.getUrl();
        int id = builder.getRequestId();
        Request.Builder request = new Request.Builder();
        if (url.startsWith(API_BASE)) {
            url = AppState.getPrefs().getString(AppState.API_BASE_URL, API_BASE) + url.substring(API_BASE.length());
            MultipartBody.Builder body = builder.getBodyBuilder();
            FilePart filePart = builder.getFilePart();
            if (filePart != null) {
                File file = new File(filePart.getPath());
                MediaType type = filePart.getMediaType() != null ? filePart.getMediaType()
                        : MediaType.parse("application/octet-stream");
                body.addFormDataPart("file", file.getName(), RequestBody.create(type, file));
            }
            request.post(body.build());
            if (AppState.session != null) {
                request.header("X-Session-Token", AppState.session);
            }
        } else if (url.startsWith(VIDEO_API_BASE)) {
            url = AppState.getPrefs().getString(AppState.VIDEO_API_BASE_URL, VIDEO_API_BASE)
                    + url.substring(VIDEO_API_BASE.length());
        }
        String text;
        int code;
        try (Response response = client.newCall(request.url(url).build()).execute()) {
            text = response.body() != null ? response.body().string() : "";
            code = response.code();
        } catch (IOException | IllegalArgumentException e) {
            listener.onError(id, url, String.valueOf(e.getMessage()));
            return;
        }
        if (code >= 200 && code < 300) {
            listener.onComplete(id, text);
        } else {
            listener.onError(id, url, "HTTP " + code + " " + text);
        }
    }
}
