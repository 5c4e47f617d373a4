/*
 * Drives the datastore start's nuget-group through V2 and V3 requests and checks what it answers.
 * The class setup pushes two versions of one package to the orient start's nuget-hosted, which
 * both of the group's proxy members fetch from, and keeps the bytes of the second for comparison.
 * Each test then asserts that feeds, counts, versions, downloads, service index, search and
 * registration documents come back with URLs rewritten to the group's own base.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.telralix.nexus.repository.nuget.internal.orient.OrientStart;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.telralix.nexus.repository.nuget.datastore.internal.DatastoreStart.get;
import static com.telralix.nexus.repository.nuget.datastore.internal.DatastoreStart.json;
import static com.telralix.nexus.repository.nuget.datastore.internal.DatastoreStart.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The datastore start's nuget-group over its two proxies, the orient start's nuget-hosted upstream of both.
 */
public class NugetGroupRecipeTest
{
  private static byte[] groupedPackage;

  private static String group;

  @BeforeClass
  public static void start() throws Exception {
    // Two versions, so feeds, counts and version lists have more than one entry to show.
    OrientStart.push("nuget-hosted", OrientStart.nupkg("Grouped.Pkg", "1.0.0"));
    groupedPackage = OrientStart.nupkg("Grouped.Pkg", "1.1.0");
    OrientStart.push("nuget-hosted", groupedPackage);
    // Ends with a slash, so expected URLs are this base plus a relative path.
    group = DatastoreStart.launcher().baseUrl() + "/repository/nuget-group/";
  }

  @Test
  public void v2FeedsAndCountsThroughTheV2Member() throws Exception {
    // A V2 entry's content src names the group, not a member or the upstream.
    assertTrue(get("nuget-group/Packages()").contains("src=\"" + group + "Grouped.Pkg/1.1.0\""));
    assertTrue(get("nuget-group/Search()?searchTerm='grouped'").contains("<d:Id>Grouped.Pkg</d:Id>"));
    // Splitting at "<entry" gives one more piece than there are entries; two entries give three
    // pieces, hence length - 1.
    assertEquals(2, get("nuget-group/FindPackagesById()?id='Grouped.Pkg'").split("<entry").length - 1);
    // The $count route answers the bare number as text.
    assertEquals("2", get("nuget-group/FindPackagesById()/$count?id='Grouped.Pkg'"));
  }

  /**
   * Two V2 members of one upstream give the same entries: the group's feed holds each once, and so does its count.
   */
  @Test
  public void v2CountOfAGroupIsThatOfItsFeed() throws Exception {
    DatastoreStart.createProxy("nuget-proxy-v2-twin", DatastoreStart.upstream() + "/", "V2");
    Map<String, Map<String, Object>> twins = new HashMap<>();
    twins.put("group", new HashMap<>(Map.of("memberNames", List.of("nuget-proxy-v2", "nuget-proxy-v2-twin"))));
    DatastoreStart.launcher().create("nuget-group-twins", "nuget-group", twins);
    // Both members list the same two versions; the feed holds 2 entries, not 4, and the count
    // matches it.
    assertEquals(2, get("nuget-group-twins/FindPackagesById()?id='Grouped.Pkg'").split("<entry").length - 1);
    assertEquals("2", get("nuget-group-twins/FindPackagesById()/$count?id='Grouped.Pkg'"));
  }

  @Test
  public void v2EntryAndVersions() throws Exception {
    String entry = get("nuget-group/Packages(Id='Grouped.Pkg',Version='1.0.0')");
    assertTrue(entry.contains("<d:Version>1.0.0</d:Version>"));
    assertTrue(entry.contains("src=\"" + group + "Grouped.Pkg/1.0.0\""));
    // Versions come back as a JSON array in ascending order.
    assertEquals("[\"1.0.0\",\"1.1.0\"]", get("nuget-group/package-versions/Grouped.Pkg"));
  }

  @Test
  public void v2DownloadAndAnUnknownPackageIs404() throws Exception {
    assertArrayEquals(groupedPackage, send("nuget-group/Grouped.Pkg/1.1.0").body());
    // A package no member has gives 404.
    assertEquals(404, send("nuget-group/Grouped.Missing/1.0.0").statusCode());
  }

  @Test
  public void v3ServiceIndexIsTheGroups() throws Exception {
    // The content base is the first resource because the service index adds PackageBaseAddress
    // before registrations and search, with a trailing slash.
    assertEquals(group + "v3/content/", json("nuget-group/index.json").get("resources").get(0).get("@id").asText());
  }

  @Test
  public void v3SearchThroughTheV3Member() throws Exception {
    JsonNode result = json("nuget-group/v3/query?q=grouped").get("data").get(0);
    assertEquals("Grouped.Pkg", result.get("id").asText());
    // The search result's registration link uses the lower-cased id under the group.
    assertEquals(group + "v3/registration/grouped.pkg/index.json", result.get("registration").asText());
  }

  @Test
  public void v3RegistrationIndexAndLeaf() throws Exception {
    JsonNode page = json("nuget-group/v3/registration/grouped.pkg/index.json").get("items").get(0);
    // The page's parent is the group's registration index, not the member's.
    assertEquals(group + "v3/registration/grouped.pkg/index.json", page.get("parent").asText());
    assertEquals(group + "v3/registration/grouped.pkg/1.1.0.json",
        json("nuget-group/v3/registration/grouped.pkg/1.1.0.json").get("@id").asText());
  }

  @Test
  public void v3VersionsAndContent() throws Exception {
    // The flat-container versions list, like the V2 one, is ascending.
    assertEquals("[\"1.0.0\",\"1.1.0\"]", json("nuget-group/v3/content/grouped.pkg/index.json").get("versions").toString());
    assertArrayEquals(groupedPackage, send("nuget-group/v3/content/grouped.pkg/1.1.0/grouped.pkg.1.1.0.nupkg").body());
  }
}
