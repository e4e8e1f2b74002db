/*
 * Assembles an OkHttp multipart form request through chained calls that all return the same
 * builder. The constructor sets the FORM type and adds a placeholder part first, then form fields
 * and files are appended to one shared MultipartBody.Builder in call order. The URL, an enabled
 * flag and one pending FilePart are held alongside for a caller to read back. Empty input for the
 * URL or required values clears the enabled flag instead of throwing.
 */
package app.multipart;

import android.text.TextUtils;
import android.util.Log;

import androidx.collection.SimpleArrayMap;

import java.io.File;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

public class MultipartRequestBuilder {

    private final MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
    private FilePart filePart;
    /**
     * Starts true; setUrl with an empty value, disableIfAnyEmpty and setEnabled(false) clear it,
     * and only setEnabled(true) sets it again.
     */
    private boolean enabled = true;
    private final int requestId;
    private String url = "https://api.example/";

    // Every form body starts with an empty placeholder part
    private static final Headers emptyPartHeaders = Headers.of("Content-Disposition", "form-data; name=\"empty\"");
    private static final RequestBody emptyPartBody = RequestBody.create(MediaType.parse("text/plain"),"");

    public MultipartRequestBuilder(int requestId) {
        this.requestId = requestId;

        bodyBuilder.setType(MultipartBody.FORM)
                .addPart(emptyPartHeaders, emptyPartBody);
    }

    /**
     * A null or empty path keeps any earlier file part, and a blank content type gives a null
     * media type. The part is only stored for getFilePart, never added to the body here.
     */
    public MultipartRequestBuilder setFilePart(String filePath, String contentType) {
        if (StringUtils.isNotEmpty(filePath)) {
            MediaType mediaType = null;

            if (StringUtils.isNotBlank(contentType)) {
                mediaType = MediaType.parse(contentType);
            }

            this.filePart = new FilePart(filePath, mediaType);
        }

        return this;
    }

    /**
     * Fields whose value is null or empty are skipped, so {"a":"1","b":""} adds only part a. The
     * one content type applies to every field.
     */
    public MultipartRequestBuilder addFormFields(SimpleArrayMap<String, String> formFields, String contentType) {
        for(int i = 0; i < formFields.size(); i++) {
            String key = formFields.keyAt(i);
            String value = formFields.get(key);

            if (StringUtils.isNotEmpty(value)) {
                MediaType mediaType = null;

                if (StringUtils.isNotBlank(contentType)) {
                    mediaType = MediaType.parse(contentType);
                }

                bodyBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""), RequestBody.create(mediaType, value));
            }
        }

        return this;
    }

    public MultipartBody.Builder getBodyBuilder() {
        return bodyBuilder;
    }

    public FilePart getFilePart() {
        return filePart;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public MultipartRequestBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public MultipartRequestBuilder setUrl(String url) {
        // An empty URL disables the request and keeps the previous URL rather than storing the
        // empty one.
        if (TextUtils.isEmpty(url)) {
            this.enabled = false;
        } else {
            this.url = url;
        }
        return this;
    }

    public MultipartRequestBuilder disableIfAnyEmpty(String... values) {
        if (values == null || values.length == 0) {
            return this;
        }

        // Stops at the first null or empty value; with no values the flag is left unchanged.
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                setEnabled(false);
                return this;
            }
        }
        return this;
    }

    /**
     * Segments are joined with no separator onto the fixed base, replacing any URL set earlier, so
     * ("users/", "5") gives the base plus "users/5".
     */
    public MultipartRequestBuilder appendUrl(String... segments) {
        if (segments != null && segments.length != 0) {
            StringBuilder builder = new StringBuilder();
            for (String segment : segments) {
                builder.append(segment);
            }
            url = "https://api.example/";
            Log.e("URL>>>>>>>>>>>", "https://api.example/");
            url = url + builder.toString();
        }

        return this;
    }

    public MultipartRequestBuilder addFile(File file) {
        // A missing file is skipped silently; each added file uses the field name "files" and
        // octet-stream whatever its type.
        if(file !=null && file.exists()){
            bodyBuilder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"files\"; filename=\"" + file.getName() + "\""),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
        }
        return this;
    }
}
