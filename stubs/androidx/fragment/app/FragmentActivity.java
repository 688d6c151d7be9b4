// Stand-in for an internal of a library the app bundles (AndroidX fragment's activity); only the type is named.
package androidx.fragment.app;

/**
 * This extends nothing; AndroidX's FragmentActivity extends ComponentActivity.
 */
public class FragmentActivity {}
