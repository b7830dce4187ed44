package com.torroza.android;

import android.view.View;

/**
 * Class that knows how to display a single ad (View creation, animation, show and hide). Created by a specific ad.
 */
public abstract class AdLayout
{

    /**
     * Return a reference to the view that is to be added to the activity's layout.
     * @return A view that contains the ad created by appropriate AdLayout-derived class.
     */
    public abstract View getView ();

    /**
     * Is this wrapper showing a House video ad.
     * @return true if showing house video.
     */
    public boolean isHouseVideo ()
    {
        // Defaults for layouts that show neither a house video nor a backing ad. Subclasses
        // override these.
        return false;
    }

    public Ad getAd()
    {
	return null;
    }
    
   /**
    * Destroy the webview in use by the ad.  Allow the GC to reclaim memory.
    */
    public void destroyWebView()
    {
    }
}
