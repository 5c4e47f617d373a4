// Stand-in for the host's API: HTTP method names.
package org.sonatype.nexus.repository.http;

public class HttpMethods
{
  public static final String GET = "GET";

  public static final String HEAD = "HEAD";

  public static final String PUT = "PUT";

  public static final String POST = "POST";

  public static final String DELETE = "DELETE";

  private HttpMethods() {
  }
}
