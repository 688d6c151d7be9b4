// Stand-in for an internal of a library the app bundles (the media player's playback state).
package player;

import media.MediaTimeline;

import source.PeriodId;

public class PlaybackState {
  public MediaTimeline timeline = new MediaTimeline();
  public PeriodId periodId = new PeriodId();
  public long positionUs;
  public long requestedPositionUs;
}
