// Stand-in for an internal of a library the app bundles (the media player's playback info update).
package player;

public class InfoUpdate {
  public int acks;
  public boolean hasDiscontinuity;
  public int reason;
  public Object state;
}
