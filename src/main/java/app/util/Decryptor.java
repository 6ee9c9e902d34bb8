/*
 * Turns text into the Base64 of its UTF-8 bytes and back. Both directions pass null through as
 * null.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Transport encoding shared with the server: every HTTP 200 body arrives encoded and is decoded
 * before Gson reads it, and encrypted request fields go out encoded. The encoding is standard
 * Base64 (no line breaks) of the UTF-8 bytes.
 */
public class Decryptor {

    public static String Encryption(String text) {
        if (text == null)
            return null;
        // The basic encoder adds no line breaks.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Text that is not valid Base64 gives null (ServiceFactory turns that into an empty body).
     */
    public static String Decryption(String text) {
        if (text == null)
            return null;
        try {
            // Trimmed first, because the basic decoder rejects any character outside the alphabet,
            // including a trailing newline.
            return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
