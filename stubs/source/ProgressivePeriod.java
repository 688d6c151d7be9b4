// Stand-in for an internal of a library the app bundles (the media player's progressive media period); the seek map is dropped.
package source;

import extractor.SeekIndex;

public class ProgressivePeriod {
  public void applySeekIndex(SeekIndex seekIndex) {}
}
