package archive.format;

import java.util.Locale;

public final class LocaleConstants {
    // no language and no country: the default configuration
    public static final Locale DEFAULT = Locale.ROOT;
}
