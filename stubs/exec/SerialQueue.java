// Stand-in for an internal of a library the app bundles (a serial executor's queue); nothing is queued here.
package exec;

public class SerialQueue {
  public void scheduleNext() {}
}
