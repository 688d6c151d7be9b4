// Stand-in for an internal of a library the app bundles (a condition variable of the media player); nothing waits on it here.
package util;

public class ReadyGate {
  public void open() {}
}
