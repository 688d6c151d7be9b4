// Stand-in for an internal of a library the app bundles (the media player's network type tracker); the type is dropped.
package util;

import java.util.concurrent.Executor;

public class NetworkTypeTracker {
  public Executor executor;

  public void updateType(int networkType) {}
}
