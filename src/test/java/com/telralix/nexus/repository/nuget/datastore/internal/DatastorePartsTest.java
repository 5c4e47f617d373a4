/*
 * Runs against the datastore-mode start that DatastoreStart launches once and shares, and checks
 * single parts through it. Two tests serve a throwaway local HTTP upstream whose registration
 * index only links its page, and read how a proxy and a group over that proxy rewrite the page and
 * leaf URLs. The others fetch beans from the launcher's context: the variable resolver on a
 * package path and a non-package path, and the prerelease evaluator on components that the V3 and
 * V2 proxies stored after a fetch.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetPreReleaseEvaluator;
import com.telralix.nexus.repository.nuget.internal.orient.OrientStart;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sonatype.nexus.launcher.Launcher;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.search.AssetSearchResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.selector.VariableSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The parts the host calls in datastore mode, as the start's context creates them.
 */
public class DatastorePartsTest
{
  /**
   * The shared launcher; every test class that calls DatastoreStart.launcher gets this same
   * instance.
   */
  private static Launcher launcher;

  @BeforeClass
  public static void start() throws Exception {
    launcher = DatastoreStart.launcher();
  }

  /**
   * An upstream whose registration index links its page, as large indexes do: the proxy names the page where
   * its page route answers it, and the page's leaves point at the proxy.
   */
  @Test
  public void registrationPageOfItsOwnPointsAtTheProxy() throws Exception {
    HttpServer upstream = pagedUpstream();
    try {
      // The remote is the upstream's index.json, so the proxy reads its RegistrationsBaseUrl from
      // there.
      DatastoreStart.createProxy("nuget-paged", baseOf(upstream) + "/index.json", "V3");
      String registration = launcher.baseUrl() + "/repository/nuget-paged/v3/registration/paged.pkg/";
      String pageId = DatastoreStart.json("nuget-paged/v3/registration/paged.pkg/index.json")
          .get("items").get(0).get("@id").asText();
      // The upstream path /reg/paged.pkg/page/1.0.0/2.0.0.json becomes page/1.0.0/2.0.0.json under
      // the proxy's registration base.
      assertEquals(registration + "page/1.0.0/2.0.0.json", pageId);
      // Cutting at "nuget-paged/" drops the host and /repository/ prefix, giving the relative path
      // DatastoreStart.json expects.
      JsonNode served = DatastoreStart.json(pageId.substring(pageId.indexOf("nuget-paged/")));
      assertEquals(pageId, served.get("@id").asText());
      // The leaf's @id moves from the upstream's /reg/paged.pkg/1.0.0.json to the proxy's
      // registration base.
      assertEquals(registration + "1.0.0.json", served.get("items").get(0).get("@id").asText());
    }
    finally {
      // Stopped in finally so the port is released even when an assertion fails; zero means no
      // wait for open exchanges.
      upstream.stop(0);
    }
  }

  /**
   * A group over a proxy of that upstream answers the index with the linked page's leaves inline, at the group.
   */
  @Test
  public void groupRegistrationIndexHoldsTheLeavesOfAMembersLinkedPage() throws Exception {
    HttpServer upstream = pagedUpstream();
    try {
      DatastoreStart.createProxy("nuget-paged-member", baseOf(upstream) + "/index.json", "V3");
      Map<String, Map<String, Object>> group = new HashMap<>();
      group.put("group", new HashMap<>(Map.of("memberNames", List.of("nuget-paged-member"))));
      launcher.create("nuget-paged-group", "nuget-group", group);
      JsonNode index = DatastoreStart.json("nuget-paged-group/v3/registration/paged.pkg/index.json");
      // The group's index holds one page whose items already contain the leaf, though the member's
      // upstream index had only a link.
      assertEquals(1, index.get("count").asInt());
      assertEquals(launcher.baseUrl() + "/repository/nuget-paged-group/v3/registration/paged.pkg/1.0.0.json",
          index.get("items").get(0).get("items").get(0).get("@id").asText());
    }
    finally {
      upstream.stop(0);
    }
  }

