// Stand-in for the host's API: a request handed to a repository's view; path is relative to the repository.
package org.sonatype.nexus.repository.view;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.AttributesMap;

public class Request
{
  private String action;

  private String path;

  private Parameters parameters = new Parameters();

  private Headers headers = new Headers();

  private Payload payload;

  private List<PartPayload> parts;

  private final AttributesMap attributes = new AttributesMap();

  public String getAction() {
    return action;
  }

  public String getPath() {
    return path;
  }

  public Parameters getParameters() {
    return parameters;
  }

  public Headers getHeaders() {
    return headers;
  }

  public AttributesMap getAttributes() {
    return attributes;
  }

  @Nullable
  public Payload getPayload() {
    return payload;
  }

  public boolean isMultipart() {
    return parts != null;
  }

  @Nullable
  public Iterable<PartPayload> getMultiparts() {
    return parts;
  }

  public static class Builder
  {
    private final Request request = new Request();

    public Builder copy(final Request other) {
      request.action = other.action;
      request.path = other.path;
      request.parameters = other.parameters;
      request.headers = other.headers;
      request.payload = other.payload;
      request.parts = other.parts;
      return this;
    }

    public Builder action(final String action) {
      request.action = action;
      return this;
    }

    public Builder path(final String path) {
      request.path = path;
      return this;
    }

    public Builder parameter(final String name, final String value) {
      request.parameters.add(name, value);
      return this;
    }

    public Builder parameters(final Parameters parameters) {
      request.parameters = parameters;
      return this;
    }

    public Builder header(final String name, final String value) {
      request.headers.add(name, value);
      return this;
    }

    public Builder payload(final Payload payload) {
      request.payload = payload;
      return this;
    }

    public Builder part(final PartPayload part) {
      if (request.parts == null) {
        request.parts = new ArrayList<>();
      }
      request.parts.add(part);
      return this;
    }

    public Request build() {
      return request;
    }
  }
}
