// Stand-in for the AdColony ad SDK (see AdColony): options of an ad request.
package com.adcolony.sdk;

public class AdColonyAdOptions {
    AdColonyUserMetadata userMetadata;

    public AdColonyAdOptions setUserMetadata(AdColonyUserMetadata userMetadata) {
        this.userMetadata = userMetadata;
        return this;
    }
}
