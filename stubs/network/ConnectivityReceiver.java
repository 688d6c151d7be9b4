// Stand-in for an internal of a library the app bundles (the media player's connectivity receiver); broadcasts are ignored.
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {
  public final Object owner;

  public ConnectivityReceiver(Object owner, int kind) {
    this.owner = owner;
  }

  @Override
  public void onReceive(Context context, Intent intent) {}
}
