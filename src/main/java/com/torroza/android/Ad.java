/*
 * Abstract base for one ad. It holds the TorrozaContext of its position and builds the
 * form-encoded request body for the ad server. getTorrozaRequestParams reads settings from
 * TorrozaAdManager and TorrozaContext, passes each through appendParams, and returns one string
 * that begins with the dcn value. Subclasses supply the layout and override prepare,
 * setAttributes, setSize and the switcher accessors, which here do nothing or return 0 or null.
 * The expand, restore, visibility and position calls all forward to the stored context.
 */
package com.torroza.android;

import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.text.format.DateFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class to abstract a particular ad type. Each Ad type has different parameters that represent it (HTML, image, etc.) and
 * different ways to render, play and display.
 */
public abstract class Ad
{
    /**
     * Return a helper to display this ad on the screen.
     * 
     * @param activityContext The activity that contains the View where the ad is to be displayed.
     * @return A layout that displays this ad.
     */
    public abstract AdLayout getLayout (Activity activityContext);
    //================== Implementation ================
    private static void appendParams (StringBuilder param, String key, String val)
    {
        // Null or empty values add nothing, so unset optional settings never appear as empty key=
        // pairs.
        if (val != null && val.length () > 0)
        {
            try
            {
                // Every pair is prefixed with '&', which is why dcn must already be in the buffer
                // without one. Only the value is URL-encoded, so keys such as d(name) keep their
                // parentheses.
                param.append("&").append (key).append ("=").append
                    (URLEncoder.encode (val, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                // On failure this pair is dropped and building continues with the next parameter.
                TorrozaLog.e ("UTF-8 encoding exception: " + e);
            }
        }
    }
    /**
     * Compiled lazily by initPattern and shared by all instances.
     */
    private static Pattern s_KeyPattern = null;
    private static final String ADMAX_SDK_DEVICE = "ANDROID";

    /**
     * Synchronized so that concurrent callers compile the pattern at most once and all get the
     * same instance.
     */
    public static synchronized Pattern initPattern ()
    {
        if (s_KeyPattern == null)
        {
            // Because of both anchors, find succeeds only when the whole key is word characters:
            // 'color' passes, 'my-key' does not.
            s_KeyPattern = Pattern.compile ("^\\w+$");
        }
        return s_KeyPattern;
    }

    String getRequestURL ()
    {
        return Constants.ADMAX_SDK_URL_BASE + "/adServe";
    }

    /**
     * Builds the POST body as key=value pairs joined by '&'. Any exception from a getter ends
     * building and returns whatever was appended before it.
     */
    String getTorrozaRequestParams ()
    {
        StringBuilder params = new StringBuilder ();
        try
        {
            // DCN MUST ALWAYS BE THE 1ST PARAM
            // ==============================
            params.append ("dcn").append ("=").append (TorrozaAdManager.getDCN ());
            // ==============================

            appendParams (params, "pos", getPosition ());
            appendParams (params, "c", TorrozaContext.getOperator ());
            appendParams (params, "cn", TorrozaAdManager.getCn ());
            // For platform release '4.4' this yields 'ANDROID 4.4', sent as 'ANDROID+4.4' after
            // encoding.
            appendParams (params, "d(name)", 
                          ADMAX_SDK_DEVICE + " " + Build.VERSION.RELEASE);
            appendParams (params, "d(id)", TorrozaContext.getUuid ());
            if (TorrozaAdManager.isTestMode ())
            {
                appendParams (params, "mode", "test");
            }
            
            Location location = TorrozaContext.getCoordinates();
            if (location != null) {
                // Latitude 37.5 and longitude -122.1 give '37.5,-122.1', which is sent as
                // '37.5%2C-122.1'.
                String locationStr = String.valueOf(location.getLatitude()) + "," 
                        + String.valueOf(location.getLongitude());
                appendParams(params, "req(loc)", locationStr);
            }
            
            appendParams(params, "req(ac)", TorrozaAdManager.getRequestAreaCode());
            appendParams(params, "req(keywords)", TorrozaAdManager.getRequestKeywords());
            appendParams(params, "req(zip)", TorrozaAdManager.getRequestPostCode());
            
            String vsn = Constants.ADMAX_SDK_VERSION;
            appendParams(params, "sdk", ADMAX_SDK_DEVICE);
            
            // Name and version are each added only when set: with name 'App' and version '3', v
            // becomes the SDK version followed by '-App-3'.
            if (TorrozaAdManager.getApplicationName () != null) 
            {
                vsn += "-" + TorrozaAdManager.getApplicationName();
            }
            
            if (TorrozaAdManager.getApplicationVersion () != null)
            {
                vsn += "-" + TorrozaAdManager.getApplicationVersion();
            }
            appendParams (params, "v", vsn);
            appendParams (params, "ua", TorrozaContext.s_UserAgent);
            
            // Only ages 1 through 119 are sent; zero, negative and larger values are left out.
            if (TorrozaAdManager.getAge () > 0 && TorrozaAdManager.getAge () < 120)
            {
                appendParams (params, "u(age)", "" + TorrozaAdManager.getAge ());
            }
            
            appendParams (params, "u(city)", TorrozaAdManager.getCity ());
            appendParams (params, "u(country)", TorrozaAdManager.getCountryCode ());
            appendParams (params, "u(dma)", TorrozaAdManager.getDesignatedMarketArea ());
            if (TorrozaAdManager.getBirthday () != null)
            {
                // Writes the birthday as eight digits, year then month then day, e.g. 20010302.
                appendParams (params,"u(dob)",DateFormat.format ("yyyyMMdd",
                    TorrozaAdManager.getBirthday ()).toString());
            }
            if (TorrozaAdManager.getEnthnicity () != null)
            {
                appendParams (params, "u(eth)", TorrozaAdManager.getEnthnicity ().code ());
            }
            if (TorrozaAdManager.getGender () != null)
            {
                appendParams (params, "u(gender)", TorrozaAdManager.getGender ().code ());
            }
            // Zero or negative income counts as unset.
            if (TorrozaAdManager.getHouseholdIncome () > 0)
            {
                appendParams (params, "u(hhi)", "" + TorrozaAdManager.getHouseholdIncome ());
            }
            appendParams (params, "u(keywords)", TorrozaAdManager.getKeywords ());
            if (TorrozaAdManager.hasKids () != null)
            {
                appendParams (params, "u(kids)", TorrozaAdManager.hasKids ().booleanValue () ? "Y" : "N");
            }
            if (TorrozaAdManager.getMarital () != null)
            {
                appendParams (params, "u(marital)", TorrozaAdManager.getMarital ().code ());
            }
            appendParams (params, "u(state)", TorrozaAdManager.getState ());
            appendParams (params, "u(zip)", TorrozaAdManager.getPostCode ());
            Hashtable<String, String> extra = TorrozaAdManager.getExtraParameters ();
            if (extra != null)
            {
                // Makes sure s_KeyPattern is compiled before the loop reads the field directly.
                initPattern();
                Enumeration<String> e = extra.keys();
                while (e.hasMoreElements()) {
                    String key = e.nextElement();
                    String value = extra.get(key);
                    // Pairs with a null value are skipped, and so are keys that fail the
                    // word-character check; key 'color' with value 'red' adds '&p(color)=red'.
                    if (value != null) 
                    {
                        Matcher m = s_KeyPattern.matcher (key);
                        if (m.find ())
                        {
                            appendParams (params, "p(" + key + ")", value);
                        }
                    }
                }
            }
        } 
        catch (Exception e)
        {
            // ignore
        }
        return params.toString ();
    }

    /**
     * The base version returns 0. TorrozaAdFetcher accepts an ad only when prepare returns 1.
     */
    public int prepare (String ad)
    {
        return 0;
    }

    /**
     * Every forwarding method below dereferences this context, so it must not be null.
     */
    protected Ad (TorrozaContext parent)
    {
        m_TorrozaContext = parent;
    }

    /**
     * Handle an MM4RM expand.
     */
    protected boolean mm4rmExpanded ()
    {
        return m_TorrozaContext.mm4rmExpanded (this);
    }

    /**
     * Handle an MM4RM restore.
     */
    protected void mm4rmRestored ()
    {
        m_TorrozaContext.mm4rmRestored (this);
    }

    /**
     * Report that the ad's visibility has changed.
     */
    protected void SDKAdVisible (boolean visible)
    {
        m_TorrozaContext.SDKAdVisible (visible);
    }

    /**
     * Gets the position of this ad.
     * 
     * @return position of an ad, e.g., "header" or "footer".
     */
    public String getPosition ()
    {
        return m_TorrozaContext.getPosition ();
    }

    /**
     * The base versions of these hooks do nothing or return null; TorrozaAd overrides them to keep
     * styling, size and switcher.
     */
    void setAttributes (Integer bgColor, Integer textColor, String alignment)
    {
    }

    protected TorrozaContext m_TorrozaContext;

    void setSize (int width, int height)
    {
    }

    void setSwitcher (TorrozaAdSwitcher switcher)
    {
    }

    TorrozaAdSwitcher getSwitcher ()
    {
        return null;
    }
}
