package com.elnevex.radiosyiartauhid.info;

/**
 * Fields are static and non-final, so they are shared app-wide and any class can reassign them.
 */
public class Info {

    public static String StationName = "Sample Station"; // Radio Station Name
    public static String StationURL = "http://station.example:8008"; // Radio Station URL
    public static String WebviewURL = "http://station.example/"; // Application Website URL
    public static String GooglePlayURL = ""; // Google Play URL
    public static String EmailSubject = "[Sample Station]"; // Email subject
    public static String EmailId = "info@station.example"; // Contact email address
    public static String MobileNo = "000000000000"; // Contact number
    /**
     * Starts as an empty string.
     */
    public static String metaDataNoti = "";

}
