// Stand-in for an internal of a library the app bundles (the media player's core); state is kept, events and applyState do nothing.
package player;

import analytics.AnalyticsHub;

import holder.SharedHolder;

import java.util.ArrayList;
import java.util.List;

import media.MediaFormat;
import media.PeriodInfo;
import media.VideoDimensions;

public class PlayerCore {
  public SharedHolder videoTarget;
  public VideoDimensions videoSize;
  public MediaFormat videoFormat;
  public Listeners listeners = new Listeners();
  public AnalyticsHub analytics = new AnalyticsHub();
  public int pendingAcks;
  public int pendingReason;
  public boolean pendingDiscontinuity;
  public PlaybackState state = new PlaybackState();
  public int maskingIndex;
  public long maskingPositionMs;
  public List sourceSnapshots = new ArrayList();
  public PeriodInfo period = new PeriodInfo();

  public int currentIndex() {
    return maskingIndex;
  }

  public void applyState(PlaybackState state, int operationAcks, boolean positionChanged, int reason, long positionUs, int index) {}

  public static class Listeners {
    public void sendEvent(int eventId, Object event) {}
  }
}
