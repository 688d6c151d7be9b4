// Stand-in for an internal of a library the app bundles (a state holder of the media player).
package util;

public class StateCell {
  public Object state;
  public Object dispatcher;
}
