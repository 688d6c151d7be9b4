// Stand-in for an internal of a library the app bundles (the media player's period).
package media;

public class PeriodInfo {
  public long positionInWindowUs;
}
