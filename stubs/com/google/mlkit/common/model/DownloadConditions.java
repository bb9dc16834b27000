// Stand-in for ML Kit DownloadConditions; ML Kit is not served by Maven Central. No model is ever downloaded.
package com.google.mlkit.common.model;

public class DownloadConditions {

    public static class Builder {

        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}
