// Stand-in for Cloud Firestore Source; not served by Maven Central.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT, SERVER, CACHE
}
