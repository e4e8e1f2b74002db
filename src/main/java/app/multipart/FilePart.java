package app.multipart;

import okhttp3.MediaType;

/**
 * A file to upload with a request; the request manager attaches it to the body as the "file"
 * part. A null media type is sent as application/octet-stream.
 */
public class FilePart {
    private final String path;
    private final MediaType mediaType;

    public FilePart(String path, MediaType mediaType) {
        this.path = path;
        this.mediaType = mediaType;
    }

    public String getPath() {
        return path;
    }

    public MediaType getMediaType() {
        return mediaType;
    }
}
