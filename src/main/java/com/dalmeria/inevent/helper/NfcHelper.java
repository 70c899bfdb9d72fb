package com.dalmeria.inevent.helper;

import android.nfc.NdefRecord;
import android.nfc.Tag;

import java.nio.charset.Charset;
import java.util.Locale;

public class NfcHelper {

    /**
     * Builds an NDEF text record (NFC Forum "T" type): a status byte with the encoding flag and the
     * length of the language code, the language code, then the text.
     */
    public static NdefRecord newTextRecord(String text, Locale locale, boolean encodeInUtf8) {
        byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));
        byte[] textBytes = text.getBytes(Charset.forName(encodeInUtf8 ? "UTF-8" : "UTF-16"));
        byte status = (byte) ((encodeInUtf8 ? 0 : 1 << 7) | langBytes.length);

        byte[] payload = new byte[1 + langBytes.length + textBytes.length];
        payload[0] = status;
        System.arraycopy(langBytes, 0, payload, 1, langBytes.length);
        System.arraycopy(textBytes, 0, payload, 1 + langBytes.length, textBytes.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    /**
     * The tag's id as upper-case hex, e.g. "04A224B2C53C80".
     */
    public static String getId(Tag tag) {
        StringBuilder hex = new StringBuilder();
        for (byte b : tag.getId()) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
