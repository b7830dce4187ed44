/*
 * Builds ExampleActivity, takes its TorrozaAdView from the content frame, waits for an ad, prints
 * the HTML loaded into the ad's WebView, then finishes the page so onDisplayAd fires.
 */
package com.torroza.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torroza.android.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example app under Robolectric, against the ad server's stand-in (see README.md):
 * mvn -B test -Dtest=ExampleRunner -Dtorroza.server=http://localhost:8080
 * It plays the host's part only: it lets the WebView finish the page it is given, and prints that
 * page's HTML. The name keeps it out of `mvn -B test`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // ExampleActivity sets the ad view as its whole content, so it is the content frame's
        // first child.
        TorrozaAdView view = (TorrozaAdView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // A failed fetch leaves m_Ad null, so after ten seconds nothing is printed.
        if (Host.await(() -> view.m_Ad) != null) {
            WebView web = Host.webView(view);
            System.out.println(shadowOf(web).getLastLoadDataWithBaseURL().data);
            Host.finishPage(web);
        }
    }
}
