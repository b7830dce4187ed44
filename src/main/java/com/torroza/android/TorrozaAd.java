/*
 * Ad subclass for HTML creatives. prepare adjusts and stores the server's markup, setAttributes
 * wraps it in a styled body, and getLayout builds a TorrozaAdLayout from it once and caches it.
 * When the markup carries the MM4RM marker, its click target is moved into m_ClickURL and replaced
 * with '#mm4rm=click'; other markup gets the device id added to its click link. Size and switcher
 * are stored for the layout to read, and colors are written as #RRGGBB through the hex helpers.
 */
package com.torroza.android;

import android.app.Activity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that represents a Torroza ad.
 */
public class TorrozaAd extends Ad
{
    public String getHtml () {
        return m_AdHtml;
    }

    @Override
    public AdLayout getLayout (Activity activityContext)
    {
        // The first call creates the layout; later calls return that same layout, even when they
        // pass a different activity.
        if (m_Layout == null)
        {
            TorrozaAdLayout adView = new TorrozaAdLayout (this, activityContext);
            m_Layout = adView.getLayout ();
        }
        return m_Layout;
    }

    /**
     * Is this MM4RM?
     */
    boolean isMM4RM ()
    {
        // True once prepare has seen the MM4RM marker, even when no click URL could be extracted,
        // because m_ClickURL is then set to empty.
        return m_ClickURL != null;
    }

    /**
     * Return the MM4RM click URL/Target.
     */
    String getMM4RMClick ()
    {
        return m_ClickURL;
    }

    /**
     * Create an TorrozaAd.
     * 
     * @param context The TorrozaContext of the position this ad belongs to.
     */
    protected TorrozaAd(TorrozaContext context)
    {
        super (context);
    }

    @Override
    public int prepare (String ad)
    {
        // Returns 1 once the markup is stored, or -1 for null or empty input, which leaves
        // m_AdHtml unchanged.
        int nReturnCode = -1;

        if ((null != ad) && (0 != ad.length()))
        {
            // The marker must appear after index 0; markup that starts with it is handled as a
            // plain ad.
            if (ad.indexOf (MM4RM_MARKER) > 0)
            {
                // Group 1 runs up to the opening quote of the _mm4rm_click value, group 2 is the
                // URL and group 3 runs from the closing quote on, so the rebuilt string swaps only
                // the URL.
                String CLICK_REGEX = "(^.*var\\s_mm4rm_click\\s=\\s\")([^\"]*)(\";.*$)";
                Pattern clickPattern = Pattern.compile (CLICK_REGEX);
                Matcher m = clickPattern.matcher (ad);
                if (m.find ())
                {
                    try
                    {
                        String pre = m.group (1);
                        m_ClickURL = m.group (2);
                        String post = m.group (3);
                        ad = pre + "#mm4rm=click" + post;
                    }
                    catch (Exception e)
                    {
                    }
                }
                // Sets an empty click URL when no assignment matched, so the MM4RM handling still
                // applies.
                if (m_ClickURL == null)
                {
                    m_ClickURL = "";
                }
            }
            else
            {
                int idx;
                if ((idx = ad.indexOf ("/adClick.do?")) > 0)
                {
                    // <insert 'd(id)' param>
                    Matcher linkEnd = Pattern.compile ("[&\"'\\s>]").matcher (ad);
                    // When no terminator follows the click path, the id goes at the very end of
                    // the markup.
                    int firstParamIdx = linkEnd.find (idx) ? linkEnd.start () : ad.length ();
                    // Inserts the device id before the first '&' after the click path, or at the
                    // link's end when it has one parameter. For example, "/adClick.do?a=1&b=2"
                    // becomes "/adClick.do?a=1&d(id)=U&b=2".
                    StringBuilder htmlBuf = new StringBuilder (ad.substring (0, firstParamIdx));
                    htmlBuf.append ("&d(id)").append ("=").append (TorrozaContext.getUuid ());
                    htmlBuf.append (ad.substring (firstParamIdx));
                    ad = htmlBuf.toString ();
                    // </insert 'd(id)' param>
                }
            }

            // Add <noscript> report iff <script> is present and <noscript> is not
            // present
            final String JAVASCRIPT_MARKER = "type=\"text/javascript\"";
            String NOSCRIPT_TAG = "<noscript><p>No JavaScript support, or turned off.</p></noscript>";
            // Adds the notice only when the JavaScript type attribute appears after index 0 and no
            // <noscript> is present yet.
            String noscript = ((ad.indexOf (JAVASCRIPT_MARKER) > 0)
                    &&
                (ad.indexOf ("<noscript>") < 0))?NOSCRIPT_TAG:"";
            m_AdHtml = ad + noscript;
            nReturnCode = 1;
        }

        return nReturnCode;
    }

