// Stand-in for an internal of a library the app bundles (the media player's decoder reuse evaluation); only the type is named.
package player;

public class ReuseEvaluation {}
