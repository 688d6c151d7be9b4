// Stand-in for an internal of a library the app bundles (AndroidX fragment); only the type is named.
package androidx.fragment.app;

public class L_2 {}
