/*
 * Offers a debug logging call whose body ignores its arguments.
 */
package com.dalmeria.inevent.helper;

public class Logger {

    // Debug Messages
    public static void d(String TAG, String Message) {
    }

}
