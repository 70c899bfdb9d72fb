/*
 * Static helpers for the app's Bluetooth LE devices and iBeacons: fixed service, characteristic
 * and descriptor UUIDs, name-prefix handling to recognise and number devices, RSSI-based distance
 * estimates, and readers for raw advertisement bytes. parse searches for the iBeacon marker,
 * slices the UUID, major and minor at fixed offsets from it, and formats the UUID through
 * bytesToHex. getMajor and getMinor instead read fixed positions without searching.
 */
package com.dalmeria.inevent.helper;

import java.util.UUID;

public class BLE {
    public static final UUID PRINTER_SERVICE_UUID = UUID.fromString("6e1b605a-0f4b-41d2-aaff-823dadbeff7e");
    public static final UUID PRINTER_CHARACTERISTIC_UUID = UUID.fromString("52007a44-b164-47c0-90d4-a1ae29d129a9");
    public static final UUID CONFIG_SERVICE_UUID = UUID.fromString("fc8f470f-c61c-48dd-b879-25b40d1af9c4");
    public static final UUID CONFIG_CHARACTERISTIC_UUID = UUID.fromString("01aeec7d-f857-4a05-8916-55aaa0baff8a");
    public static final UUID DESCRIPTOR_UUID = UUID.fromString("2d00d9a5-c093-4563-90e3-34ae8104c62c");

    /**
     * Device names containing this text are treated as the app's devices by isInEventDevice, and
     * it is stripped by formatName and getId.
     */
    public static final String PREFIX_NAME_UUID = "ba60d268";
    public static final String IBEACON_UUID = "13b7e765-c6a6-492c-ba3b-aadb09279177";
    // Power Values
    private static final int TXPOWER_WIFI = 7;
    private static final int TXPOWER = 0;

    /**
     * Removes every occurrence of the prefix and keeps the rest of the name as is.
     */
    public static String formatName(String bleName) {
        return bleName.replace(PREFIX_NAME_UUID, "");
    }

    /**
     * Strips the prefix, hyphens and the words beacon and printer, then parses what remains; for
     * example prefix + "-printer-12" leaves "12" and returns 12. Any leftover text, an empty
     * result or a null name is caught and gives -1.
     */
    public static int getId(String bleName) {
        int id = -1;
        try {
            id = Integer.parseInt(bleName.replace(PREFIX_NAME_UUID, "").replace("-", "").replace("beacon", "").replace("printer", ""));
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * Null-safe: a device with no advertised name is never matched.
     */
    public static boolean isInEventDevice(String deviceName) {
        return deviceName != null && deviceName.contains(BLE.PREFIX_NAME_UUID);
    }

    /**
     * Computes 10 raised to (TXPOWER - rssi) / 20, truncated to int; with TXPOWER 0, an RSSI of
     * -60 gives 10^3 = 1000. Stronger signals give smaller numbers.
     */
    public static int getDistance(int mRssi) {
        return (int) Math.pow(10d, ((double) TXPOWER - mRssi) / (10 * 2));
    }

    /**
     * Same formula with the Wi-Fi power constant 7; an RSSI of -53 gives 10^((7 + 53) / 20) = 10^3
     * = 1000.
     */
    public static int getDistanceWifi(int mRssi) {
        return (int) Math.pow(10d, ((double) TXPOWER_WIFI - mRssi) / (10 * 2));
    }

    public static String getUuid(byte[] scanRecord) {
        byte[] bs = new byte[16 * 2 + 8];
        int offset = 0;
        for (int i = 16 * 2; i >= 16 * 1 + 1; i--) {
            bs[offset] = (byte) scanRecord[i];
            offset++;
        }
        return new String(bs);
    }

    /**
     * Combines bytes 25 and 26 as a big-endian 16-bit value; for example 0x01 and 0x02 give 258.
     * The mask keeps bytes above 0x7F from turning negative.
     */
    public static String getMajor(byte[] scanRecord) {
        int major = (scanRecord[16 * 1 + 9] & 0xff) * 0x100 + (scanRecord[16 * 1 + 10] & 0xff);
        return String.valueOf(major);
    }

    /**
     * Same big-endian combination as getMajor, using bytes 27 and 28.
     */
    public static String getMinor(byte[] scanRecord) {
        int minor = (scanRecord[16 * 1 + 11] & 0xff) * 0x100 + (scanRecord[16 * 1 + 12] & 0xff);
        return String.valueOf(minor);
    }

    /**
     * Maps a 4-bit value 0 to 15 to its upper-case hex digit for bytesToHex.
     */
    static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Parsed iBeacon identity: the dashed upper-case UUID string plus major and minor, each 0 to
     * 65535.
     */
    public static class IBeacon {

        public IBeacon(String uuid, int major, int minor) {
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
        }

        public String uuid;
        public int major;
        public int minor;

        /**
         * Compares ignoring case and surrounding spaces, so the upper-case output of parse still
         * matches the lower-case constant.
         */
        public boolean isInEventUUID() {
            return uuid.trim().toLowerCase().equals(IBEACON_UUID.trim().toLowerCase());
        }
    }

    /**
     * Returns null when the marker is not found. The array must reach at least startByte + 24
     * bytes, or an index exception is thrown.
     */
    public static IBeacon parse(byte[] scanData) {
        int startByte = 2;
        boolean patternFound = false;
        // Tries start positions 2 to 5, since the marker can sit at different offsets depending on
        // the bytes before it.
        while (startByte <= 5) {
            if (((int) scanData[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                    ((int) scanData[startByte + 3] & 0xff) == 0x15) {
                patternFound = true;
                break;
            }
            startByte++;
        }
        IBeacon beacon;
        if (patternFound) {
            byte[] uuidBytes = new byte[16];
            // The 16 UUID bytes follow the two marker bytes; with startByte 2 they span indices 6
            // to 21.
            System.arraycopy(scanData, startByte + 4, uuidBytes, 0, 16);

            // The 32 hex digits are split 8-4-4-4-12 with dashes into the standard UUID layout.
            String hexString = bytesToHex(uuidBytes);
            StringBuilder sb = new StringBuilder();
            sb.append(hexString.substring(0, 8));
            sb.append("-");
            sb.append(hexString.substring(8, 12));
            sb.append("-");
            sb.append(hexString.substring(12, 16));
            sb.append("-");
            sb.append(hexString.substring(16, 20));
            sb.append("-");
            sb.append(hexString.substring(20, 32));
            String uuid = sb.toString();

            // Major and minor follow the UUID as two big-endian 16-bit values: with startByte 2,
            // major is bytes 22-23 and minor bytes 24-25.
            int major = (scanData[startByte + 20] & 0xff) * 0x100 + (scanData[startByte + 21] & 0xff);
            int minor = (scanData[startByte + 22] & 0xff) * 0x100 + (scanData[startByte + 23] & 0xff);
            beacon = new IBeacon(uuid, major, minor);
        } else {
            beacon = null;
        }
        return beacon;
    }

    /**
     * Writes two upper-case hex digits per byte, high nibble first; the byte 0xAF (value -81 in
     * Java) is masked to 175 and becomes "AF".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
