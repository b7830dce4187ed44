/*
 * Reads its position and styling attributes, adds a TorrozaAdSwitcher as its only child and starts
 * a TorrozaAdFetcher that reports through an AdViewContext. The fetcher calls that context from
 * its own thread; showAd and failed post to a main-looper Handler, where the ad is styled, given
 * the switcher and asked to build its layout, and the listener hears onReceiveAd or
 * onFailedToReceiveAd. onDisplayAd follows from the switcher once the ad's page has loaded.
 * m_Listener and m_Ad are package-visible so the switcher and the tests can read them.
 */
package com.torroza.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The view an application puts on screen to show a Torroza ad, created in code or from layout XML.
 * Its optional attributes: position (default "header"), bgColor and textColor as #RRGGBB, and
 * alignment. It fetches an ad for its position and shows it.
 */
public class TorrozaAdView extends RelativeLayout {
    private final String m_Position;
    /**
     * Null when the attribute is absent; showAd passes the styling to the ad only when at least
     * one value is set.
     */
    private Integer m_BgColor, m_TextColor;
    private final String m_Alignment;
    TorrozaListener m_Listener;
    /** Puts this view's ads on screen. */
    private final TorrozaAdSwitcher m_Switcher;
    /** The ad last received; the switcher shows its layout once the layout's page has loaded. */
    Ad m_Ad;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private final Handler m_Handler = new Handler(Looper.getMainLooper());

    public TorrozaAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TorrozaAdManager.init(context);
        String position = getAttribute(attrs, "position");
        m_Position = position != null ? position : Constants.ADMAX_DEFAULT_POS;
        String color = getAttribute(attrs, "bgColor");
        if (color != null)
            m_BgColor = TorrozaAd.hexToInt(color);
        color = getAttribute(attrs, "textColor");
        if (color != null)
            m_TextColor = TorrozaAd.hexToInt(color);
        m_Alignment = getAttribute(attrs, "alignment");
        // The switcher exists before the fetch starts, since showAd hands it to each ad.
        m_Switcher = new TorrozaAdSwitcher(context, this);
        addView(m_Switcher, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // Creating the fetcher is what starts the request; it is not kept, and reports only
        // through the context.
        new TorrozaAdFetcher(new AdViewContext());
    }

    private static String getAttribute(AttributeSet attrs, String name) {
        // attrs is null when the view is built in code, as ExampleActivity does, so every
        // attribute then falls back to its default.
        return attrs == null ? null : attrs.getAttributeValue(null, name);
    }

    /**
     * Set the listener that hears of this view's ad.
     * @param listener the listener, or null for none.
     */
    public void setListener(TorrozaListener listener) {
        m_Listener = listener;
    }

    /**
     * The TorrozaContext of this view's position. The fetcher calls it on its own thread, so what
     * touches the views is done on the UI thread.
     */
    private class AdViewContext extends TorrozaContext {
        @Override
        public Activity getActivity() {
            return (Activity) getContext();
        }

        @Override
        public Handler getHandler() {
            return m_Handler;
        }

        @Override
        public void failed() {
            getHandler().post(new Runnable() {
                public void run() {
                    if (m_Listener != null)
                        m_Listener.onFailedToReceiveAd(TorrozaAdView.this);
                }
            });
        }

        @Override
        public boolean showAd(final Ad ad) {
            // The result says only whether the work was queued, not whether the ad was shown.
            return getHandler().post(new Runnable() {
                public void run() {
                    ad.setSize(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                    if (m_BgColor != null || m_TextColor != null || m_Alignment != null)
                        ad.setAttributes(m_BgColor, m_TextColor, m_Alignment);
                    ad.setSwitcher(m_Switcher);
                    // m_Ad is set before the layout is built and the listener is called, so code
                    // reacting to onReceiveAd already finds the new ad.
                    m_Ad = ad;
                    // Builds the layout, which loads the ad's HTML
                    ad.getLayout(getActivity());
                    if (m_Listener != null)
                        m_Listener.onReceiveAd(TorrozaAdView.this);
                }
            });
        }

        @Override
        public boolean visible() {
            return isShown();
        }

        @Override
        public View getView() {
            return TorrozaAdView.this;
        }

        @Override
        public boolean mm4rmExpanded(Ad ad) {
            return mm4rmLock(ad);
        }

        @Override
        public void mm4rmRestored(Ad ad) {
            // The ad is back at its first size: lay this view out again around it.
            requestLayout();
        }

        @Override
        public void SDKAdVisible(boolean foreground) {
            // GONE rather than INVISIBLE, so the hidden view takes no room in its parent's layout.
            setVisibility(foreground ? VISIBLE : GONE);
        }

        @Override
        public String getPosition() {
            return m_Position;
        }
    }
}
