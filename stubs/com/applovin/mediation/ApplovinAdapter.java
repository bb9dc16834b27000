// Stand-in for the AppLovin AdMob mediation adapter ApplovinAdapter; only its class is used, as a key for network extras.
package com.applovin.mediation;

public class ApplovinAdapter {
}
