/*
 * Static device and environment helpers for the ad views, plus an abstract contract that each
 * hosting view implements. The static s_Context must be set before getOperator, getUuid,
 * getCoordinates or lauchBrowser run, since each calls it with no null check. The operator name,
 * hashed device id and location are cached in static fields, so later calls skip the system
 * services. Subclasses supply the activity, view, visibility and ad display callbacks, and
 * getHandler and mm4rmLock return fixed defaults unless overridden.
 */
package com.torroza.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class TorrozaContext
{
    public static String s_UserAgent;
    public static float s_Dip2Px;
    public static int s_LandscapeWidth;

	static Context s_Context;

    public abstract Activity getActivity();
    
    /**
     * By default this returns null, so callers get no handler unless a subclass overrides it.
     */
    public Handler getHandler()
    {
    	return null;
    }
    
    public abstract void failed();
    
    public abstract boolean showAd(Ad ad);
    
    public abstract boolean visible();
    
    public abstract View getView();
    
    public abstract boolean mm4rmExpanded(Ad ad);
    
    public abstract void mm4rmRestored(Ad ad);
    
    public abstract void SDKAdVisible(boolean foreground);
    
    public abstract String getPosition();
    
    /**
     * By default the lock is granted for every ad; a subclass may override this to refuse it.
     */
    boolean mm4rmLock(Ad ad)
    {
        return true;
    }

    private static String s_Operator;
    
    public static String getOperator()
    {
    	// The name is read from the telephony service once, and any non-null result is then kept
    	// for the life of the process.
    	if (s_Operator == null) {
            TelephonyManager tm = (TelephonyManager)s_Context.getSystemService(Context.TELEPHONY_SERVICE);
    	    s_Operator = tm.getNetworkOperatorName();
    	}
        return s_Operator;
    }

    private static String s_uuid;
    
    public static String getUuid()
    {
    	// Computed on first use: the raw ANDROID_ID is hashed with md5 and only the hash is kept,
    	// while a missing setting yields the fixed string "emulator".
    	if (s_uuid == null) {
        	String android_id = Settings.Secure.getString(s_Context.getContentResolver(), 
        			Settings.Secure.ANDROID_ID); 
        	if (android_id == null) {
        		s_uuid = "emulator";
        	} else {
        		s_uuid = md5(android_id);
        	}
        	TorrozaLog.v("MD5 hashed ANDROID_ID=" + s_uuid);
    	}
    	return s_uuid;
    }
    
    private static Location s_Location;	
    private static long s_LocationsTimestamp;
    
    static String s_LocationProvider = null;

    public static Location getCoordinates()
    {
        // With no provider configured, no lookup is made and the cached location, possibly null,
        // is returned.
        if (s_LocationProvider == null) {
            return s_Location;
        }
        if (s_Location != null)
        {
            // Example: a fix cached 10 minutes ago at 2 m/s gives 2 * 600 = 1200 m, under 3000, so
            // it is kept, while 6 m/s gives 3600 m and a new fix is read. Past 20 minutes a
            // refresh always happens. Elapsed time is cut to whole seconds before multiplying.
            long now = System.currentTimeMillis();
            // Keep the cached location while it is recent, or while the device cannot have moved far
            if ((now < s_LocationsTimestamp + 5 * 60 * 1000) ||
                    ((now < s_LocationsTimestamp + 20 * 60 * 1000) &&
                     (s_Location.getSpeed() * ((now - s_LocationsTimestamp) / 1000) < 3000)))
            {
                return s_Location;
            }
            // This is reached only when the cached fix is stale, and the timestamp restarts before
            // the new fix is read.
            s_LocationsTimestamp = now;
        }

        LocationManager lm = (LocationManager)s_Context.getSystemService(Context.LOCATION_SERVICE);
        // This returns the provider's last known fix without waiting for a new one, and caches the
        // result even when it is null.
        return s_Location = lm.getLastKnownLocation(s_LocationProvider);
    }
    
    /**
     * Returns 32 uppercase hex chars built from the 16 digest bytes, or null for null or
     * empty input or when MD5 is unavailable.
     */
    static String md5(String in)
    {
    	MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
            // Null or empty input skips hashing and falls through to return null.
            if ((in != null) && (in.length() > 0)) {
            	digest.update(in.getBytes());
            	byte[] messageDigest = digest.digest();
            	StringBuffer hexString = new StringBuffer();
            	char[] digits = new char[2];
            	for (int i=0; i<messageDigest.length; i++) {
            		// Masking with 0xFF turns a negative byte such as -1 into 255, and the same
            		// two-char buffer is passed for every byte.
            		hexString.append(TorrozaAd.byteToHex(0xFF & messageDigest[i], digits));
            	}
            	return hexString.toString();
            }
        } catch (NoSuchAlgorithmException nsl)
        {
            nsl.printStackTrace();
        }
        return null;
    }
    
    /**
     * HANDLE LAUNCHING THE EXTERNAL BROWSER FOR CLICKS
     */
    public static void lauchBrowser(final String strUrl, final String position)
    {
        if (strUrl != null)
        {
            // The launch runs on a new thread, so the caller returns at once and any failure is
            // only logged, never reported back.
            new Thread()
            {
                public void run()
                {
                    // A URL containing "mailto:" anywhere goes to an email app instead of the
                    // browser.
                    if (strUrl.indexOf("mailto:") >= 0)
                    {
                        // Offsets 7 and 9 are the lengths of "mailto:" and "?subject=". Example:
                        // "mailto:x?subject=Hi" gives startPos 0, endPos 8, address "x" and
                        // subject "Hi".
                        int startPos = strUrl.indexOf("mailto:");
                        int endPos = strUrl.indexOf("?subject=");
                        String emailAddr;
                        String subject;
                        if (endPos < 0) {
                            emailAddr = strUrl.substring(startPos+7);
                            subject = "";
                        } else {
                            emailAddr = strUrl.substring(startPos+7, endPos);
                            subject = strUrl.substring(endPos + 9, strUrl.length());
                        }
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        String body = "";
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddr });
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                        emailIntent.setType("message/rfc822");
                        // NEW_TASK is required because the activity is started from a plain
                        // Context rather than an Activity.
                        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try
                        {
                            s_Context.startActivity(emailIntent);
                        } catch (ActivityNotFoundException e)
                    	{
                        	TorrozaLog.w(position, "Could not send email: " + e.toString());
                    	}
                        return;
                    }
                        
                    // Every other URL is handed to whichever app handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    
                    try
                    {
                        // Any exception is caught here, not only a missing activity, and it is
                        // logged with the position.
                        s_Context.startActivity(intent);
                    } catch (Exception e)
                    {
                    	TorrozaLog.w(position, "Launch browser: " + e.getMessage() + ":" + e.toString());
                    }
                }
            }.start();
        }
    }

}
