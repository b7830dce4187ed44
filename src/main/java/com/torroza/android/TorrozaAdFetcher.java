package com.torroza.android;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches an ad from the server independently. Downloads an ad for a specific position in the TorrozaAdManager,
 * gathers together demographics and parameters set on the manager, and returns an ad.
 */
public class TorrozaAdFetcher
{
    /**
     * Construct a helper that will fetch a single ad from the ad server on a separate thread.
     * @param context The TorrozaContext, providing some of the parameters, representing the position.
     */
    public TorrozaAdFetcher (TorrozaContext context)
    {
        // The cookie sync manager is created and m_Context is assigned before the thread starts.
        // The fetch thread relies on both, including s_SyncMgr in saveCookies.
        loadCookies (context.getActivity ()); // initialize
        m_Context = context;
        new FetchThread ().start (); // Start it on a separate thread
    }
    
    /**
     * Only the first call creates the sync manager; later calls return at once.
     */
    private static synchronized void loadCookies (Context activity) {
        if (s_SyncMgr != null) {
            return;
        }
        CookieSyncManager.createInstance (activity);
        s_SyncMgr = CookieSyncManager.getInstance ();
        s_SyncMgr.sync ();
        CookieManager cookieMgr = CookieManager.getInstance ();
        cookieMgr.setAcceptCookie (true);
    }
    
    public static void setCookies (HttpURLConnection conn) {
        CookieManager cookieMgr = CookieManager.getInstance ();
        cookieMgr.removeExpiredCookie ();
        // Cookies are stored and sent under ADMAX_SDK_URL_BASE, so only that host's cookies are
        // attached.
        String cookieStr = cookieMgr.getCookie (Constants.ADMAX_SDK_URL_BASE);
        if (cookieStr != null && cookieStr.length () > 0) {
            conn.setRequestProperty ("Cookie", cookieStr);
        }
    }
    
    public static void saveCookies (HttpURLConnection conn, String op) {
        Map<String, List<String>> fields = null;
        try {
            fields = conn.getHeaderFields ();
        }
        catch (Exception e) {
            // ignore -- just didn't get the cookie, go on...
        }
        List<String> setCookies = null;
        if (fields != null) {
            // Header names are compared ignoring case: not every header map does so itself.
            for (Map.Entry<String, List<String>> field : fields.entrySet ()) {
                if ("set-cookie".equalsIgnoreCase (field.getKey ())) {
                    setCookies = field.getValue ();
                }
            }
        }
        if (setCookies == null || setCookies.size () == 0) {
            TorrozaLog.v (op, "Did not receive any COOKIE from the Server");
        }
        else {
            CookieManager cookieMgr = CookieManager.getInstance ();
            for (String cookie : setCookies) {
                cookieMgr.setCookie (Constants.ADMAX_SDK_URL_BASE, cookie);
            }
            // s_SyncMgr is set because the constructor always calls loadCookies first.
            s_SyncMgr.sync ();
        }
    }
    
