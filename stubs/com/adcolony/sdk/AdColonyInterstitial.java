// Stand-in for the AdColony ad SDK (see AdColony): an interstitial that opens and closes at once
// when shown, and has expired after.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final AdColonyInterstitialListener listener;
    private boolean expired = false;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean show() {
        if (expired) {
            return false;
        }
        listener.onOpened(this);
        expired = true;
        listener.onClosed(this);
        return true;
    }

    public boolean isExpired() {
        return expired;
    }
}
