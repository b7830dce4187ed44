/*
 * Shows an ad's HTML in an embedded WebView inside a RelativeLayout and acts on MM4RM expand and
 * collapse flags found in the URLs the page loads. The WebViewClient tracks whether a page load
 * has finished, registers this layout with the ad's switcher when a load finishes, and sends
 * clicked links to the external browser. An expand flag records the WebView's bounds and posts
 * expandAd, which moves the WebView into a window-sized PopupWindow and leaves a placeholder
 * behind. A collapse flag posts a dismiss, and the WebView's detach then posts restoreAdView to
 * put it back at its saved size. m_Expanding and m_Closing, set under this layout's monitor, keep
 * a second transition from starting while one is pending.
 */
package com.torroza.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

/**
 * The layout containing the Torroza ad and other internal stuff.
 */
public class TorrozaAdLayout extends RelativeLayout {
    /**
     * Non-null only from expandAd creating the popup until restoreAdView clears it; volatile
     * because onLayout, onSizeChanged and posted runnables read it outside the monitor.
     */
    private volatile PopupWindow m_Expanded;    // Expanded ad popup
    private boolean m_Finished;        // MM4RM callbacks are ignored till m_Finished = true

    private final AdLayout m_Layout = new URLAdLayout();
    /** Used to re-adjust size if MM4RM resize hasn't been done. */
    private boolean m_FixedHeight;
    /** The Torroza ad or Creative. */
    private ADView _webView;
    /** The ad we're displaying. */
    private TorrozaAd _ad;
    /** Original size of the ad view (x left, y top) from MM4RM ad expansion. */
    private short originalLeft = -1, originalTop = -1, originalRight = -1, originalBottom = -1;    
    /** The top of the visible client area: So we can fill the app window when expanding. */
    private short m_ClientAreaTop = -1;
    /** A placeholder for the ad that we put in the layout when it's not in a PopupWindow. */
    private View m_PlaceHolder = null;
    /**
     * Each is set under the monitor before work is posted and cleared when that work ends, so a
     * repeated expand or collapse flag arriving meanwhile is dropped; m_Expanding also makes
     * onDetachedFromWindow ignore the detach caused by expandAd removing the WebView.
     */
    private boolean m_Expanding, m_Closing;
    int m_ID;
    
