/*
 * Uses two starts: the orient start, whose nuget-hosted receives pushed packages, and the
 * datastore start, whose proxies use it as their remote. The class setup pushes four packages
 * once; each test requests one V2 or V3 route of a proxy and checks that documents come from the
 * upstream with URLs rewritten to the proxy, that downloads are cached, and that unknown packages
 * give 404. The last test starts a local signatures upstream from files on disk and checks a proxy
 * of it.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import java.nio.file.Files;
import java.nio.file.Path;

import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.internal.orient.OrientStart;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sonatype.nexus.launcher.Launcher;
import org.sonatype.nexus.launcher.SignaturesUpstream;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryUpdatedEvent;

import static com.telralix.nexus.repository.nuget.datastore.internal.DatastoreStart.get;
import static com.telralix.nexus.repository.nuget.datastore.internal.DatastoreStart.json;
import static com.telralix.nexus.repository.nuget.datastore.internal.DatastoreStart.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The two starts: orient mode as the upstream, with packages pushed to nuget-hosted, and datastore mode with
 * its proxies of it.
 */
public class NugetProxyRecipeTest
{
  private static Launcher datastore;

  private static String upstream;

  /**
   * Kept so downloads can be compared byte for byte.
   */
  private static byte[] v2Package;

  private static byte[] v3Package;

  @BeforeClass
  public static void start() throws Exception {
    // Also starts the orient launcher if it is not yet running, through DatastoreStart.upstream.
    upstream = DatastoreStart.upstream();
    v2Package = OrientStart.nupkg("Proxy.Cached", "1.0.0");
    v3Package = OrientStart.nupkg("Proxy.Three", "3.1.0");
    OrientStart.push("nuget-hosted", v2Package);
    OrientStart.push("nuget-hosted", OrientStart.nupkg("Proxy.Two", "1.0.0"));
    // Two versions of one id, for FindPackagesById, its count and package-versions.
    OrientStart.push("nuget-hosted", OrientStart.nupkg("Proxy.Two", "2.0.0"));
    OrientStart.push("nuget-hosted", v3Package);
    datastore = DatastoreStart.launcher();
  }

  @Test
  public void v2FeedsAndCountsComeFromTheUpstream() throws Exception {
    String packages = get("nuget-proxy-v2/Packages()");
    // The upstream's entries come back with content links rewritten to this proxy.
    assertTrue(packages.contains("src=\"" + datastore.baseUrl() + "/repository/nuget-proxy-v2/Proxy.Two/1.0.0\""));
    assertTrue(get("nuget-proxy-v2/Search()?searchTerm='proxy.two'").contains("<d:Id>Proxy.Two</d:Id>"));
    assertEquals(2, get("nuget-proxy-v2/FindPackagesById()?id='Proxy.Two'").split("<entry").length - 1);
    assertEquals("2", get("nuget-proxy-v2/FindPackagesById()/$count?id='Proxy.Two'"));
  }

  @Test
  public void v2EntryAndVersions() throws Exception {
    assertTrue(get("nuget-proxy-v2/Packages(Id='Proxy.Two',Version='2.0.0')").contains("<d:Version>2.0.0</d:Version>"));
    assertEquals("[\"1.0.0\",\"2.0.0\"]", get("nuget-proxy-v2/package-versions/Proxy.Two"));
  }

  @Test
  public void v2DownloadIsCachedAndAPackageTheUpstreamLacksIs404() throws Exception {
    // The first download stores the package in the proxy.
    assertArrayEquals(v2Package, send("nuget-proxy-v2/Proxy.Cached/1.0.0").body());
    OrientStart.send("DELETE", "/repository/nuget-hosted/Proxy.Cached/1.0.0");
    // Still served after the upstream deleted it, which shows the proxy answers from its cache.
    assertArrayEquals(v2Package, send("nuget-proxy-v2/Proxy.Cached/1.0.0").body());
    assertEquals(404, send("nuget-proxy-v2/Proxy.Missing/1.0.0").statusCode());
  }

  @Test
  public void v3ServiceIndexPointsAtTheProxy() throws Exception {
    // The first resource is the content base.
    JsonNode content = json("nuget-proxy/index.json").get("resources").get(0);
    assertEquals(datastore.baseUrl() + "/repository/nuget-proxy/v3/content/", content.get("@id").asText());
    // @nxrmRemote keeps the upstream's own URL beside the rewritten @id.
    assertEquals(upstream + "/v3/content/", content.get("@nxrmRemote").asText());
  }

