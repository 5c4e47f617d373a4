// Stand-in for the host's API: a response from a repository's view.
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.AttributesMap;

public class Response
{
  private Status status;

  private final Headers headers = new Headers();

  private Payload payload;

  private final AttributesMap attributes = new AttributesMap();

  public Status getStatus() {
    return status;
  }

  public Headers getHeaders() {
    return headers;
  }

  @Nullable
  public Payload getPayload() {
    return payload;
  }

  public AttributesMap getAttributes() {
    return attributes;
  }

  @Override
  public String toString() {
    return "Response{" + status + "}";
  }

  public static class Builder
  {
    private final Response response = new Response();

    public Builder status(final Status status) {
      response.status = status;
      return this;
    }

    public Builder header(final String name, final String value) {
      response.headers.set(name, value);
      return this;
    }

    public Builder payload(@Nullable final Payload payload) {
      response.payload = payload;
      return this;
    }

    public Builder attribute(final String key, final Object value) {
      response.attributes.set(key, value);
      return this;
    }

    public Builder copy(final Response other) {
      response.status = other.status;
      response.payload = other.payload;
      other.headers.forEach(e -> e.getValue().forEach(v -> response.headers.add(e.getKey(), v)));
      return this;
    }

    public Response build() {
      return response;
    }
  }
}