    /**
     * Get the ad for the passed position.
     * 
     * @param context The position's TorrozaContext.
     * @param timeout A timeout for the ad server call
     * @return null if there are issues making the call.
     */
    private static Ad getAd (TorrozaContext context, int timeout)
    {
        // setup the ad
        Ad torrozaAd = new TorrozaAd (context);

        String position = context.getPosition ();
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        BufferedReader reader = null;
        // Status values: 1 means ready, -1 means empty, no ad or rejected by prepare, -2 means
        // timeout, -3 means any other error. Only 1 returns the ad.
        int status = 1;
        try
        {
            String urlStr = torrozaAd.getRequestURL ();
            TorrozaLog.v (position, "getAd: " + urlStr);
            URL url = new URL (urlStr);
            // This is a static setting and applies to every HttpURLConnection in the process.
            HttpURLConnection.setFollowRedirects (true);
            conn = (HttpURLConnection) url.openConnection ();
            conn.setConnectTimeout (timeout);
            conn.setReadTimeout (timeout);
            conn.setDoInput (true);
            conn.setDoOutput (true);
            conn.setRequestMethod ("POST");
            if (TorrozaContext.s_UserAgent != null && TorrozaContext.s_UserAgent.length() > 0)
            {
                conn.setRequestProperty ("User-Agent", TorrozaContext.s_UserAgent);
            }
            // Request headers must be set before getOutputStream opens the connection.
            setCookies (conn);
            out = conn.getOutputStream ();
            String params = torrozaAd.getTorrozaRequestParams ();
            TorrozaLog.v (position, params);
            out.write (params.getBytes ("UTF-8"));
            // Reading header fields completes the request, so this must come after the body is
            // written.
            saveCookies (conn, position);
            StringBuilder dataBuilder = new StringBuilder ();
            
            int statuscode = conn.getResponseCode ();

            // For any other status, dataBuilder stays empty, getAd returns null, and status
            // becomes -1.
            if (statuscode == HttpURLConnection.HTTP_OK || 
                    statuscode == HttpURLConnection.HTTP_CREATED)
            {
                String line;
                
                in = conn.getInputStream ();
                reader = new BufferedReader (new InputStreamReader (in), 4096);
                while ((line = reader.readLine ()) != null)
                {
                    // readLine strips line breaks, so the whole response becomes a single line.
                    dataBuilder.append (line);
                }
            }
            String html = getAd (dataBuilder);
            // Responses shorter than 32 characters count as no ad.
            if (html == null || html.length () < 32)
            {
                status = -1;
                TorrozaLog.i (position, "Error: no ad -- empty");
            }
            else
            {
                status = torrozaAd.prepare (html);
            }
        }
        catch (SocketTimeoutException e)
        {
            status = -2;
        }
        catch (Exception e)
        {
            status = -3;
            TorrozaLog.w (position, "Fetch (URL) ad exception:" + e.toString ());
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close ();
                }
                catch (Exception e)
                {
                    /*
                     * Not handled
                     */
                }
            }
            if (out != null)
            {
                try
                {
                    out.close ();
                }
                catch (Exception e)
                {
                    /*
                     * Not handled
                     */
                }
            }
            if (reader != null)
            {
                try
                {
                    reader.close ();
                }
                catch (Exception e)
                {
                    /*
                     * Not handled
                     */
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.disconnect ();
                }
                catch (Exception e)
                {
                    /*
                     * Not handled
                     */
                }
            }
        }
        return (status == 1) ? torrozaAd : null;
    }

    // We only want to display ad if there are markup tags (script, a, embed, object) 
    // that are not commented out
    private static Pattern s_AdPattern = null;
    
    private static String getAd (StringBuilder htmlBuilder)
    {
        // The non-greedy match removes each comment on its own instead of everything between the
        // first and last comment.
        String HTML_COMMENT_REGEX = "<!--(.|\n)*?-->";
        // (?i) makes the match case-insensitive. It matches <a href, <ref href, <script, <embed,
        // <object and <link.
        String HREF_OR_SCRIPT_REGEX = "(?i)<((a|ref)\\s+href|script|embed|object|link)";
        String html = htmlBuilder.toString ();
        String vAd = html.replaceAll (HTML_COMMENT_REGEX, ""); // Scrape comments
        if (s_AdPattern == null) {
            s_AdPattern = Pattern.compile (HREF_OR_SCRIPT_REGEX); // case-insensitive
        }
        Matcher m = s_AdPattern.matcher (vAd);
        if (m.find ())
        {
            // The comment-stripped HTML is what gets prepared and shown.
            return vAd;
        } else {
            return null;
        }
    }

    private class FetchThread extends Thread
    {
        @Override
        public void run ()
        {
            // Runs on the fetch thread, so failed() and showAd() are called off the UI thread. The
            // 5000 ms value is used for both connect and read timeouts.
            Ad ad = getAd (m_Context, 5000);
            if (ad == null)
            {
                m_Context.failed ();
            } else {
                m_Context.showAd (ad);
            }
        }
    }

    private final TorrozaContext m_Context;
    
    // Shared across all of the context managers
    private static CookieSyncManager s_SyncMgr = null;
    /**
     * Check if a certain position is to be displayed; currently always true.
     * 
     * @param position For e.g., "header" or "footer".
     */
    static boolean displayPosition (String position)
    {
        // Always returns true for every position.
        return true;
    }

}
