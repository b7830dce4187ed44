/*
 * Shows each ad layout's view in a ViewSwitcher: the new view is added and displayed, the previous
 * layout's view is removed, and that layout's WebView is destroyed after the out-animation's
 * duration. It remembers the layout on screen and calls the owning view's listener with
 * onDisplayAd for each new view.
 */
package com.torroza.android;

import android.content.Context;
import android.view.View;
import android.widget.ViewSwitcher;

/**
 * The child of a TorrozaAdView that puts its ads on screen with the default animation.
 */
class TorrozaAdSwitcher extends ViewSwitcher {
    private final TorrozaAdView m_AdView;
    /** The ad on screen. */
    private AdLayout m_Layout;

    TorrozaAdSwitcher(Context context, TorrozaAdView adView) {
        super(context);
        m_AdView = adView;
        if (Constants.DEFAULT_ANIMATION_TYPE.equals("fade_in_out")) {
            setInAnimation(context, android.R.anim.fade_in);
            setOutAnimation(context, android.R.anim.fade_out);
        }
    }

    /**
     * Show an ad's view once its page has loaded. The ad shown before fades out, is removed, and
     * its WebView is destroyed. A layout hands itself over after each page load: given the view
     * already shown, nothing changes.
     */
    void addAdView(View view, AdLayout layout) {
        // Returning early also keeps onDisplayAd from firing again for the same ad.
        if (view == getCurrentView())
            return;
        addView(view);
        setDisplayedChild(indexOfChild(view));
        final AdLayout old = m_Layout;
        m_Layout = layout;
        if (old != null) {
            // A removed view is still drawn until its fade-out ends
            removeView(old.getView());
            // Posted on this view, so the destroy runs on the UI thread once the fade has had its
            // full duration.
            postDelayed(new Runnable() {
                public void run() {
                    old.destroyWebView();
                }
            }, getOutAnimation().getDuration());
        }
        if (m_AdView.m_Listener != null)
            m_AdView.m_Listener.onDisplayAd(m_AdView);
    }
}
