package com.mobile.bizo.common;

import java.util.Locale;

public class LocaleUtils {

    private LocaleUtils() {
    }

    /** Language code of the default locale, e.g. "en", "pt"; used as key of localized names. */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
