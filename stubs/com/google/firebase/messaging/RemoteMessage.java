// Stand-in for Firebase Cloud Messaging RemoteMessage; only used as a type, no message ever arrives.
package com.google.firebase.messaging;

public class RemoteMessage {
}
