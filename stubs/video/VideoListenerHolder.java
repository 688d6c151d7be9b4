// Stand-in for an internal of a library the app bundles (the media player's video listener holder).
package video;

import media.VideoDimensions;

public class VideoListenerHolder {
  public Listener listener;

  public interface Listener {
    void onVideoSizeChanged(VideoDimensions size);
  }
}
