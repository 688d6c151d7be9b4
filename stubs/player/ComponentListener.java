// Stand-in for an internal of a library the app bundles (the media player's component listener).
package player;

public class ComponentListener {
  public PlayerCore player;
}
