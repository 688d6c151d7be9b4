// Stand-in for an internal of a library the app bundles (Tika's external embedder); the call does nothing here.
package org.apache.tika.embedder;

import java.io.InputStream;
import java.io.OutputStream;

public class ExternalEmbedder {
  public static void copyStream(InputStream input, OutputStream output) {}
}
