// Stand-in for an internal of a library the app bundles (the media player's analytics event time); only the type is named.
package analytics;

public class EventStamp {}
