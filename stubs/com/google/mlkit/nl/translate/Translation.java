// Stand-in for ML Kit translate Translation; not served by Maven Central.
package com.google.mlkit.nl.translate;

public class Translation {

    public static Translator getClient(TranslatorOptions options) {
        return new Translator();
    }
}