  /**
   * An update of another proxy, whose remote is not this one's, leaves this proxy's cached service index.
   */
  @Test
  public void v3ServiceIndexStaysWhenAnotherProxyIsUpdated() throws Exception {
    // Fetched first so that /index.json is stored before the event arrives.
    json("nuget-proxy/index.json");
    Repository proxy = datastore.get("nuget-proxy");
    Repository other = datastore.get("nuget-proxy-v2");
    // The event names nuget-proxy-v2, whose remote differs from nuget-proxy's.
    RepositoryUpdatedEvent update = new RepositoryUpdatedEvent(other, other.getConfiguration());
    proxy.facet(NugetV3ProxyServiceIndexFacet.class).on(update);
    assertTrue(proxy.facet(NugetContentFacet.class).findAsset("/index.json").isPresent());
    // Both facets receive the same event, and the stored index survives each.
    proxy.facet(NugetV3ProxyFacet.class).on(update);
    assertTrue(proxy.facet(NugetContentFacet.class).findAsset("/index.json").isPresent());
  }

  @Test
  public void v3SearchAsksTheUpstream() throws Exception {
    JsonNode result = json("nuget-proxy/v3/query/0?q=proxy.three").get("data").get(0);
    assertEquals("Proxy.Three", result.get("id").asText());
    assertEquals(datastore.baseUrl() + "/repository/nuget-proxy/v3/registration/proxy.three/index.json",
        result.get("registration").asText());
    // The same route with 9 in place of 0 gives 404.
    assertEquals(404, send("nuget-proxy/v3/query/9").statusCode());
  }

  @Test
  public void v3RegistrationIndexAndLeafPointAtTheProxy() throws Exception {
    String registration = datastore.baseUrl() + "/repository/nuget-proxy/v3/registration/proxy.three/";
    JsonNode page = json("nuget-proxy/v3/registration/proxy.three/index.json").get("items").get(0);
    assertEquals(registration + "index.json", page.get("parent").asText());
    // The upstream's page is inline in its index, so its id is the index URL plus a
    // #page/lower/upper fragment, unlike a linked page, which gets a path of its own.
    assertEquals(registration + "index.json#page/3.1.0/3.1.0", page.get("@id").asText());
    // Leaves inside the page point their package content at the proxy as well.
    assertEquals(datastore.baseUrl() + "/repository/nuget-proxy/v3/content/proxy.three/3.1.0/proxy.three.3.1.0.nupkg",
        page.get("items").get(0).get("packageContent").asText());
    assertEquals(registration + "3.1.0.json", json("nuget-proxy/v3/registration/proxy.three/3.1.0.json").get("@id").asText());
  }

  @Test
  public void v3VersionsManifestAndContent() throws Exception {
    assertEquals("[\"3.1.0\"]", json("nuget-proxy/v3/content/proxy.three/index.json").get("versions").toString());
    // The nuspec is served under the lower-cased id and still holds the original id casing.
    assertTrue(get("nuget-proxy/v3/content/proxy.three/3.1.0/proxy.three.nuspec").contains("<id>Proxy.Three</id>"));
    assertArrayEquals(v3Package, send("nuget-proxy/v3/content/proxy.three/3.1.0/proxy.three.3.1.0.nupkg").body());
  }

  /**
   * This project's hosted repository offers no repository signatures (its proxy has none to give), so a proxy
   * of the signatures upstream stand-in serves them.
   */
  @Test
  public void repositorySignaturesAndTheirCertificates() throws Exception {
    // The hosted upstream has no signatures resource, so the proxy of it answers 404.
    assertEquals(404, send("nuget-proxy/v3/repository-signatures/5.0.0/index.json").statusCode());
    // Serves the files under stubs/signatures until stopped in finally.
    SignaturesUpstream signatures = new SignaturesUpstream(Path.of("stubs", "signatures")).start();
    try {
      DatastoreStart.createProxy("nuget-signed", signatures.baseUrl() + "/index.json", "V3");
      String base = datastore.baseUrl() + "/repository/nuget-signed/v3/repository-signatures/";
      // The signatures resource of the new proxy's index is rewritten to the proxy's
      // repository-signatures base.
      assertEquals(base + "5.0.0/index.json", json("nuget-signed/index.json").get("resources").get(0).get("@id").asText());
      String certificate = json("nuget-signed/v3/repository-signatures/5.0.0/index.json")
          .get("signingCertificates").get(0).get("contentUrl").asText();
      // The certificate's file name is the last path segment of its contentUrl.
      String fileName = certificate.substring(certificate.lastIndexOf('/') + 1);
      assertEquals(base + "certificates/" + fileName, certificate);
      // The bytes served through the proxy equal the file on disk.
      assertArrayEquals(Files.readAllBytes(Path.of("stubs", "signatures", fileName)),
          send(certificate.substring(certificate.indexOf("nuget-signed/"))).body());
    }
    finally {
      signatures.stop();
    }
  }
}
