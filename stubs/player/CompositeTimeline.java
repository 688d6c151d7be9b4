// Stand-in for an internal of a library the app bundles (the media player's playlist timeline).
package player;

import media.MediaTimeline;

public class CompositeTimeline extends MediaTimeline {
  public MediaTimeline[] timelines = new MediaTimeline[0];
}
