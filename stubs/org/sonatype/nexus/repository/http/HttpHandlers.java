// Stand-in for the host's API: ready-made handlers.
package org.sonatype.nexus.repository.http;

import org.sonatype.nexus.repository.view.Handler;

public class HttpHandlers
{
  private HttpHandlers() {
  }

  public static Handler notFound() {
    return context -> HttpResponses.notFound();
  }
}
