// Stand-in for an internal of a library the app bundles (the media player's display info listener).
package util;

import android.telephony.TelephonyCallback;

public class TelephonyListener extends TelephonyCallback {
  public TelephonyListener(NetworkTypeTracker tracker) {}
}
