// Stand-in for ML Kit language identification LanguageIdentifier; not served by Maven Central.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LanguageIdentifier {

    /** There is no model: the language is always undetermined ("und"). */
    public Task<String> identifyLanguage(String text) {
        return Tasks.forResult("und");
    }

    /** Nothing is held, so there is nothing to release. */
    public void close() {
    }
}
