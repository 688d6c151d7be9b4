// Stand-in for an internal of a library the app bundles (the media player's video renderer event relay).
package video;

import player.ComponentListener;

public class VideoEventRelay {
  public ComponentListener listener;
}
