package com.torroza.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 * Main class used to configure the Torroza system.
 */
public class TorrozaAdManager {
       
    /** Android util logging tag */
    public static final String LOG = "TorrozaLite";
    /** SDK version number */
    public static final String SDKVersion = "1.0.0.10595";
     
    // User/Device/Application Parameters
    private static String s_PostalCode, s_DCN, s_State, s_City, s_DesignMarketArea, s_Country, s_ApplicationName, s_ApplicationVersion;
    private static Boolean s_TestMode;
    private static GregorianCalendar s_Birthday;
    private static int s_Age = -1;
    private static Gender s_Gender = null;
    private static Ethnicity s_Ethnicity = null;
    private static int s_HouseHoldIncome = 0;
    private static String s_Keywords, s_Company, s_Cn, s_ReqKeywords, s_ReqPostCode, s_ReqAreaCode;
    private static MaritalStatus s_Marital = null;
    private static Boolean s_HasKids = null;
    private static Hashtable<String, String> s_ExtraParameters;

    private static final GregorianCalendar c_Today = new GregorianCalendar();

    /**
     * No instances of this please.
     */
    private TorrozaAdManager() {}

    
    /**
     * One-time init of static variables that need an Android context.
     * 
     * @param context Android App, or Activity
     */
    static synchronized void init(final Context context) {
        // Only the first context's application is kept; later calls with any context do nothing.
        if (TorrozaContext.s_Context == null) {
            TorrozaContext.s_Context = context.getApplicationContext();
            
            Resources r = context.getResources();
            DisplayMetrics dm = r.getDisplayMetrics();
            TorrozaContext.s_Dip2Px = dm.density;    
            // Stores the longer screen side whatever the orientation: 480 x 800 gives 800.
            TorrozaContext.s_LandscapeWidth = dm.widthPixels>dm.heightPixels ? dm.widthPixels:dm.heightPixels;
           
            // Fine location permission selects GPS; coarse alone selects the network provider;
            // with neither the provider is left as it was.
            if (context.checkCallingOrSelfPermission( android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                TorrozaContext.s_LocationProvider = LocationManager.GPS_PROVIDER;
            else if (context.checkCallingOrSelfPermission( android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                TorrozaContext.s_LocationProvider = LocationManager.NETWORK_PROVIDER;
            TorrozaContext.getCoordinates();
            // A WebView is built only to read the device's default user agent and is destroyed
            // right away.
            final WebView webView = new WebView( context);
            TorrozaContext.s_UserAgent = webView.getSettings().getUserAgentString();
            webView.destroy();            
        }    
    }
    
    /**
     * Set test mode.
     * @param test <tt>true</tt> to turn on test mode. 
     */
    public static void setTestMode(boolean test) {
        s_TestMode = test;
    }
    
    /**
     * Check if test mode is turned on.
     * @return test mode.
     */
    public static boolean isTestMode() {
        // Unset counts as off.
        return s_TestMode == null ? false : s_TestMode.booleanValue();
    }

    /**
     * Set logging on or off.
     * @param on when <tt>true</tt> you get SDK log messages.
     */
    public static void setLogging(boolean on) {
        TorrozaLog.s_LogOff = !on;
    }

    /**
     * Find out if logging is turned on or not.
     * @return true if logging is on.
     */
    public static boolean isLogging() {
        // Logging counts as on only when it has been explicitly enabled; unset counts as off.
        return TorrozaLog.s_LogOff != null && !TorrozaLog.s_LogOff;
    }

    /**
     * Set the DCN value for this application. This is a required field to set.
     * @param DCN
     */
    public static void setDCN(final String DCN) {
        // Unlike the other setters, this one rejects null and empty input with an exception.
        if (DCN == null || DCN.length() == 0)
            throw new IllegalArgumentException("TorrozaAdManager: DCN cannot be empty");
        s_DCN = DCN;
    }

    /**
     * Retrieve the currently set DCN value.
     * @return DCN
     */
    public static String getDCN() {
        return s_DCN;
    }

    /**
     * Set the name the application is to be served under. Optional.
     * @param companyName
     */
    public static void setCompanyName(final String companyName) {
        s_Company = companyName;
    }

    /**
     * @return name the application is to be served under, as set using {@link #setCompanyName(String)}.
     */
    public static String getCompanyName() {
        return s_Company;
    }

    /** Set the cn value. Optional.
     * @param cn
     */
    public static void setCn(String cn) {
        s_Cn = cn;
    }

    /**
     * Retrieve the cn value currently set by {@link #setCn(String)}.
     * @return cn
     */
    public static String getCn() {
        return s_Cn;
    }
    
    /**
     * Set a name for your application.
     * @param appName Application Name
     */
    public static void setApplicationName( String appName) {
        s_ApplicationName = appName;
    }
    
    /**
     * Get the application name set by {@link TorrozaAdManager#setApplicationName(String)}
     * @return the Application Name.
     */
    public static String getApplicationName() {
        return s_ApplicationName;
    }
    
    /**
     * Set a version number for your application.
     * @param appVersion Application Version
     */
    public static void setApplicationVersion( String appVersion) {
        s_ApplicationVersion = appVersion;
    }
    
    /**
     * Get the application version set by {@link TorrozaAdManager#setApplicationVersion(String)}.
     * @return the Application Version.
     */
    public static String getApplicationVersion() {
        return s_ApplicationVersion;
    }
    
    /** Set the User's age.  Must be between 2 and 120.  @param age */
    public static void setAge(int age) {
        // Out-of-range ages are ignored and keep the previous value; -1 means never set.
        if (age < 2 || age > 120)
            return;
        s_Age = age;
    }
    
    /** Get the current User age as set by {@link TorrozaAdManager#setAge(int)} */
    public static int getAge() {
        return s_Age;
    }
    
    /** Set whether the User has kids.
     * @param hasKids */
    public static void setHasKids(boolean hasKids) {
        s_HasKids = hasKids;
    }
    
    /**
     * Check the User has kids indication.
     * @return if one has set User has kids.
     */    
    public static Boolean hasKids() {
        return s_HasKids;
    }
    
    /** Set the User date of birth. Must be between 2 and 120 years ago. @param gregorianCalendar */
    public static void setBirthday( GregorianCalendar gregorianCalendar) {
        if (gregorianCalendar != null) {
            // Age is the difference in calendar years only: born in any month of 2000 gives 20 for
            // every day of 2020. c_Today is fixed when the class loads.
            int age = c_Today.get( Calendar.YEAR) - gregorianCalendar.get( Calendar.YEAR);
            // An out-of-range date only logs a warning and keeps the previous birthday.
            if (age > 120 || age < 2)
                TorrozaLog.w("setDob: Are you really less than 2 years old?");
            else
                s_Birthday = gregorianCalendar;
        }
    }
    
    /** Set the User date of birth. Must be between 2 and 120 years ago. @param year @param month [1-12] @param day month day [1-31] */
    public static void setBirthday( int year, int month, int day) {
        // Out-of-range month or day falls back to 1 instead of rejecting the date.
        if (month < 1 || month > 12)
            month = 1;
        if (day < 1 || day > 31)
            day = 1;    
        // GregorianCalendar months are zero-based
        setBirthday( new GregorianCalendar( year, month - 1, day));
    }
    
    /** Get the User's set date of birth.  @return GregorianCalendar */
    public static GregorianCalendar getBirthday() {
        return s_Birthday;
    }

    /** Set the City of the User. */
    public static void setCity(String cityName) {
        s_City = cityName;
    }

    /** @return the User's City. */
    public static String getCity() {
        return s_City;
    }

    /**
     * Set the User's US Designated Market Area (DMA) code as a String.
     * @param designatedMarketArea DMA
     */
    public static void setDesignatedMarketArea(String designatedMarketArea) {
        s_DesignMarketArea = designatedMarketArea;
    }
    
    /** @return the User's US Designated Market Area (DMA) code. */
    public static String getDesignatedMarketArea() {
        return s_DesignMarketArea;
    }

    /** Set the State of the User.
     * @param stateName User state
     */
    public static void setState(String stateName) {
        s_State = stateName;
    }

    /** Get the name of the User's State. */
    public static String getState() {
        return s_State;
    }

    /**
     * Set the User five-digit zip code or Canadian postal code as a string.
     * e.g <tt>00501</tt><br>
     * Note: leading "0"s are important for US Zip codes.
     * @param postalCode
     */
    public static void setPostCode(final String postalCode) {
        s_PostalCode = postalCode;
    }

    /**
     * Get the User five-digit zip code or Canadian postal code as a string.
     * <tt>e.g 00501</tt>
     * 
     * @return Post Code.
     */
    public static String getPostCode() {
        return s_PostalCode;
    }

    /**
     * Set the User country code, truncated to 4 characters.
     * @param countryCode the country code
     */
    public static void setCountryCode( String countryCode) {
    	// Longer codes are cut to their first four characters, e.g. "ABCDEF" becomes "ABCD"; null
    	// is stored as is.
    	if(countryCode != null && countryCode.length() > 4) countryCode = countryCode.substring(0,4);
        s_Country = countryCode;
    }

    /**
     * Get the User's country code.
     * @return countryCode country code 
     */
    public static String getCountryCode() {
        return s_Country;
    }

    public enum Ethnicity {
        /** First Ethnicity Entry. */    
        African_American( "African-American", "0"),
        /** Second Ethnicity Entry. */
        Asian( "Asian", "1"),
        /** Third Ethnicity Entry. */
        Hispanic( "Hispanic", "2"),
        /** Fourth Ethnicity Entry. */
        White( "White", "3"),
        /** Fifth Ethnicity Entry. */
        Other( "Other", "4");

        private final String m_Name;
        private final String m_Code;
        
        private Ethnicity(String name, String code) {
            m_Name = name;
            m_Code = code;
        }

        /**
         * @return ethnicity name
         */
        @Override
        public String toString() {
            return m_Name;
        }

        /**
         * Short code, separate from the display name returned by toString.
         */
        public String code() {
            return m_Code;
        }
    }
    
    /**
     * Set the
     * {@link com.torroza.android.TorrozaAdManager.Ethnicity}
     * of the User.
     * @param ethnicity the User's Ethnicity
     */
    public static void setEnthnicity(Ethnicity ethnicity) {
        s_Ethnicity = ethnicity;
    }
    
    /**
     * Get the User {@link com.torroza.android.TorrozaAdManager.Ethnicity}
     * @return Ethnicity set {@link #setEnthnicity(Ethnicity)}
     */
    public static Ethnicity getEnthnicity() {
        return s_Ethnicity;    
    }
    
    public enum Gender {
        /** First gender entry. */
        Male( "Male", "M"),
        /** Second gender entry. */
        Female( "Female", "F"),
        /** Third gender entry. */
        Other( "Other", "O");

        private final String m_Name;
        private final String m_Code;

        
        private Gender(String name, String code) {
            m_Name = name;
            m_Code = code;
        }

        /**
         * @return Gender name
         */
        @Override
        public String toString() {
            return m_Name;
        }

        /**
         * Short code, separate from the display name returned by toString.
         */
        public String code() {
            return m_Code;
        }
    }
    
    /** Set the User {@link com.torroza.android.TorrozaAdManager.Gender} @param gender */
    public static void setGender(Gender gender) {
        s_Gender = gender;
    }
    
    /** Get the User {@link com.torroza.android.TorrozaAdManager.Gender}  @returns gender as set from {@link #setGender(Gender)}*/
    public static Gender getGender() {
        return s_Gender;
    }

    public enum MaritalStatus {
        /** First Marital status entry {@link #Single}. */
        Single( "Single", "S"),
        /** Second Marital status entry {@link #Married}. */
        Married( "Married", "M"),
        /** Third Marital status entry {@link #Divorced}. */
        Divorced( "Divorced", "D"),
        /** Fourth Marital status entry {@link #Other}. */
        Other( "Other", "O");

        private final String m_Status;
        private final String m_Code;

        
        private MaritalStatus(String status, String code) {
            m_Status = status;
            m_Code = code;
        }

        /**
         * @return MaritalStatus
         */
        @Override
        public String toString() {
            return m_Status;
        }

        /**
         * Short code, separate from the display name returned by toString.
         */
        public String code() {
            return m_Code;
        }
    }
    
    /** Set the User {@link com.torroza.android.TorrozaAdManager.MaritalStatus}. optional. @param status */  
    public static void setMarital(MaritalStatus status) {
        s_Marital = status;
    }
    
    /** Get the User {@link com.torroza.android.TorrozaAdManager.MaritalStatus}. @return maritalStatus */
    public static MaritalStatus getMarital() {
        return s_Marital;
    }

    /** Household income: -1 unknown, 0 no income, &gt;0 in $ US. Optional, default 0. @param householdIncome */
    public static void setHouseholdIncome(int householdIncome) {
        s_HouseHoldIncome = householdIncome;
    }

    /** Get the User household income:
     * <ul>
     * <li> -1 unknown
     * <li>  0 no income
     * <li> &gt;0  $ in US currency </li>
     * </ul>
     */ 
    public static int getHouseholdIncome() {
        return s_HouseHoldIncome;
    }
    
    /** Keywords appropriate to the ad to be served describing User interests, topics, themes of current
     * content, etc. Optional. Multiple keywords are separated by commas. 
     * @param keywords A string limited to 256 characters.
     */
    public static void setKeywords(final String keywords) {
        s_Keywords = validateKeywords( keywords);
    }
    
    /** Trims a comma separated keyword list to at most 256 characters, dropping whole keywords. */
    private static String validateKeywords( String keywords) {
        // Only lists longer than 256 characters are rebuilt; shorter ones, empty entries included,
        // are kept as given.
        if (keywords != null && keywords.length() > 256) {
            String[] list = keywords.split(",");
            String newKeywords = "";
            int length = 0;
            for (String entry : list) {
                if (entry.length() > 0) {
                    // Counts the comma that will join this entry to the previous one.
                    if (length > 0)
                        length++;
                    length += entry.length();
                    // Stops at the first entry that does not fit, so shorter later entries are
                    // dropped too. With entries of 200 and 60 characters the total reaches 261 and
                    // only the first is kept; a single keyword over 256 characters gives an empty
                    // string.
                    if (length > 256) 
                        break;
                    if (newKeywords.length() > 0)
                        newKeywords += ',';
                    newKeywords += entry;
                }                
            } 
            return newKeywords;
        }
        return keywords;
    }
    
    /**
     * Get the User Keywords set from {@link TorrozaAdManager#setKeywords(String)}
     * @return Keywords 
     */
    public static String getKeywords() {
        return s_Keywords;
    }

    /** 
     * Add a Key Value pair to be used for customer targeting.
     * @param key name of parameter
     * @param value value of the parameter
     */
    public static synchronized void addCustomAttribute(String key, String value) {
        if( s_ExtraParameters == null)
            s_ExtraParameters = new Hashtable<String,String>();
        // Hashtable rejects null keys and values, so such pairs are skipped instead of throwing.
        if( key != null && value != null )
            s_ExtraParameters.put( key, value);
    }
    
    /**
     * To over-ride all extra parameters.
     * @param extraParameters The hashtable containing Key Value pairs of parameters.
     */
    public static synchronized void setExtraParameters(Hashtable<String, String> extraParameters) {
        // Keeps the caller's table itself; null clears it, and the next get or add creates an
        // empty one.
        s_ExtraParameters = extraParameters;
    }

    /**
     * Get hashtable of custom parameters.
     * @return Key Values
     */    
    public static synchronized Hashtable<String, String> getExtraParameters() {
        if( s_ExtraParameters == null )
            s_ExtraParameters = new Hashtable<String,String>();
        // Returns the stored table itself, so changes to it change the parameters sent.
        return s_ExtraParameters;
    }
        
    /**
     * Set area code override.
     * @param areaCode
     */
    public static void setRequestAreaCode(String areaCode) {
        s_ReqAreaCode = areaCode;
    }
    
    /**
     * Retrieve area code override if set, @return AreaCode.
     */
    public static String getRequestAreaCode() {
        return s_ReqAreaCode;
    }
    
    /**
     * Set post code override.
     * @param postCode
     */
    public static void setRequestPostCode(String postCode) {
        s_ReqPostCode = postCode;
    }
    
    /**
     * Retrieve post code override if set, @return PostCode.
     */
    public static String getRequestPostCode() {
        return s_ReqPostCode;
    }
    
    /**
     * Set request Keywords override.
     * @param keywords comma separated key words.
     */
    public static void setRequestKeywords(String keywords) {
        s_ReqKeywords = validateKeywords( keywords);
    }

    /**
     * Retrieve request Keywords if set, @return Keywords
     */
    public static String getRequestKeywords() {
        return s_ReqKeywords;
    }
        
}
