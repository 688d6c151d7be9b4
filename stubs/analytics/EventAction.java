// Stand-in for an internal of a library the app bundles (the media player's analytics event action).
package analytics;

public class EventAction {
  public EventAction(int kind) {}
}
