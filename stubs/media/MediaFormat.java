// Stand-in for an internal of a library the app bundles (the media player's format); only the type is named.
package media;

public class MediaFormat {}
