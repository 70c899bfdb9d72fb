/*
 * Holds the Google APIs key as a compile-time string constant.
 */
package com.dalmeria.inevent.helper;

public class Keys {

    public static final String GOOGLE_APIS = "YOUR_GOOGLE_API_KEY";

}
