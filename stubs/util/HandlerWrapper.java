// Stand-in for an internal of a library the app bundles (the media player's handler wrapper); posts are dropped.
package util;

import android.os.Handler;

public class HandlerWrapper {
  public Handler handler;

  public void post(StateUpdate update) {}
}
