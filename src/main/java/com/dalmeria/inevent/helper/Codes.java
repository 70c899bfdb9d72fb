/*
 * Integer codes grouped in pairs, with a request code (1 to 15) and, for most requests, a matching
 * result code of 100 or more. Picture, crop and video requests have no result code here, and
 * scanning also has FOR_SCANNER_NOT_GRANTED. INVALID is a separate value far outside both ranges.
 */
package com.dalmeria.inevent.helper;

public class Codes {

    public static final int FOR_REFRESH = 1;
    public static final int FOR_REFRESH_OK = 100;

    public static final int FOR_SELECTION_LECTURE = 2;
    public static final int FOR_SELECTION_LECTURE_OK = 101;

    public static final int FOR_SELECTION_PEOPLE = 3;
    public static final int FOR_SELECTION_PEOPLE_OK = 102;

    public static final int FOR_SEND_MESSAGE = 4;
    public static final int FOR_SEND_MESSAGE_OK = 103;

    public static final int FOR_LINKEDIN_LINKAGE = 5;
    public static final int FOR_LINKEDIN_LINKAGE_OK = 105;

    public static final int FOR_LOGIN = 6;
    public static final int FOR_LOGIN_OK = 106;

    public static final int FOR_LOGIN_LINKEDIN = 7;
    public static final int FOR_LOGIN_LINKEDIN_OK = 107;

    public static final int FOR_LOGIN_AND_EVENT = 8;
    /**
     * Shares the value 106 with FOR_LOGIN_OK, so a comparison against one of them also matches the
     * other.
     */
    public static final int FOR_LOGIN_AND_EVENT_OK = 106;

    public static final int FOR_PICTURE = 9;
    public static final int FOR_PICTURE_CROP = 10;

    public static final int FOR_FILTER = 11;
    public static final int FOR_FILTER_OK = 111;

    public static final int FOR_SCANNER = 12;
    public static final int FOR_SCANNER_OK = 112;
    /**
     * Separate value from FOR_SCANNER_OK, so a scan result handler can tell a denied permission
     * apart from a completed scan.
     */
    public static final int FOR_SCANNER_NOT_GRANTED = 1112;

    public static final int FOR_VIDEO = 13;
    public static final int FOR_VIDEO_TRIM = 14;
    public static final int FOR_VIDEO_GALLERY = 15;

    public static final int INVALID = -9999;
}
