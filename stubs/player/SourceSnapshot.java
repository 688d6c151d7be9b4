// Stand-in for an internal of a library the app bundles (the media player's media source holder).
package player;

import media.MediaTimeline;

public class SourceSnapshot {
  public MediaTimeline timeline;
}
