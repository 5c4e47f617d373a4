package com.telralix.nexus.repository.nuget.datastore.internal;

import java.util.List;
import java.util.Map;

import com.telralix.nexus.repository.nuget.datastore.NugetContentFacet;
import com.telralix.nexus.repository.nuget.datastore.internal.v2.NugetPreReleaseEvaluator;
import com.telralix.nexus.repository.nuget.internal.orient.OrientStart;
import com.telralix.nexus.repository.nuget.v3.models.PageLeaf;
import com.telralix.nexus.repository.nuget.v3.models.RegistrationPage;
import com.telralix.nexus.repository.nuget.v3.models.ServiceIndex;
import com.telralix.nexus.repository.nuget.v3.models.ServiceResource;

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
  private static Launcher launcher;

  @BeforeClass
  public static void start() throws Exception {
    launcher = DatastoreStart.launcher();
  }

  /**
   * A page of its own (no "#page/" in its id) is served under "page"; its leaves point at the proxy.
   */
  @Test
  public void registrationPageOfItsOwnPointsAtTheProxy() {
    ServiceResource registrations = new ServiceResource();
    registrations.setId("http://me/repository/p/v3/registration/");
    registrations.setRemoteUrl("https://up/reg/");
    registrations.setType("RegistrationsBaseUrl");
    ServiceIndex serviceIndex = new ServiceIndex();
    serviceIndex.setResources(List.of(registrations));
    PageLeaf leaf = new PageLeaf();
    leaf.setId("https://up/reg/foo/1.0.0.json");
    leaf.setPackageContent("https://elsewhere/foo.1.0.0.nupkg");
    RegistrationPage page = new RegistrationPage();
    page.setId("https://up/reg/foo/1.0.0/2.0.0.json");
    page.setLeaves(List.of(leaf));
    new NugetV3ProxyRewriteUrlsMetadataProcessor().rewriteRegistrationPageUrls(page,
        "http://me/repository/p/v3/registration/foo/index.json", serviceIndex, "http://me/repository/p");
    assertEquals("http://me/repository/p/v3/registration/page/foo/1.0.0/2.0.0.json", page.getId());
    assertEquals("http://me/repository/p/v3/registration/foo/index.json", page.getParent());
    assertEquals("http://me/repository/p/v3/registration/foo/1.0.0.json", leaf.getId());
    assertEquals("https://elsewhere/foo.1.0.0.nupkg", leaf.getPackageContent());
  }

  @Test
  public void variableResolverGivesTheCoordinatesOfAPackagePath() {
    NugetVariableResolverAdapter resolver = launcher.getContext().getBean(NugetVariableResolverAdapter.class);
    VariableSource source = resolver.fromSourceLookup(Map.of("name", "/Foo.Bar/1.2.0"), "nuget");
    assertEquals("Foo.Bar", source.get("coordinate.id"));
    assertEquals("1.2.0", source.get("coordinate.version"));
    AssetSearchResult notAPackage = new AssetSearchResult();
    notAPackage.setPath("/index.json");
    assertNull(resolver.fromSearchResult(new ComponentSearchResult(), notAPackage, "nuget").get("coordinate.id"));
  }

  /**
   * A prerelease fetched through the V3 proxy and a release fetched through the V2 proxy, as each stored them.
   */
  @Test
  public void preReleaseEvaluatorTellsThePackagesTheProxiesStored() throws Exception {
    OrientStart.push("nuget-hosted", OrientStart.nupkg("Marmot.Tools", "2.1.0-beta"));
    OrientStart.push("nuget-hosted", OrientStart.nupkg("Kestrel.Parser", "1.0.0"));
    DatastoreStart.send("nuget-proxy/v3/content/marmot.tools/2.1.0-beta/marmot.tools.2.1.0-beta.nupkg");
    DatastoreStart.send("nuget-proxy-v2/Kestrel.Parser/1.0.0");
    NugetPreReleaseEvaluator evaluator = launcher.getContext().getBean(NugetPreReleaseEvaluator.class);
    assertTrue(isPreRelease(evaluator, "nuget-proxy", "marmot.tools", "2.1.0-beta"));
    assertFalse(isPreRelease(evaluator, "nuget-proxy-v2", "Kestrel.Parser", "1.0.0"));
  }

  private static boolean isPreRelease(final NugetPreReleaseEvaluator evaluator, final String repository,
                                      final String id, final String version)
  {
    FluentComponent component = launcher.get(repository).facet(NugetContentFacet.class).findComponent(id, version)
        .orElseThrow();
    assertEquals(id, component.attributes("nuget").get("id"));
    return evaluator.isPreRelease(component, List.<Asset>copyOf(component.assets()));
  }
}
