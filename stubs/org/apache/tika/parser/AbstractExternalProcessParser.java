// Stand-in for an internal of a library the app bundles (Tika's external process parser); the call does nothing here.
package org.apache.tika.parser;

public class AbstractExternalProcessParser {
  public static void a() {}
}
