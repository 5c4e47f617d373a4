// Stand-in for the host's API: an operation the repository refuses; the exception handler answers 400.
package org.sonatype.nexus.repository;

public class IllegalOperationException
    extends RuntimeException
{
  public IllegalOperationException(final String message) {
    super(message);
  }

  public IllegalOperationException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
