/*
 * Holds the element and attribute names that the XML parsers match against, plus static helpers
 * that turn response text into typed values. Each converter catches its own exception, logs it
 * under TAG and returns a fallback instead of throwing: the current time, an empty string, zero or
 * false. That way a bad field never stops a parse. getIdTag reads the id attribute from whichever
 * start tag an XmlPullParser is positioned on. Several constants share a value, so a name check
 * against one also matches the other.
 */
package com.torvora.android.parser;

import android.util.Log;

import java.text.DateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

public class BaseParser
{
	public static final String TAG = "BaseParser";

	public static final String TAG_TITLE = "Title";
	public static final String TAG_SUBTITLE = "SubTitle";
	public static final String TAG_RESPONSE = "Response";
	public static final String TAG_RESULT = "result";
	public static final String TAG_ERRORS = "errors";
	public static final String TAG_ERROR = "errorId";

	public static final String TAG_DATE = "date";
	public static final String TAG_TIME = "time";
	
	public static final String TAG_IMAGEID		= "imageID";

	public static final String TAG_OPERATIVE_ROLE = "role";
	public static final String TAG_OPERATIVE_GENDER = "gender";
	public static final String TAG_OPERATIVE_FIRSTNAME = "firstname";
	public static final String TAG_OPERATIVE_LASTNAME = "lastname";
	public static final String TAG_OPERATIVE_ID = "operativeID";
	public static final String TAG_OPERATIVE_TEAMID = "teamID";
	
	public static final String TAG_WEATHER_CONDITION_ID = "weatherConditionId";
	public static final String TAG_WEATHER_CONDITION_NAME = "weatherConditionName";
	public static final String TAG_WEATHER_CONDITION = "weatherCondition";
	public static final String TAG_WEATHER_CONDITIONS = "weatherConditions";
	
	/**
	 * Same value as TAG_QC_SITE_ID, so a name check cannot tell a site's id from a quick check's
	 * site id; only the enclosing element can.
	 */
	public static final String TAG_SITE_ID = "siteID";
	public static final String TAG_SITE = "site";
	public static final String TAG_SITES = "sites";
	
	public static final String TAG_SITE_CODE = "siteCode";
	public static final String TAG_SITE_NAME = "siteName";
	public static final String TAG_SITE_LAT = "siteLat";
	public static final String TAG_SITE_LONG = "siteLong";
	public static final String TAG_SITE_ADDRESS_1 = "siteAddress1";
	public static final String TAG_SITE_ADDRESS_2 = "siteAddress2";
	public static final String TAG_SITE_ADDRESS_3 = "siteAddress3";
	public static final String TAG_SITE_ADDRESS_4 = "siteAddress4";
	public static final String TAG_SITE_ADDRESS_5 = "siteAddress5";
	public static final String TAG_SITE_ADDRESS_POSTCODE = "sitePostcode";
	public static final String TAG_SITE_CONTRACT_ID = "siteContractID";
	public static final String TAG_SITE_COMMENTS = "siteComments";

	public static final String TAG_SERVICE_AREA_ID	= "serviceAreaID";
	public static final String TAG_SERVICE_AREA_NAME = "serviceAreaName";	
	/**
	 * Differs from TAG_SERVICE_AREA2 only in the case of its first letter; equals is
	 * case-sensitive, so each constant matches only its own spelling.
	 */
	public static final String TAG_SERVICE_AREA1 = "ServiceArea";
	public static final String TAG_SERVICE_AREAS = "serviceAreas";
	public static final String TAG_SERVICE_AREA2 = "serviceArea";
	
	public static final String TAG_QUICK_CHECK_ID = "quickCheckItemId";
	public static final String TAG_QUICK_CHECK_NAME = "quickCheckItemName";	
	public static final String TAG_QUICK_CHECK = "quickCheckItem";
	public static final String TAG_QUICK_CHECKS = "quickCheckItems";
	
	public static final String TAG_CLIENT_ID = "clientID";
	public static final String TAG_CLIENT_NAME = "clientName";
	public static final String TAG_CLIENT = "client";
	
