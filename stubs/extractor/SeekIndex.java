// Stand-in for an internal of a library the app bundles (the media player's seek map); only the type is named.
package extractor;

public class SeekIndex {}