    /**
     * Must follow prepare, since it wraps the current m_AdHtml; each call adds one more body
     * wrapper.
     */
    @Override
    void setAttributes (Integer bgColor, Integer textColor, String alignment)
    {
        // Add in the style for background and text color if present. The
        // "link" color is set to match the text color.
        StringBuffer newHtml = new StringBuffer ("<body style=\"margin:0;padding:0;");
        append (newHtml, "background-color:", bgColor);
        append (newHtml, ";color:", textColor);
        append (newHtml, "\" link=\"", textColor);
        newHtml.append ("\">");
        if (alignment != null)
        {
            newHtml.append ("<div align=\""+alignment+"\">");
        }
        newHtml.append (m_AdHtml);
        if (alignment != null)
        {
            newHtml.append ("</div>");
        }
        newHtml.append ("</body>");
        m_AdHtml = newHtml.toString ();
    }

    /**
     * Writes the tag, then '#' and six hex digits taken from the low 24 bits, so alpha is dropped:
     * 0xFF336699 gives '#336699'. A null color writes nothing, not even the tag.
     */
    private static void append (StringBuffer buf, String tag, Integer val)
    {
        if (val != null)
        {
            buf.append (tag);
            buf.append ("#");
            // One array serves all three bytes, which works because StringBuffer copies the chars
            // on each append.
            char[] hex = new char [2];
            buf.append (byteToHex ((val.intValue () & 0xff0000) >> 16, hex));
            buf.append (byteToHex ((val.intValue () & 0x00ff00) >> 8, hex));
            buf.append (byteToHex ((val.intValue () & 0x0000ff), hex));
        }
    }

    //==========================Helper Methods=======================
    int getWidth ()
    {
        return m_Width;
    }

    int getHeight ()
    {
        return m_Height;
    }

    static char[] byteToHex (int byteVal, char[] hex)
    {
        hex[0] = c_HexDigits.charAt ((byteVal & 0xf0) >> 4);
        hex[1] = c_HexDigits.charAt ((byteVal & 0x0f));
        return hex;
    }

    /**
     * Skips the first character and reads each remaining digit in either case, four bits at a
     * time: '#1a' gives 26.
     */
    static int hexToInt (String hexString)
    {
        int ret = 0;
        for (int i = 1; i < hexString.length (); i++)
        {
            ret = (ret << 4) | c_HexDigits.indexOf (Character.toUpperCase (hexString.charAt (i)));
        }
        return ret;
    }
    private static final String MM4RM_MARKER = "_mm4rm_";
    protected String m_AdHtml;
    private String m_ClickURL;
    private AdLayout m_Layout;
    private int m_Width, m_Height;
    private final static String c_HexDigits = "0123456789ABCDEF";

    @Override
    void setSize (int width, int height)
    {
        m_Width = width;
        m_Height = height;
    }

    @Override
    void setSwitcher (TorrozaAdSwitcher switcher)
    {
        m_Switcher = switcher;
    }

    @Override
    TorrozaAdSwitcher getSwitcher ()
    {
        return m_Switcher;
    }
    private TorrozaAdSwitcher m_Switcher;
}
