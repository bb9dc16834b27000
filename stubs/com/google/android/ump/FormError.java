// Stand-in for Google's User Messaging Platform SDK FormError (the error of a failed consent lookup); not served by
// Maven Central. The stand-in's lookup never fails, so none is made.
package com.google.android.ump;

public class FormError {
}