    public TorrozaAdLayout(TorrozaAd ad, Context context) {
        super(context);
        _ad = ad;
                
        _webView = new ADView(context);
        
        m_PlaceHolder = new View(context);
        // Starts at the ad's declared size; for a non-MM4RM ad, onPageStarted may later replace
        // the height with the WebView's measured height.
        setLayoutParams( _webView, ad.getWidth(), ad.getHeight());
        _webView.setFocusableInTouchMode(false);
        _webView.setFocusable(true);

        _webView.setVerticalScrollBarEnabled(false);
        _webView.setHorizontalScrollBarEnabled(false);
        
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      
        // This listens for MM4RM events in the page traffic
        _webView.setWebViewClient(
        new WebViewClient() {                
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);    
                // Resources are inspected only after a load has finished, so requests made while a
                // page is still loading never trigger an expand or collapse.
                if (m_Finished && _ad.isMM4RM())
                    MM4RM(view, url);
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // For a non-MM4RM ad, the first navigation started after a finished load pins the
                // layout height to the WebView's current height; m_FixedHeight keeps this from
                // happening again.
                if (m_Finished && !_ad.isMM4RM() && !m_FixedHeight) {
                    m_FixedHeight = true;
                    setLayoutParams(_webView, _ad.getWidth(), view.getHeight());
                }
                super.onPageStarted(view, url, favicon);
                // Clearing the flag makes the next onPageFinished count as a fresh load and pauses
                // MM4RM checks in onLoadResource until then.
                m_Finished = false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {            
                // Cookies are flushed before the URL goes to the external browser; returning true
                // keeps the WebView itself from navigating, so the ad page stays loaded.
                CookieSyncManager.getInstance().sync();
                TorrozaContext.lauchBrowser(url, _ad.getPosition());
                TorrozaLog.v(_ad.getPosition(), "Launch Browser: " + url);
                return true;
            }
    
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only a finish that follows a start registers this layout with the switcher; a
                // second finish with m_Finished already true does not. Without a switcher nothing
                // is registered.
                if (!m_Finished) {                    
                    TorrozaAdSwitcher switcher = _ad.getSwitcher();
                    if (switcher != null)
                        switcher.addAdView( TorrozaAdLayout.this, _ad.getLayout(null));    
                }
                m_Finished = true;
                // The finished page's own URL is checked as well, so an expand or collapse flag in
                // a navigated page URL is acted on.
                if (_ad.isMM4RM())
                    MM4RM(view, url);                
            }
        
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                TorrozaLog.w(_ad.getPosition(), "WebView error: " + description + " errorCode=" + errorCode + " URL='" + failingUrl + '\'');
            }
        });
        String baseURL = "http://ads.example";
        // The ad HTML is loaded inline, and relative URLs in it resolve against the fixed base
        // URL.
        _webView.loadDataWithBaseURL(baseURL, _ad.getHtml(), "text/html", "utf-8", null);

        setClickable(true);
        _webView.setLongClickable(true);   
        // Goes through this class's override, which also makes the WebView transparent; this works
        // because _webView is already assigned above.
        setBackgroundColor(Color.TRANSPARENT);

        addView( _webView );
        // A long click only moves focus to the WebView and returns false, leaving default handling
        // to run, so key presses such as the debug code then reach ADView.onKeyDown.
        _webView.setOnLongClickListener(
                new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {                    
                        _webView.requestFocusFromTouch();
                        return false;
                    }
                });
    }

    /**
     * Create a PopupWindow to hold then ad view.
     */
    private synchronized void expandAd() {
        // Runs on the UI thread through the Runnable posted by MM4RM. It proceeds only while an
        // expand is pending and no popup exists. If the ad's mm4rmExpanded returns false, the
        // expand is abandoned with the WebView left in this layout.
        if (m_Expanded == null && m_Expanding) {
            if (!_ad.mm4rmExpanded()) {
                m_Expanding = false;
                return;
            }
            // Removing the WebView detaches it; onDetachedFromWindow sees m_Expanding still true
            // and returns, so this removal is not taken for a popup close.
            removeView(_webView);
            addView(m_PlaceHolder);
            // Use the top of the outermost parent with a non-zero top (else 0) as the client area top
            if (m_ClientAreaTop == -1) {
                m_ClientAreaTop = 0;
                ViewParent vp;
                // Computed once and cached. Walking outward, each non-zero top overwrites the
                // last, so parent tops of 0, 120 and 50 from the inside out give 50. The walk
                // stops at the first parent that is not a View.
                for (View parent = (View) getParent(); parent != null; parent = (View) vp) {
                    int top = parent.getTop();
                    if (top != 0)
                        m_ClientAreaTop = (short) top;
                    vp = parent.getParent();
                    if (!(vp instanceof View))
                        break;
                }
            }
            View root = getRootView();
            // For example, a 480x800 root with a client top of 50 gives a 480x750 popup placed at
            // y=50.
            int height = root.getHeight() - m_ClientAreaTop;
            int width = root.getWidth();
            setLayoutParams(_webView, width, height);
            // A focusable popup receives key events, BACK included.
            m_Expanded = new PopupWindow(_webView, width, height, true);
            m_Expanded.setBackgroundDrawable(new BitmapDrawable());
            // Gravity 0 makes x and y plain offsets from the root window's top-left corner.
            m_Expanded.showAtLocation(root, 0, 0, m_ClientAreaTop);
            m_Expanding = false;
            return;
        }
        // Reached when a popup already exists or no expand is pending.
        TorrozaLog.v( _ad.getPosition(), "Expand: already expanded");
        m_Expanding = false;
    }
    
    
    //  Restore the ad view's original position and size.
    private void restoreSize(View v) {
        // The bounds come from the first expand in MM4RM. layout applies them at once, and the new
        // params keep them on the next pass, e.g. bounds 0,0,320,50 give 320x50.
        v.layout(originalLeft, originalTop, originalRight, originalBottom);
        setLayoutParams(v, originalRight-originalLeft, originalBottom-originalTop);        
    }
    
    
    //  Remove the popup window -- replace the ad view in this layout.
    private void restoreAdView() {        
        // Makes a repeated call do nothing; clearing m_Expanded first also stops onLayout and
        // onSizeChanged from resizing a popup that is gone.
        if (m_Expanded == null)
            return;
        m_Expanded = null;
        removeView(m_PlaceHolder);
        restoreSize(_webView);
        addView(_webView);
        forceLayout();        
        // The ad is told about the restore only after the WebView is back in this layout.
        _ad.mm4rmRestored();
        m_Closing = false;
    }
    
        
    /**
     * (Re) size the ad view in a new LayoutParams.
     */
    private void setLayoutParams(View view, int width, int height) {
        // Fresh params each call, so any rules set on earlier params are dropped.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.setMargins(0,0,0,0);        
        view.setLayoutParams(lp);    
    }
   
    
    /**
     * MM4RM ad expand/resize/collapse to/from PopupWindow.
     */
    private void MM4RM(WebView view, String url) {        
        // A flag counts anywhere in the URL except at index 0; expand is tested first, so a URL
        // with both flags expands.
        if (url.indexOf("mm4rm=expand") > 0) {
            // The check and the set are done together under the monitor because onLoadResource and
            // onPageFinished can both deliver the same URL.
            synchronized (this) {
                if (m_Expanding) {                    
                    TorrozaLog.d( _ad.getPosition(), "Expand: already expanding");
                    return;
                }
                if (m_Expanded != null) {
                    TorrozaLog.d( _ad.getPosition(), "Expand: already expanded -- ignore");
                    return;
                }
                m_Expanding = true;
            }
            
            TorrozaLog.i( _ad.getPosition(), "MM4RM Expand");            
            // Bounds are captured only on the first expand, so every later restore returns the
            // WebView to that first size.
            if (originalRight == -1) {
                originalLeft = (short)view.getLeft();
                originalTop = (short)view.getTop();
                originalRight = (short)view.getRight();
                originalBottom = (short)view.getBottom();
            }
            // Posting moves the view changes out of the WebViewClient callback and onto the UI
            // thread's queue.
            post( new Runnable() { 
                    public void run() {
                        expandAd();
                    }
                });            
            return;
        }
                    
        if (url.indexOf( "mm4rm=collapse") > 0) {
            mm4rmCollapse();     
            return;
        }
    }

    
    /**
     * Close Expanded Ad.
     */
    private void mm4rmCollapse() {
        // Mirrors expand: at most one collapse in flight, and only while a popup exists;
        // restoreAdView clears m_Closing.
        synchronized (this) {
            if (m_Closing) {
                TorrozaLog.d( _ad.getPosition(), "Collapse: already closing");
                return;
            }
            if (m_Expanded == null) {
                TorrozaLog.d( _ad.getPosition(), "Collapse: already closed -- ignore");
                return;
            }
            m_Closing = true;
        }
        
        TorrozaLog.i( _ad.getPosition(), "MM4RM Collapse");            
        post( new Runnable() { 
                public void run() {
                    // Dismissing detaches the WebView, and onDetachedFromWindow then posts
                    // restoreAdView. The null check covers a popup cleared between posting and
                    // running.
                    if (m_Expanded != null)
                        m_Expanded.dismiss();
                }});        
    }
    
  
    /** A WebView which holds the ad. */
    class ADView extends WebView {

        public ADView(Context context) {
            super(context);
            clearCache(true);
        }
        
        /** Used to remember the width when the popup window's size changes. */
        private int m_RootWidth = 0;    
        /** A key code history for a Magic Code: Typing "nexagesdk" in order toggles debug logging. */
        private String m_HiddenDebug = "";       

        /**
         * Listen for the MAGIC CODE that toggles debug logging.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Each recognised letter is appended to the history, and any other key clears it. A
            // recognised but wrong letter therefore blocks a match until some other key resets the
            // history.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                char key = 0;

                switch (keyCode) {
                case KeyEvent.KEYCODE_N:
                    key = 'n';
                    break;
                case KeyEvent.KEYCODE_E:
                    key = 'e';
                    break;
                case KeyEvent.KEYCODE_X:
                    key = 'x';
                    break;
                case KeyEvent.KEYCODE_A:
                    key = 'a';
                    break;
                case KeyEvent.KEYCODE_G:
                    key = 'g';
                    break;
                case KeyEvent.KEYCODE_D:
                    key = 'd';
                    break;
                case KeyEvent.KEYCODE_K:
                    key = 'k';
                    break;
                case KeyEvent.KEYCODE_S:
                    key = 's';
                    break;
                }
                if (key == 0)
                    m_HiddenDebug = "";
                else
                    m_HiddenDebug += key;
                if (m_HiddenDebug.equals( "nexagesdk")) {
                    // When logging is explicitly on, it is turned off along with debug; when the
                    // flag is null or already off, logging and debug are both turned on.
                    if (TorrozaLog.s_LogOff != null && TorrozaLog.s_LogOff == false) {
                        TorrozaLog.s_LogOff = true;
                        TorrozaLog.s_DebugLog = false;
                    } else {
                        TorrozaLog.s_LogOff = false;
                        TorrozaLog.s_DebugLog = true;
                    }
                    m_HiddenDebug = "";
                }
            }
            // The key is always passed on to the WebView, whether or not it completed the code.
            return super.onKeyDown(keyCode, event);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {            
            // If the ad is expanded, adjust the pop-up window to the phone's/tablet's size.
            if (m_Expanded != null) {
                View root = TorrozaAdLayout.this.getRootView();    
                int width = root.getWidth();
                int height = root.getHeight()-m_ClientAreaTop;
                // The first layout while expanded only records the root width. Later layouts
                // resize the popup only when that width changes, e.g. after a rotation from 480 to
                // 800 pixels wide.
                if (m_RootWidth != 0) {
                    if (m_RootWidth != width)
                        m_Expanded.update( 0, m_ClientAreaTop, width, height, true);
                }
                m_RootWidth = width;
            }
            super.onLayout(changed, left, top, right, bottom);
        }

        /** Listen for changes in the expanded ad height, so we can adjust the pop up too. */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (m_Expanded == null)
                return;
            // Only growth resizes the popup; shrinking leaves it as it is. The posted runnable
            // checks again because the popup may be gone by the time it runs.
            if (h > oldh) {
                TorrozaAdLayout.this.post( new Runnable() { 
                    public void run() {
                        if (m_Expanded == null)
                            return;
                        View root = ADView.this.getRootView();    
                        m_Expanded.update( 0, m_ClientAreaTop, root.getWidth(), root.getHeight(), true);
                    }});
            }
        }

        /** Use the BACK key to close the AdView. */
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Dismissing the popup, by BACK or by a collapse, detaches the WebView and lands here.
            // Setting m_Closing on the BACK path makes any further collapse flag be dropped until
            // restoreAdView finishes.
            synchronized (TorrozaAdLayout.this) {
                if (m_Expanding)
                    return;
                if (m_Expanded == null)
                    return;
                if (!m_Closing) {
                    m_Closing = true;
                    TorrozaLog.i( _ad.getPosition(), "MM4RM Dismiss (BACK Key)");
                }
            }
            TorrozaAdLayout.this.post( new Runnable() { 
                public void run() {
                    restoreAdView();
                }
            });                            
        }

    } /* end ADView class */
 
    
    /** Make sure WebView colors track the background colors. */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        _webView.setBackgroundColor(color);
    }
    
    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        _webView.setBackgroundResource(resid);
    }
    
    /** Sync the WebView's visibility. */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        _webView.setVisibility(visibility);
    }

    /**
     * AdLayout backed by this view and its WebView.
     */
    private class URLAdLayout extends AdLayout {
        @Override
        public Ad getAd() {
            return _ad;
        }

        @Override
        public View getView() {        
            return TorrozaAdLayout.this;
        }

        @Override
        public void destroyWebView() {
            if (_webView != null) {
                // The field is nulled after destroy, so a second call does nothing.
                _webView.destroy();
                _webView = null;
            }
        }
    }

    AdLayout getLayout() {
        return m_Layout;
    }
}
