// Stand-in for the host's API: common content types.
package org.sonatype.nexus.repository.view;

public class ContentTypes
{
  public static final String APPLICATION_JSON = "application/json";

  public static final String APPLICATION_XML = "application/xml";

  public static final String TEXT_PLAIN = "text/plain";

  public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

  private ContentTypes() {
  }
}
