package serviceproviders;

import services.Service;

/**
 * Holds the app's Service; none is ever set, so getService() returns null.
 */
public class ServiceProvider {
    private static Service service;

    public static Service getService() {
        return service;
    }
}
