package com.ixtavia.android.ads;

/**
 * Listener notified when an AdView receives an ad or fails to.
 */
public interface AdListener {

    /**
     * Called when the view has received and shown a new ad.
     */
    void onReceiveAd(AdView adView);

    /**
     * Called when the view has failed to receive an ad.
     */
    void onFailedToReceiveAd(AdView adView);
}
