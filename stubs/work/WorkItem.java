// Stand-in for an internal of a library the app bundles (a work scheduler's item).
package work;

public class WorkItem {
  public WorkRequest request;
  public Runnable onAssigned;
}
