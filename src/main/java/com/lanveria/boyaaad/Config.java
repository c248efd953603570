/*
 * Holds static settings shared across the ad code: fixed server script names, a picture folder on
 * external storage, and mutable fields that other code fills in at runtime. ClassifyAdapter reads
 * titleHeight and leftButtonWidth in its cell size math, so they count as 0 until something
 * assigns them.
 */
package com.lanveria.boyaaad;

import android.os.Environment;

public class Config {
	public static final String DEBUGTAG = "debug";
	/**
	 * Relative script name, kept apart from the server base address.
	 */
	public static String SERVER_AD = "adrequest.php";
	public static String SERVER_APPLIST = "adapplist.php";
    //内网：
    public static String SERVER_SWITCH = "http://172.20.108.24:8080/";
    /**
     * Built once when the class loads, from the external storage root plus "/ad/".
     */
    public static final String TEMP_PIC_PATH = Environment.getExternalStorageDirectory() + "/ad/";
    public static String serverIconUrl = "";
    public static String serverPressIconUrl = "";
    public static String serverH5Url = "";
    public static String serverDepthH5Url = "";
    /**
     * Subtracted from each cell's height in ClassifyAdapter.
     */
    public static int titleHeight;
    /**
     * Subtracted from the three-cell row width in ClassifyAdapter.
     */
    public static int leftButtonWidth;
    public static String serveSiderLeft = "";
    public static String serverSiderRight = "";
}
