// Stand-in for an internal of a library the app bundles (a work scheduler's weak reference).
package work;

public class Ref {
  public Object value;
}
