// Stand-in for an internal of a library the app bundles (the media player's video size event).
package player;

import media.VideoDimensions;

public class VideoSizeEvent {
  public VideoSizeEvent(VideoDimensions size) {}
}
