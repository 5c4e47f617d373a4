// Stand-in for the host's API: ready-made responses.
package org.sonatype.nexus.repository.http;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;

public class HttpResponses
{
  private HttpResponses() {
  }

  public static Response ok() {
    return new Response.Builder().status(Status.success(HttpStatus.OK)).build();
  }

  public static Response ok(@Nullable final Payload payload) {
    return new Response.Builder().status(Status.success(HttpStatus.OK)).payload(payload).build();
  }

  public static Response created() {
    return new Response.Builder().status(Status.success(HttpStatus.CREATED)).build();
  }

  public static Response noContent() {
    return new Response.Builder().status(Status.success(HttpStatus.NO_CONTENT)).build();
  }

  public static Response notFound() {
    return notFound(null);
  }

  public static Response notFound(@Nullable final String message) {
    return new Response.Builder().status(Status.failure(HttpStatus.NOT_FOUND, message)).build();
  }

  public static Response badRequest(@Nullable final String message) {
    return new Response.Builder().status(Status.failure(HttpStatus.BAD_REQUEST, message)).build();
  }

  public static Response methodNotAllowed(final String action, final String... allowed) {
    return new Response.Builder()
        .status(Status.failure(HttpStatus.METHOD_NOT_ALLOWED, action))
        .header("Allow", String.join(",", allowed))
        .build();
  }
}
