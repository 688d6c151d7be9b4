// Stand-in for an internal of a library the app bundles (the media player's device description).
package util;

public class DeviceInfo {
  public static String description = "";
}
