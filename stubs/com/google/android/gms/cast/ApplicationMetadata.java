// Stand-in for Google Play services' ApplicationMetadata (not served here): the receiver application that runs.
package com.google.android.gms.cast;

public final class ApplicationMetadata {

    private final String applicationId;

    public ApplicationMetadata(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
