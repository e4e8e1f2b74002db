/*
 * Tests how MultipartRequestBuilder turns form fields and files into body parts, keeps its file
 * part, joins URL segments onto the base, and disables itself on empty values.
 */
package app.multipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.collection.SimpleArrayMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import okhttp3.MultipartBody;

@RunWith(RobolectricTestRunner.class)
public class MultipartRequestBuilderTest {

    @Test
    public void emptyValuesGetNoPartAndBlankTypeLeavesNoMediaType() {
        SimpleArrayMap<String, String> fields = new SimpleArrayMap<>();
        fields.put("a", "1");
        fields.put("b", "");
        fields.put("c", null);
        // With a blank type, the three fields are expected to give two parts, the second without a
        // media type.
        MultipartBody body = new MultipartRequestBuilder(1).addFormFields(fields, " ").getBodyBuilder().build();
        assertEquals(2, body.size());
        assertNull(body.part(1).body().contentType());
    }

    @Test
    public void filePartKeptOnEmptyPathAndMissingFilesSkipped() throws Exception {
        MultipartRequestBuilder builder = new MultipartRequestBuilder(1).setFilePart("/a.jpg", "image/jpeg");
        // An empty path must not replace the file part set before it.
        builder.setFilePart("", "text/plain");
        assertEquals("/a.jpg", builder.getFilePart().getPath());
        assertEquals("image/jpeg", builder.getFilePart().getMediaType().toString());

        File file = File.createTempFile("part", ".txt");
        // A missing path and a null add nothing; only the existing temp file does.
        builder.addFile(new File("/no/such/file")).addFile(null).addFile(file);
        assertEquals(2, builder.getBodyBuilder().build().size());
    }

    @Test
    public void urlRules() {
        MultipartRequestBuilder builder = new MultipartRequestBuilder(7).appendUrl("users/", "profile");
        assertEquals("https://api.example/users/profile", builder.getUrl());
        // Each appendUrl starts again from the base, so pins replaces users/profile rather than
        // adding to it.
        builder.appendUrl("pins");
        assertEquals("https://api.example/pins", builder.getUrl());
        // An empty URL disables the builder and keeps the earlier URL.
        builder.setUrl("");
        assertFalse(builder.isEnabled());
        assertEquals("https://api.example/pins", builder.getUrl());

        assertTrue(new MultipartRequestBuilder(1).disableIfAnyEmpty().isEnabled());
        assertTrue(new MultipartRequestBuilder(1).disableIfAnyEmpty("x").isEnabled());
        assertFalse(new MultipartRequestBuilder(1).disableIfAnyEmpty("x", "").isEnabled());
        // A later non-empty call does not undo the disable from an earlier empty value.
        assertFalse(new MultipartRequestBuilder(1).disableIfAnyEmpty("").disableIfAnyEmpty("y").isEnabled());
    }
}
