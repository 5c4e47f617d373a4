package com.telralix.nexus.repository.nuget.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.codahale.metrics.health.HealthCheck;
import com.telralix.nexus.repository.nuget.internal.cleanup.NugetCleanupPolicyConfiguration;
import com.telralix.nexus.repository.nuget.internal.orient.OrientStart;

import org.junit.Test;
import org.sonatype.nexus.repository.search.query.SearchQueryService;
import org.sonatype.nexus.repository.storage.Component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The parts the host discovers and calls, as the start's context creates them.
 */
public class NugetHostPartsTest
{
  private static <T> T bean(final Class<T> type) throws Exception {
    return OrientStart.launcher().getContext().getBean(type);
  }

  @Test
  public void searchContributionsFindStoredPackagesByTheirFields() throws Exception {
    OrientStart.push("nuget-hosted", OrientStart.nupkg("Searched.Part", "1.0.0",
        "<title>Wombat Tools</title><summary>Burrowing helpers</summary>"));
    SearchQueryService search = bean(SearchQueryService.class);
    Map<String, String> found = Map.of(
        "assets.attributes.nuget.id", "Searched.Part",
        "assets.attributes.nuget.title", "wombat",
        "assets.attributes.nuget.authors", "Jane Doe",
        "assets.attributes.nuget.description", "package for tests",
        "assets.attributes.nuget.summary", "burrowing");
    for (Map.Entry<String, String> field : found.entrySet()) {
      List<Component> components = search.search(field.getKey(), field.getValue());
      assertTrue(field.getKey(), components.stream().anyMatch(c -> "Searched.Part".equals(c.name())));
    }
    assertTrue(search.search("assets.attributes.nuget.title", "platypus").isEmpty());
  }

  @Test
  public void healthCheckReportsV2Repositories() throws Exception {
    NugetV2HealthCheck check = bean(NugetV2HealthCheck.class);
    assertTrue(check.execute().isHealthy());
    Map<String, Map<String, Object>> attributes = new HashMap<>();
    attributes.put("nugetProxy", new HashMap<>(Map.of("nugetVersion", "V2")));
    OrientStart.launcher().create("nuget-v2-for-health", "nuget-hosted", attributes);
    HealthCheck.Result result = check.execute();
    assertFalse(result.isHealthy());
    assertTrue(result.getMessage().contains("nuget-v2-for-health"));
  }

  @Test
  public void cleanupOffersItsCriteria() throws Exception {
    Map<String, Boolean> criteria = bean(NugetCleanupPolicyConfiguration.class).getConfiguration();
    assertEquals(Map.of("lastBlobUpdated", true, "lastDownloaded", true, "isPrerelease", false, "regex", true), criteria);
  }

  @Test
  public void uiPluginDescriptorNamesItsUi() throws Exception {
    UiPluginDescriptorImpl descriptor = bean(UiPluginDescriptorImpl.class);
    assertEquals("nexus-repository-nuget", descriptor.getPluginId());
    assertEquals("NX.nuget", descriptor.getNamespace());
    assertEquals("NX.nuget.app.PluginConfig", descriptor.getConfigClassName());
  }
}
