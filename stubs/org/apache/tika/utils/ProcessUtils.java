// Stand-in for an internal of a library the app bundles (Tika's process utilities); the call does nothing here.
package org.apache.tika.utils;

public class ProcessUtils {
  public static void a() {}
}
