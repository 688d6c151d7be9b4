// Stand-in for an internal of a library the app bundles (a work scheduler's request).
package work;

public class WorkRequest {
  public Runnable onStart;
  public Ref owner;

  public Object key() {
    return null;
  }
}
