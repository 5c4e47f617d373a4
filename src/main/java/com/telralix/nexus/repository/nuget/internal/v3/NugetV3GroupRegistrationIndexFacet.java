package com.telralix.nexus.repository.nuget.internal.v3;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Named;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telralix.nexus.repository.nuget.internal.NugetGroupHandler;

import org.sonatype.nexus.common.app.VersionComparator;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Request;

import static com.telralix.nexus.repository.nuget.internal.v3.NugetV3ProxyUtil.joinPath;

/**
 * The registration index of an id through the group: the leaves of every member's pages, each version once
 * (the first member's), in one page at the group; the leaves of a page a member only links to are read through
 * the members at the page's path under the group, and a page no member answers is kept as it is.
 */
@Named
@Facet.Exposed
public class NugetV3GroupRegistrationIndexFacet
    extends FacetSupport
{
  private final ObjectMapper objectMapper;

  @Inject
  public NugetV3GroupRegistrationIndexFacet(final ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  public Optional<String> get(final Context context) throws Exception {
    List<String> bodies = NugetGroupHandler.memberBodies(context, context.getRequest());
    if (bodies.isEmpty()) {
      return Optional.empty();
    }
    TreeMap<String, JsonNode> leaves = new TreeMap<>(VersionComparator.INSTANCE);
    ObjectNode index = objectMapper.createObjectNode();
    ArrayNode pages = objectMapper.createArrayNode();
    for (String body : bodies) {
      for (JsonNode page : objectMapper.readTree(body).path("items")) {
        JsonNode items = page.has("items") ? page.path("items") : linkedItems(context, page);
        if (items.isEmpty() && !page.has("items")) {
          pages.add(page);
        }
        items.forEach(leaf ->
            leaves.putIfAbsent(leaf.path("catalogEntry").path("version").asText().toLowerCase(Locale.ENGLISH), leaf));
      }
    }
    if (!leaves.isEmpty()) {
      String parent = joinPath(context.getRepository().getUrl(), context.getRequest().getPath());
      String lower = leaves.firstKey();
      String upper = leaves.lastKey();
      ObjectNode page = objectMapper.createObjectNode();
      page.put("@id", joinPath(parent + "#page", lower, upper));
      page.put("count", leaves.size());
      page.put("lower", lower);
      page.put("upper", upper);
      page.put("parent", parent);
      page.putArray("items").addAll(leaves.values());
      pages.insert(0, page);
    }
    index.put("count", pages.size());
    index.set("items", pages);
    return Optional.of(objectMapper.writeValueAsString(index));
  }

  /**
   * The leaves of a page a member only links to, as the members answer it at its path under the group.
   */
  private ArrayNode linkedItems(final Context context, final JsonNode page) throws Exception {
    String path = page.path("@id").asText().substring(context.getRepository().getUrl().length());
    Request request = new Request.Builder().copy(context.getRequest()).path(path).build();
    ArrayNode items = objectMapper.createArrayNode();
    for (String body : NugetGroupHandler.memberBodies(context, request)) {
      objectMapper.readTree(body).path("items").forEach(items::add);
    }
    return items;
  }
}
