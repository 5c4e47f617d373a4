// Stand-in for the host's API: HTTP status codes.
package org.sonatype.nexus.repository.http;

public class HttpStatus
{
  public static final int OK = 200;

  public static final int CREATED = 201;

  public static final int NO_CONTENT = 204;

  public static final int NOT_MODIFIED = 304;

  public static final int BAD_REQUEST = 400;

  public static final int FORBIDDEN = 403;

  public static final int NOT_FOUND = 404;

  public static final int METHOD_NOT_ALLOWED = 405;

  public static final int INTERNAL_SERVER_ERROR = 500;

  public static final int BAD_GATEWAY = 502;

  private HttpStatus() {
  }
}