	public static final String TAG_OPERATIVE = "operative";
	public static final String TAG_OPERATIVES = "operatives";
	
	public static final String TAG_SERVICE_CALLOUT_ID		= "callOutID";
	/**
	 * Same string as TAG_CALLOUT_STATUS.
	 */
	public static final String TAG_SERVICE_CALLOUT_STATUS	= "callOutStatus";
	
	public static final String TAG_QC_SITE_ID = "siteID";
	public static final String TAG_QC_ID      = "qcID";	
	
	public static final String TAG_SNOW_CLEARANCE_EQUIPMENT				= "snowClearanceEquipment";
	public static final String TAG_SNOW_CLEARANCE_EQUIPMENT_LIST		= "snowClearanceEquipmentList";
	public static final String TAG_SNOW_CLEARANCE_EQUIPMENT_ID			= "snowClearanceEquipmentId";
	public static final String TAG_SNOW_CLEARANCE_EQUIPMENT_NAME		= "snowClearanceEquipmentName";
	
	public static final String TAG_SITE_PROACTIVE_SNOW_CLEARANCE					= "proActiveSnowClearanceSite";
	public static final String TAG_SITE_SNOW_CLEARANCE_TEAM_NAME					= "siteSnowClearanceTeamName";
	public static final String TAG_SITE_SNOW_CLEARANCE_TEAM_CONTACT_DETAILS			= "siteSnowClearanceTeamContactDetails";
	public static final String TAG_SITE_SNOW_CLEARANCE_TEAM_EMAIL					= "siteSnowClearanceTeamEmail";
	public static final String TAG_SITE_SNOW_CLEARANCE_TEAM_NOTES					= "siteSnowClearanceTeamNotes";	
	
	public static final String TAG_IMAGE_UPLOAD_RESULT	= "upload_result";
	public static final String TAG_IMAGE_ID				= "image_id";
	public static final String TAG_IMAGE_TYPE			= "image_type";	
	
	public static final String TAG_CALLOUTS				= "grittingCallOuts";
	public static final String TAG_CALLOUT				= "grittingCallOut";
	public static final String TAG_CALLOUT_ID			= "grittingCallOutID";
	public static final String TAG_CALLOUT_STATUS		= "callOutStatus";
	public static final String TAG_CALLOUT_ACTION		= "callOutAction";
	public static final String TAG_CALLOUT_TYPE			= "callOutType";
	public static final String TAG_CALLOUT_SUBTYPE		= "callOutSubType";
	public static final String TAG_CALLOUT_DESCRIPTION		= "callOutDescription";
	
	public static final String TAG_CALLOUT_GENERATED_TIME	= "callOutGeneratedTime";
	public static final String TAG_CALLOUT_GENERATED_DATE	= "callOutGeneratedDate";
	public static final String TAG_CALLOUT_SNOW_REPORTED	= "snowReportedOnSite";
	public static final String TAG_CALLOUT_BAGS_OF_SALT		= "bagsOfSalt";
	public static final String TAG_CALLOUT_APPLY_DOUBLE_SALT	= "applyDoubleSalt";
	
	public static final String TAG_LOGIN_TOKEN			= "token";
	
	public static final String TAG_CONFIG_RESULT	= "config_result";
	public static final String TAG_CONFIG_DATE_PUBLISHED	= "datePublished";
	public static final String TAG_CONFIG_RELEASE_NOTES	= "releaseNotes";
	public static final String TAG_CONFIG_RELEASE_VERSION_NUMBER	= "releaseVersionNumber";
	public static final String TAG_CONFIG_RELEASE_SUB_VERSION_NUMBER	= "releaseSubVersionNumber";
	public static final String TAG_CONFIG_FORCE_APP_UPDATE	= "forceAppUpdate";
	public static final String TAG_CONFIG_SD_CARD_STORAGE_PATH	= "sdCardStoragePath";
	public static final String TAG_CONFIG_TIME_TO_FIND_GPS	= "timeToFindGPS";
	public static final String TAG_CONFIG_USE_WEATHER_UNDERGROUND	= "useWeatherUnderground";
	
