// Stand-in for an internal of a library the app bundles (the media player's timeline): an empty timeline.
package media;

public class MediaTimeline {
  public boolean isEmpty() {
    return true;
  }

  public PeriodInfo periodByUid(Object periodUid, PeriodInfo period) {
    return period;
  }
}
