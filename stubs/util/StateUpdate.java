// Stand-in for an internal of a library the app bundles (a state change notice of the media player).
package util;

public class StateUpdate {
  public StateUpdate(StateCell cell, Object state, int kind) {}
}
