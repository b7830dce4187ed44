package com.torroza.android;

/**
 * Constants class
 */
public final class Constants
{
	/**
	 * Base for ad server request; the system property torroza.server points it elsewhere
	 */
    public static final String ADMAX_SDK_URL_BASE = System.getProperty("torroza.server", "https://adserver.example");
    
    /**
     * SDK Version
     */
    public static final String ADMAX_SDK_VERSION = "1.0.0.10595";
    
    /**
     * Default creative format
     */
    public static final String DEFAULT_FORMAT = "html";
    
	/**
	 * Ad Request timeout - in millis
	 */
    public static final int AD_REQUEST_TIMEOUT = 30000; // 30secs
    /**
     * A position name such as this is what Ad.getPosition returns and what is sent as "pos".
     */
    public static final String ADMAX_DEFAULT_POS = "header";
    
    public static final String SDK_LOG = "TorrozaLite";
    
    /**
     * Default animation type -- fade in/out
     */
    static final String DEFAULT_ANIMATION_TYPE = "fade_in_out";
}
