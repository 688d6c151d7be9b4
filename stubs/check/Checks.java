// Stand-in for an internal of a library the app bundles (the media player's assertions).
package check;

public class Checks {
  public static void checkState(boolean expression) {
    if (!expression) throw new IllegalStateException();
  }
}
