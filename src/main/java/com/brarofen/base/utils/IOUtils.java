/*
 * Closes streams quietly, so a close inside a finally block cannot throw over the result or an
 * earlier exception. Only IOException is swallowed; runtime exceptions still propagate.
 */
package com.brarofen.base.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

  /**
   * Closes the stream, ignoring null and any error.
   */
  public static void close(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      // Nothing to do.
    }
  }
}
