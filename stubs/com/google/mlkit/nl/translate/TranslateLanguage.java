// Stand-in for ML Kit translate TranslateLanguage; not served by Maven Central.
package com.google.mlkit.nl.translate;

public class TranslateLanguage {

    /** Every tag is taken as it is (the stand-in translator leaves text unchanged anyway). */
    public static String fromLanguageTag(String languageTag) {
        return languageTag;
    }
}
