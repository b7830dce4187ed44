/*
 * Drives Robolectric's main looper by hand for the tests: await polls a value while running queued
 * UI work, webView reaches the WebView of the last ad's layout, and finishPage calls the WebView
 * client's onPageFinished and runs what that posts. await must find m_Ad before webView is called.
 */
package com.torroza.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.Supplier;

/**
 * Plays the part of the Android host that Robolectric leaves out, for the tests and ExampleRunner:
 * the fetch's answer reaching the UI thread, and the WebView finishing its page.
 */
final class Host {
    private Host() {}

    /** Runs the UI thread's work until what is asked for is there, or ten seconds have passed. */
    static <T> T await(Supplier<T> what) {
        long end = System.currentTimeMillis() + 10000;
        T found;
        // The value is checked before each idle, so one already there returns without running
        // queued work.
        while ((found = what.get()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return found;
    }

    /** The WebView of the ad that the view received last. */
    static WebView webView(TorrozaAdView view) {
        return (WebView) ((ViewGroup) view.m_Ad.getLayout(null).getView()).getChildAt(0);
    }

    static void finishPage(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://ads.example/");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
