// Stand-in for ML Kit language identification LanguageIdentification; not served by Maven Central.
package com.google.mlkit.nl.languageid;

public class LanguageIdentification {

    public static LanguageIdentifier getClient() {
        return new LanguageIdentifier();
    }
}
