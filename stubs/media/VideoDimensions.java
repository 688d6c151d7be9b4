// Stand-in for an internal of a library the app bundles (the media player's video size); only the type is named.
package media;

public class VideoDimensions {}
