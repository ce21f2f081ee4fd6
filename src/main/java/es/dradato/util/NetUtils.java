package es.dradato.util;

import java.net.NetworkInterface;

/**
 * Network interface helpers.
 */
public class NetUtils {

  /**
   * Hardware address of the named interface as "AA:BB:CC:DD:EE:FF", or "" when the interface or
   * its address is not available.
   */
  public static String getMacAddress(String interfaceName) {
    try {
      NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
      if (networkInterface == null) return "";
      byte[] mac = networkInterface.getHardwareAddress();
      if (mac == null) return "";
      StringBuilder buf = new StringBuilder();
      for (byte aMac : mac) {
        if (buf.length() > 0) buf.append(':');
        buf.append(String.format("%02X", aMac));
      }
      return buf.toString();
    } catch (Exception ignored) {
    }
    return "";
  }
}
