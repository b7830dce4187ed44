package com.torroza.android;

/**
 * Callbacks for a TorrozaAdView's ad lifecycle. Each call passes the view concerned, so one
 * listener can serve several views.
 */
public interface TorrozaListener {
    /**
     * This callback method is called when an ad has been successfully retrieved.
     * @param adView the TorrozaAdView that received the call.
     */
    void onReceiveAd(TorrozaAdView adView);
    
    /**
     * This callback method is called when an ad has been displayed.
     * @param adView the TorrozaAdView that received the call.
     */
    void onDisplayAd(TorrozaAdView adView);
    
    /**
     * This callback method is called when an ad fails to be retrieved.
     * @param adView the TorrozaAdView that received the call.
     */
    void onFailedToReceiveAd(TorrozaAdView adView);
}
