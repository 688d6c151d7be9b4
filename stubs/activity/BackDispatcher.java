// Stand-in for an internal of a library the app bundles (AndroidX activity's back dispatcher); only the type is named.
package activity;

public class BackDispatcher {}
