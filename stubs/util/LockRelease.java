// Stand-in for an internal of a library the app bundles (the media player's wake and wifi lock release).
package util;

public class LockRelease {
  public Object holder;
}
