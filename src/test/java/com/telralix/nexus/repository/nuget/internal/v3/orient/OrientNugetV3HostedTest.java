/*
 * Reads the V3 JSON routes of nuget-hosted over HTTP after V3.Alpha 1.0.0 and 2.0.0-beta and
 * V3.Other 1.0.0 are pushed once for the class. The V3.Other bytes are kept in other so that the
 * download can be compared byte for byte. json() fetches a path and parses it with the one shared
 * mapper.
 */
package com.telralix.nexus.repository.nuget.internal.v3.orient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.repository.nuget.internal.orient.OrientStart;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The V3 routes of nuget-hosted, from the start in orient mode, over packages pushed first.
 */
public class OrientNugetV3HostedTest
{
  private static final ObjectMapper mapper = new ObjectMapper();

  private static final String BASE = "/repository/nuget-hosted";

  private static byte[] other;

  @BeforeClass
  public static void pushPackages() throws Exception {
    OrientStart.push("nuget-hosted", OrientStart.nupkg("V3.Alpha", "1.0.0"));
    OrientStart.push("nuget-hosted", OrientStart.nupkg("V3.Alpha", "2.0.0-beta"));
    other = OrientStart.nupkg("V3.Other", "1.0.0");
    OrientStart.push("nuget-hosted", other);
  }

  private static JsonNode json(final String path) throws Exception {
    return mapper.readTree(OrientStart.get(path));
  }

  @Test
  public void serviceIndexListsTheResourcesAtThisRepository() throws Exception {
    JsonNode resources = json(BASE + "/index.json").get("resources");
    String repositoryUrl = OrientStart.launcher().baseUrl() + BASE;
    // The hosted index lists seven resources. The first and last point under this repository's own
    // URL: content at /v3/content/ and search at /v3/query.
    assertEquals(7, resources.size());
    assertEquals(repositoryUrl + "/v3/content/", resources.get(0).get("@id").asText());
    assertEquals("PackageBaseAddress/3.0.0", resources.get(0).get("@type").asText());
    assertEquals(repositoryUrl + "/v3/query", resources.get(6).get("@id").asText());
  }

  @Test
  public void packageBaseAddressServesVersionsPackageAndManifest() throws Exception {
    // The route takes the lowercase id, and the versions list holds both pushes, the prerelease
    // included, in ascending order.
    assertEquals("[\"1.0.0\",\"2.0.0-beta\"]", json(BASE + "/v3/content/v3.alpha/index.json").get("versions").toString());
    assertArrayEquals(other,
        OrientStart.send("GET", BASE + "/v3/content/v3.other/1.0.0/v3.other.1.0.0.nupkg").body());
    // The nuspec is served from the stored package and keeps the id's original case, V3.Other.
    assertTrue(OrientStart.get(BASE + "/v3/content/v3.other/1.0.0/v3.other.nuspec").contains("<id>V3.Other</id>"));
    assertEquals(404, OrientStart.send("GET", BASE + "/v3/content/no.such.package/index.json").statusCode());
  }

  @Test
  public void registrationsServeIndexLeafAndCatalogEntry() throws Exception {
    JsonNode page = json(BASE + "/v3/registration/v3.alpha/index.json").get("items").get(0);
    // One page holds both versions, and its upper bound is the highest of them, prerelease
    // included.
    assertEquals(2, page.get("count").asInt());
    assertEquals("2.0.0-beta", page.get("upper").asText());
    assertEquals("V3.Alpha", page.get("items").get(0).get("catalogEntry").get("id").asText());
    assertEquals(OrientStart.launcher().baseUrl() + BASE + "/v3/registration/v3.alpha/1.0.0.json",
        json(BASE + "/v3/registration/v3.alpha/1.0.0.json").get("@id").asText());
    // A catalog entry is addressed as lowercase id, then version, then .json.
    assertEquals("2.0.0-beta", json(BASE + "/v3/catalog/v3.alpha.2.0.0-beta.json").get("version").asText());
  }

  @Test
  public void searchHonoursTermPagingAndPrerelease() throws Exception {
    JsonNode releases = json(BASE + "/v3/query?q=v3.alpha");
    // Without prerelease=true the beta is hidden, leaving one hit that lists one version.
    assertEquals(1, releases.get("totalHits").asInt());
    assertEquals(1, releases.get("data").get(0).get("versions").size());
    JsonNode all = json(BASE + "/v3/query?q=v3.alpha&prerelease=true");
    assertEquals("2.0.0-beta", all.get("data").get(0).get("version").asText());
    // Two packages match v3., and skip=1 with take=1 leaves V3.Other, so V3.Alpha must come first
    // in the results.
    JsonNode secondPage = json(BASE + "/v3/query?q=v3.&skip=1&take=1");
    assertEquals("V3.Other", secondPage.get("data").get(0).get("id").asText());
    assertEquals(0, json(BASE + "/v3/query?q=matches-nothing").get("totalHits").asInt());
  }
}
