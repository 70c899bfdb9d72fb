package com.dalmeria.inevent.helper;

import android.widget.EditText;

public class Mask {

    /**
     * This state is static and shared by every field, so two masked EditTexts reset each other's
     * state.
     */
    private static boolean isUpdating;
    private static String old = "";

    public static String unmask(String string) {
        return string.replaceAll("[.]", "").replaceAll("[-]", "").replaceAll("[/]", "").replaceAll("[(]", "").replaceAll("[)]", "");
    }

    public static void mask(String mask, String string, EditText editText) {
        String str = Mask.unmask(string.toString());
        String mascara = "";
        // setText below triggers the watcher again; this flag skips that echo call and records the
        // new length.
        if (isUpdating) {
            old = str;
            isUpdating = false;
            return;
        }
        int i = 0;
        for (char m : mask.toCharArray()) {
            // Literal mask characters are inserted only while the text grows; on deletion they are
            // skipped so the user can erase past them.
            if (m != '#' && str.length() > old.length()) {
                mascara += m;
                continue;
            }
            try {
                // Ends the mask when input runs out; e.g. "###.###" with "12345" gives "123.45".
                mascara += str.charAt(i);
            } catch (Exception e) {
                break;
            }
            i++;
        }
        isUpdating = true;
        editText.setText(mascara);
        editText.setSelection(mascara.length());
    }

    /**
     * Shares old and isUpdating with the EditText variant, so calling it makes the next watcher
     * call return early.
     */
    public static String mask(String mask, String string) {
        String str = Mask.unmask(string.toString());
        String mascara = "";
        int i = 0;
        for (char m : mask.toCharArray()) {
            if (m != '#' && str.length() > old.length()) {
                mascara += m;
                continue;
            }
            try {
                mascara += str.charAt(i);
            } catch (Exception e) {
                break;
            }
            i++;
        }
        isUpdating = true;
        return mascara;
    }

}
