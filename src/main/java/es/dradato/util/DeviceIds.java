package es.dradato.util;

import android.annotation.SuppressLint;
import android.os.Build;

/**
 * Build identifiers of the device.
 */
public class DeviceIds {

  public static String getHardwareId() {
    return Build.HARDWARE;
  }

  public static String getBuildId() {
    return Build.ID;
  }

  /**
   * The serial number, or "unknown" where the platform does not give it to apps.
   */
  @SuppressLint("HardwareIds")
  public static String getSerial() {
    return Build.SERIAL;
  }
}
