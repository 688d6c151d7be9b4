// Stand-in for an internal of a library the app bundles (a work scheduler's queue); dispatch does nothing here.
package work;

import java.util.HashMap;
import java.util.HashSet;

public class WorkQueue {
  public HashSet idle = new HashSet();
  public HashSet active = new HashSet();
  public HashMap byKey = new HashMap();

  public void dispatch(WorkItem item) {}
}
