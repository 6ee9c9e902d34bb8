package app.common.ui.constant;

/**
 * Constants shared by the screens.
 */
public class ApplicationConstants {

    /**
     * Language codes (as Locale.getLanguage() gives them) a user can pick for messages and
     * filters. A device language outside this list joins as "en".
     */
    public static final String[] LANGUAGE = {
            "en", "ko", "ja", "zh", "de", "es", "fr", "pt", "it", "ru",
            "in", "vi", "th", "tr", "ar", "hi", "nl", "pl", "sv", "ms"
    };
}
