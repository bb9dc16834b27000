// Stand-in for Firebase Cloud Messaging RemoteMessage; without Play services no message arrives, tests fill getData().
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<String, String>();

    public Map<String, String> getData() {
        return data;
    }
}