	/**
	 * Attribute name looked up by getIdTag, compared case-sensitively.
	 */
	private static final String ID_TAG = "id";

	/**
	 * Scans every attribute of the current tag and returns the value of the one named id, or an
	 * empty string when there is none. The loop does not stop at a match, so if the name appears
	 * more than once the last one wins. Null names are skipped before the equals call. Outside a
	 * start tag, getAttributeCount returns -1 under the XmlPullParser contract, so the loop does
	 * not run and the result is empty.
	 */
	static String getIdTag(XmlPullParser parser) {
		String ret = "";
    	
		for (int i=0; i<parser.getAttributeCount();i++) {
			if (parser.getAttributeName(i) != null) {
				if (parser.getAttributeName(i).equals(ID_TAG)) {
					ret = parser.getAttributeValue(i);
				}
			}
		}
		return ret;
	}
	
    /**
     * Parses with the given format. On any failure, such as text the pattern does not match, it
     * logs and returns the current time, so a caller cannot tell a bad date from the moment of
     * parsing.
     */
    public static Date getParsedDate(String string, DateFormat dateFormat)
    {
        Date ret = null;
        try
        {
            ret = dateFormat.parse(string);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Cannot parse Date: " + e.toString());
            ret = new Date();
        }
        
        return ret;
    }
    
    /**
     * Formats with the given format and returns an empty string if formatting throws.
     */
    public static String getFormattedDate(Date date, DateFormat dateFormat)
    {
        String ret = "";
        
        try
        {
            ret = dateFormat.format(date);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Cannot format Date to String: " + e.toString());
        }
        
        return ret;
    }
	
	/**
	 * Returns Integer.parseInt of the text, or 0 when it fails. parseInt rejects surrounding
	 * spaces and decimals, so " 7" and "7.0" both give 0, while "-12" gives -12 and null gives 0.
	 * A real 0 and a failed parse look the same to the caller.
	 */
	public static Integer getParsedInteger(String string)
    {
        Integer ret = null;
        
        try
        {
            ret = Integer.parseInt(string);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Cannot parse Integer: " + e.toString());
            ret = new Integer(0);
        }
        
        return ret;
    }
    
    /**
     * Trims leading and trailing whitespace; null gives an empty string because the
     * NullPointerException from trim is caught.
     */
    public static String getParseString(String string)
    {
        String ret = "";
        
        try
        {
            ret = string.trim();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Cannot parse String: " + e.toString());
        }
        
        return ret;
    }
    
    /**
     * Returns Float.parseFloat of the text, or 0 when it fails. Unlike the integer helper,
     * parseFloat ignores surrounding whitespace and accepts decimals and exponents, so " 2.5 "
     * gives 2.5 and "1e3" gives 1000.0, while "2,5" or null give 0.
     */
    public static Float getParsedFloat(String string)
    {
        Float ret = null;
        
        try
        {
            ret = Float.parseFloat(string);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Cannot parse Float: " + e.toString());
            ret = new Float(0);
        }
        
        return ret;
    }
    
    /**
     * The two checks run independently and either can set true. "01" passes the first because
     * parseInt reads it as 1, and "Y " passes the second after trimming. " 1" fails both, since
     * parseInt rejects the space and the trimmed text is not y. Null makes both calls throw and
     * yields false.
     */
    public static boolean getParsedBoolean(String string)
    {
    	boolean ret = false;
    	
    	// "1" or "y"/"Y" count as true, anything else as false
    	
    	try
        {
            int res = Integer.parseInt(string);
            if (res == 1)
            	ret = true;
        }
        catch (Exception e) {}
    	
    	try
        {
            String res = string.trim();
            if ( res.equalsIgnoreCase("y") )
            	ret = true;
        }
        catch (Exception e) {}
        
        return ret;
    }
}
