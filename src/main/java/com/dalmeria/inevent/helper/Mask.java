/*
 * Formats digit strings against a pattern and strips the pattern's literals back out. In the
 * pattern, # takes the next input character and any other character is inserted literally. The
 * EditText variant rewrites the field and treats its next call for that field as the echo of that
 * rewrite. The String variant shares the static fields with it.
 */
package com.dalmeria.inevent.helper;

import android.widget.EditText;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class Mask {

    /**
     * This state is static and shared; the EditText variant also keeps its own state per field,
     * so two masked EditTexts do not reset each other's state.
     */
    private static boolean isUpdating;
    /**
     * Last text seen by the EditText echo branch; the String variant compares against it.
     */
    private static String old = "";
    private static final Map<EditText, String> oldByField = new WeakHashMap<EditText, String>();
    private static final Set<EditText> updatingFields =
            Collections.newSetFromMap(new WeakHashMap<EditText, Boolean>());

    public static String unmask(String string) {
        return string.replaceAll("[.]", "").replaceAll("[-]", "").replaceAll("[/]", "").replaceAll("[(]", "").replaceAll("[)]", "");
    }

    public static void mask(String mask, String string, EditText editText) {
        String str = Mask.unmask(string.toString());
        String mascara = "";
        // remove returns true only when this field's own setText set the flag. That call then
        // records the new text as the field's previous value and returns without formatting again.
        boolean echo = updatingFields.remove(editText);
        if (echo || isUpdating) {
            old = str;
            oldByField.put(editText, str);
            isUpdating = false;
            return;
        }
        String prev = oldByField.get(editText);
        if (prev == null) {
            prev = "";
        }
        int i = 0;
        for (char m : mask.toCharArray()) {
            // Literals are added only while the text grows. With mask "###-##", previous "123" and
            // new "1234", the result is "123-4". On deletion every mask position takes input, so
            // new "123" gives "123".
            if (m != '#' && str.length() > prev.length()) {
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
        updatingFields.add(editText);
        editText.setText(mascara);
        editText.setSelection(mascara.length());
    }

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
        // Makes the next EditText-variant call, on any field, take the echo branch.
        isUpdating = true;
        return mascara;
    }

}
