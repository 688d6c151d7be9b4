// Stand-in for an internal of a library the app bundles (the media player's media period id).
package source;

public class PeriodId {
  public Object periodUid;

  public boolean isAd() {
    return false;
  }
}
