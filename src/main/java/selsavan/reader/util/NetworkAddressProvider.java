/*
 * Reads a hardware address through NetworkInterface, trying "wlan0" first and then any interface
 * with one, and writes it as lowercase hex pairs joined by colons; null when none is found or the
 * lookup throws.
 */
package selsavan.reader.util;

import java.net.NetworkInterface;
import java.util.Collections;

/** The hardware address of the Wi-Fi interface, or of the first one that has one. */
public class NetworkAddressProvider {

    public static String getMacAddress() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            if (wlan != null && wlan.getHardwareAddress() != null) {
                return format(wlan.getHardwareAddress());
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                // The fallback loop demands exactly six bytes, while wlan0 is taken at any length.
                if (hw != null && hw.length == 6) {
                    return format(hw);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String format(byte[] hw) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hw) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            // Masking with 0xff keeps a byte such as -1 from printing as a negative number; it
            // prints "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
