// Stand-in for an internal of a library the app bundles (a holder the media player shares between threads).
package holder;

public class SharedHolder {
  public Object held;

  public static void deliver(SharedHolder target, Object event) {}
}
