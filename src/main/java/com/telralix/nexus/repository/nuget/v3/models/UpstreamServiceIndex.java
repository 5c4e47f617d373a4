/*
 * Maps a NuGet v3 service index JSON document through Jackson: a version plus a list of resources,
 * each with @id, @type and an optional comment. Unknown properties are ignored at both levels.
 */
package com.telralix.nexus.repository.nuget.v3.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpstreamServiceIndex implements Serializable
{
  private static final long serialVersionUID = 1L;

  @JsonProperty(required = true)
  private String version;

  @JsonProperty(required = true)
  private List<UpstreamServiceResource> resources = new ArrayList<>();

  public List<UpstreamServiceResource> getResources() {
    return resources;
  }

  public String getVersion() {
    return version;
  }

  /**
   * NON_NULL leaves comment out of written JSON when it is null.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class UpstreamServiceResource implements Serializable
  {
    private static final long serialVersionUID = 1L;

    @JsonProperty(value = "@id", required = true)
    private String id;

    @JsonProperty(value = "@type", required = true)
    private String type;

    private String comment;

    public String getId() {
      return id;
    }

    public String getType() {
      return type;
    }

    public String getComment() {
      return comment;
    }
  }
}
