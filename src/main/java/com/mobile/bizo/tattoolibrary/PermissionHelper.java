package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.util.Log;

/**
 * Records that opening a picked image was refused for lack of a permission.
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    public static void reportDenied(Context context) {
        Log.w("PermissionHelper", "Permission to read the picked image was denied");
        ((TattooLibraryApp) context.getApplicationContext()).logEvent("permission_denied");
    }
}