  private static HttpServer pagedUpstream() throws Exception {
    // Port 0 lets the system pick a free port; backlog 0 takes the system default.
    HttpServer upstream = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    String base = baseOf(upstream);
    String page = base + "/reg/paged.pkg/page/1.0.0/2.0.0.json";
    String leaf = "{\"@id\":\"" + base + "/reg/paged.pkg/1.0.0.json\",\"catalogEntry\":{\"version\":\"1.0.0\"},"
        + "\"packageContent\":\"" + base + "/content/paged.pkg/1.0.0/paged.pkg.1.0.0.nupkg\"}";
    // Three documents: a service index naming /reg/ as RegistrationsBaseUrl, a registration index
    // whose only item links its page with no inline items, and that page with its single leaf.
    Map<String, String> documents = Map.of(
        "/index.json", "{\"version\":\"3.0.0\",\"resources\":[{\"@id\":\"" + base
            + "/reg/\",\"@type\":\"RegistrationsBaseUrl\"}]}",
        "/reg/paged.pkg/index.json", "{\"count\":1,\"items\":[{\"@id\":\"" + page
            + "\",\"count\":1,\"lower\":\"1.0.0\",\"upper\":\"2.0.0\"}]}",
        "/reg/paged.pkg/page/1.0.0/2.0.0.json", "{\"@id\":\"" + page + "\",\"parent\":\"" + base
            + "/reg/paged.pkg/index.json\",\"count\":1,\"lower\":\"1.0.0\",\"upper\":\"2.0.0\",\"items\":[" + leaf + "]}");
    upstream.createContext("/", exchange -> {
      byte[] body = documents.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
      // An unknown path gets an empty body, so a 404 with length -1 (no body); a known one gets a
      // 200 with its exact byte length.
      exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    upstream.start();
    return upstream;
  }

  private static String baseOf(final HttpServer upstream) {
    return "http://localhost:" + upstream.getAddress().getPort();
  }

  @Test
  public void variableResolverGivesTheCoordinatesOfAPackagePath() {
    NugetVariableResolverAdapter resolver = launcher.getContext().getBean(NugetVariableResolverAdapter.class);
    // The path /Foo.Bar/1.2.0 splits into the id Foo.Bar and version 1.2.0.
    VariableSource source = resolver.fromSourceLookup(Map.of("name", "/Foo.Bar/1.2.0"), "nuget");
    assertEquals("Foo.Bar", source.get("coordinate.id"));
    assertEquals("1.2.0", source.get("coordinate.version"));
    AssetSearchResult notAPackage = new AssetSearchResult();
    notAPackage.setPath("/index.json");
    // /index.json has no id and version segments, so no coordinate.id is given.
    assertNull(resolver.fromSearchResult(new ComponentSearchResult(), notAPackage, "nuget").get("coordinate.id"));
  }

  /**
   * A prerelease fetched through the V3 proxy and a release fetched through the V2 proxy, as each stored them.
   */
  @Test
  public void preReleaseEvaluatorTellsThePackagesTheProxiesStored() throws Exception {
    // Pushed to the orient start's hosted repository, the upstream of both datastore proxies.
    OrientStart.push("nuget-hosted", OrientStart.nupkg("Marmot.Tools", "2.1.0-beta"));
    OrientStart.push("nuget-hosted", OrientStart.nupkg("Kestrel.Parser", "1.0.0"));
    // Fetching through each proxy is what makes it store the component the evaluator reads.
    DatastoreStart.send("nuget-proxy/v3/content/marmot.tools/2.1.0-beta/marmot.tools.2.1.0-beta.nupkg");
    DatastoreStart.send("nuget-proxy-v2/Kestrel.Parser/1.0.0");
    NugetPreReleaseEvaluator evaluator = launcher.getContext().getBean(NugetPreReleaseEvaluator.class);
    // The V3 proxy stores the lower-cased id marmot.tools, while the V2 proxy keeps Kestrel.Parser
    // as requested.
    assertTrue(isPreRelease(evaluator, "nuget-proxy", "marmot.tools", "2.1.0-beta"));
    assertFalse(isPreRelease(evaluator, "nuget-proxy-v2", "Kestrel.Parser", "1.0.0"));
  }

  private static boolean isPreRelease(final NugetPreReleaseEvaluator evaluator, final String repository,
                                      final String id, final String version)
  {
    // orElseThrow fails the test when the proxy stored no such component.
    FluentComponent component = launcher.get(repository).facet(NugetContentFacet.class).findComponent(id, version)
        .orElseThrow();
    assertEquals(id, component.attributes("nuget").get("id"));
    return evaluator.isPreRelease(component, List.<Asset>copyOf(component.assets()));
  }
}
