// Stand-in for an internal of a library the app bundles (the media player's decoder-disabled event lambda); not the app's export handler.
package source;

import analytics.EventStamp;

import player.DecoderStats;

public class CompanionExportHandler {
  public CompanionExportHandler(EventStamp stamp, DecoderStats stats, int kind) {}
}
