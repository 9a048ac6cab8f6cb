package consilium.language;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The program's language support: gives the texts of the current language.
 */
public final class Babel {

    /**
     * The one instance
     */
    private static final Babel INSTANCE = new Babel();

    /**
     * Only the one instance is made.
     */
    private Babel() {
    }

    /**
     * Gives the one instance.
     *
     * @return the language support
     */
    public static Babel getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the language bundle of the current (default) locale.
     *
     * @return the bundle consilium.language.Language for that locale
     */
    public ResourceBundle getLanguageBundle() {
        return ResourceBundle.getBundle("consilium.language.Language", Locale.getDefault());
    }
}
