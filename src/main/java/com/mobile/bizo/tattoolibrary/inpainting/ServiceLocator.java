/*
 * Forwards to ServiceProvider.getService and keeps no state of its own.
 */
package com.mobile.bizo.tattoolibrary.inpainting;

import serviceproviders.ServiceProvider;
import services.Service;

public class ServiceLocator {
    public static Service getService() {
        return ServiceProvider.getService();
    }
}
