/*
 * Sets the manager's DCN and targeting in onCreate before building the view, whose constructor
 * starts the request, so the first request already carries them; it then listens and shows the
 * view as its whole content.
 */
package com.torroza.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.torroza.android.TorrozaAdManager;
import com.torroza.android.TorrozaAdView;
import com.torroza.android.TorrozaListener;

/**
 * What an app does with the library: it sets its DCN and targeting, puts a TorrozaAdView for the
 * position "header" on screen, and prints what its listener hears.
 */
public class ExampleActivity extends Activity implements TorrozaListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TorrozaAdManager.setDCN("example-dcn");
        TorrozaAdManager.setTestMode(true);
        TorrozaAdManager.setApplicationName("Example");
        TorrozaAdManager.setAge(30);
        TorrozaAdManager.setGender(TorrozaAdManager.Gender.Female);
        TorrozaAdManager.setKeywords("sports,news");

        // Null attributes give the default position and no styling.
        TorrozaAdView adView = new TorrozaAdView(this, null);
        adView.setListener(this);
        setContentView(adView);
    }

    /**
     * Each callback only prints, which is what ExampleRunner's output shows.
     */
    public void onReceiveAd(TorrozaAdView adView) {
        System.out.println("onReceiveAd");
    }

    public void onDisplayAd(TorrozaAdView adView) {
        System.out.println("onDisplayAd");
    }

    public void onFailedToReceiveAd(TorrozaAdView adView) {
        System.out.println("onFailedToReceiveAd");
    }
}
