// Stand-in for the host's API: the base URL of the request being served on this thread.
package org.sonatype.nexus.common.app;

import javax.annotation.Nullable;

public final class BaseUrlHolder
{
  private static final ThreadLocal<String> BASE_URL = new ThreadLocal<>();

  private BaseUrlHolder() {
  }

  @Nullable
  public static String get() {
    return BASE_URL.get();
  }

  public static void set(@Nullable final String baseUrl) {
    if (baseUrl == null) {
      BASE_URL.remove();
    }
    else {
      BASE_URL.set(baseUrl.replaceAll("/+$", ""));
    }
  }

  /**
   * Runs the job with the base URL set, as a job outside a request needs it.
   */
  public static void with(final String baseUrl, final String contextPath, final Runnable job) {
    String previous = get();
    set(baseUrl + contextPath);
    try {
      job.run();
    }
    finally {
      set(previous);
    }
  }
}
