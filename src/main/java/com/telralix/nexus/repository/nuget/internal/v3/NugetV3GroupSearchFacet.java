package com.telralix.nexus.repository.nuget.internal.v3;

import java.io.IOException;
import java.io.UncheckedIOException;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telralix.nexus.repository.nuget.internal.NugetGroupHandler;
import com.telralix.nexus.repository.nuget.v3.NugetV3ServiceIndexFacet;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Parameters;
import org.sonatype.nexus.repository.view.Request;

/**
 * V3 search through the group: each member is asked for the results up to the requested page's end, the
 * results are merged by package id (their versions joined, the first member's fields kept), and the page
 * is cut from the merged list.
 */
@Named
@Facet.Exposed
public class NugetV3GroupSearchFacet
    extends FacetSupport
{
  private final ObjectMapper objectMapper;

  @Inject
  public NugetV3GroupSearchFacet(final ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  public ObjectNode search(final Context context) throws Exception {
    NugetV3SearchParam param = NugetV3SearchParam.build(context.getRequest().getParameters());
    Parameters memberParameters = new Parameters();
    context.getRequest().getParameters().forEach(entry -> memberParameters.set(entry.getKey(), entry.getValue()));
    memberParameters.set("skip", "0");
    memberParameters.set("take", Integer.toString(param.getSkip() + param.getTake()));
    Request request = new Request.Builder().copy(context.getRequest()).parameters(memberParameters).build();

    Map<String, ObjectNode> results = new LinkedHashMap<>();
    for (String body : NugetGroupHandler.memberBodies(context,
        member -> new Request.Builder().copy(request).path(searchPath(member, request.getPath())).build())) {
      for (JsonNode result : objectMapper.readTree(body).path("data")) {
        ObjectNode merged = results.putIfAbsent(result.path("id").asText().toLowerCase(Locale.ENGLISH), (ObjectNode) result);
        if (merged != null) {
          ArrayNode versions = (ArrayNode) merged.withArray("versions");
          result.path("versions").forEach(version -> {
            if (!versions.findValuesAsText("version").contains(version.path("version").asText())) {
              versions.add(version);
            }
          });
        }
      }
    }
    ObjectNode response = objectMapper.createObjectNode();
    response.put("totalHits", results.size());
    ArrayNode data = response.putArray("data");
    results.values().stream().skip(param.getSkip()).limit(param.getTake()).forEach(data::add);
    return response;
  }

  /**
   * The path of the member's own search resource (a proxy's names the upstream search it stands for); the
   * group's path when the member names none.
   */
  private static String searchPath(final Repository member, final String groupPath) {
    try {
      return NugetV3ProxyUtil.localResourcePath(member,
          member.facet(NugetV3ServiceIndexFacet.class).getServiceIndex(), "SearchQueryService").orElse(groupPath);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
