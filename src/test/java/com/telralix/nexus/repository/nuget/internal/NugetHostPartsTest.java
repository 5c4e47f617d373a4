/*
 * Drives the parts the host calls (search, upload, restore, replication ingest, health check,
 * cleanup and UI descriptor) against the nuget-hosted repository of the orient start. Each test
 * fetches the part from the launcher's context through bean(), acts on it, and then checks the
 * effect through the repository's HTTP routes. The launcher is reached statically by every test,
 * so each test uses its own package id. The V2 repository created by the health test is not
 * removed here.
 */
package com.telralix.nexus.repository.nuget.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.codahale.metrics.health.HealthCheck;
import com.telralix.nexus.repository.nuget.internal.cleanup.NugetCleanupPolicyConfiguration;
import com.telralix.nexus.repository.nuget.NugetReplicationIngester;
import com.telralix.nexus.repository.nuget.NugetRestoreBlobType;
import com.telralix.nexus.repository.nuget.internal.orient.OrientStart;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;
import com.telralix.nexus.repository.nuget.orient.OrientNugetRestoreFacet;
import com.telralix.nexus.repository.nuget.orient.OrientNugetUploadHandler;

import org.junit.Test;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.search.query.SearchQueryService;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.upload.AssetUpload;
import org.sonatype.nexus.repository.upload.ComponentUpload;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.transaction.UnitOfWork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The parts the host discovers and calls, as the start's context creates them.
 */
public class NugetHostPartsTest
{
  /**
   * Asks the context held by the start's launcher for the bean of that type, so the test calls the
   * same instance the host would.
   */
  private static <T> T bean(final Class<T> type) throws Exception {
    return OrientStart.launcher().getContext().getBean(type);
  }

  @Test
  public void searchContributionsFindStoredPackagesByTheirFields() throws Exception {
    // The fragment gives the nuspec its title and summary. Authors and description, searched
    // below, are not in it, so those values come from what nupkg writes by default.
    OrientStart.push("nuget-hosted", OrientStart.nupkg("Searched.Part", "1.0.0",
        "<title>Wombat Tools</title><summary>Burrowing helpers</summary>"));
    SearchQueryService search = bean(SearchQueryService.class);
    // Values differ in case from the stored text (wombat against Wombat Tools) and cover only part
    // of it, so each field must match without regard to case and on part of its text.
    Map<String, String> found = Map.of(
        "assets.attributes.nuget.id", "Searched.Part",
        "assets.attributes.nuget.title", "wombat",
        "assets.attributes.nuget.authors", "Jane Doe",
        "assets.attributes.nuget.description", "package for tests",
        "assets.attributes.nuget.summary", "burrowing");
    for (Map.Entry<String, String> field : found.entrySet()) {
      // Each field is searched alone, and the key is the assertion message, so a failure names the
      // field that found nothing.
      List<Component> components = search.search(field.getKey(), field.getValue());
      assertTrue(field.getKey(), components.stream().anyMatch(c -> "Searched.Part".equals(c.name())));
    }
    // A word found in no field must give no components, which shows the matches above depend on
    // the searched value.
    assertTrue(search.search("assets.attributes.nuget.title", "platypus").isEmpty());
  }

  @Test
  public void uploadStoresAPackageAndRefusesAnythingElse() throws Exception {
    OrientNugetUploadHandler handler = bean(OrientNugetUploadHandler.class);
    // The definition ties the handler to the nuget format, with one asset field named asset.
    assertEquals("nuget", handler.getDefinition().getFormat());
    assertEquals(List.of("asset"), handler.getDefinition().getAssetFields());
    Repository hosted = OrientStart.launcher().get("nuget-hosted");
    byte[] nupkg = OrientStart.nupkg("Up.Loaded", "1.0.0");
    // The component id is the nuspec's id and version joined by a slash, and GET on that path
    // returns exactly the uploaded bytes.
    assertEquals(List.of("Up.Loaded/1.0.0"), handler.handle(hosted, upload(nupkg)).getComponentIds());
    assertArrayEquals(nupkg, OrientStart.send("GET", "/repository/nuget-hosted/Up.Loaded/1.0.0").body());
    try {
      // Bytes that are not a package must raise an IOException whose message says no valid
      // component was found.
      handler.handle(hosted, upload("no package".getBytes(StandardCharsets.UTF_8)));
      fail("a file that is no package was stored");
    }
    catch (IOException e) {
      assertTrue(e.getMessage().contains("Unable to get valid component"));
    }
  }

  /**
   * Builds an upload with a single asset that carries the bytes as its payload. No fields are set,
   * so the handler has only the file itself to read id and version from.
   */
  private static ComponentUpload upload(final byte[] file) {
    ComponentUpload upload = new ComponentUpload();
    AssetUpload asset = new AssetUpload();
    asset.setPayload(new BytesPayload(file, "application/octet-stream"));
    upload.getAssetUploads().add(asset);
    return upload;
  }

  @Test
  public void restoreRecreatesComponentAndAssetFromABlob() throws Exception {
    Repository hosted = OrientStart.launcher().get("nuget-hosted");
    OrientNugetRestoreFacet restore = hosted.facet(OrientNugetRestoreFacet.class);
    byte[] nupkg = OrientStart.nupkg("Restored.Pkg", "1.0.0");
    // createBlob and restore use the current transaction, which UnitOfWork.begin opens on the
    // hosted repository's supplier; the finally block ends it even when an assertion fails.
    UnitOfWork.begin(hosted.facet(StorageFacet.class).txSupplier());
    try {
      StorageTx tx = UnitOfWork.currentTx();
      // The blob is hashed with the algorithms NugetPackageUtils names and typed as a zip.
      AssetBlob blob = tx.createBlob("Restored.Pkg-1.0.0.nupkg", nupkg, NugetPackageUtils.HASH_ALGORITHMS, "application/zip");
      assertFalse(restore.assetExists("Restored.Pkg/1.0.0"));
      // The metadata is read from the same bytes, so the id and version restored agree with the
      // path Restored.Pkg/1.0.0 given beside them.
      restore.restore(blob, "Restored.Pkg/1.0.0", NugetPackageUtils.packageMetadata(new ByteArrayInputStream(nupkg)),
          NugetRestoreBlobType.V2_BLOB_PACKAGE);
      assertTrue(restore.assetExists("Restored.Pkg/1.0.0"));
    }
    finally {
      UnitOfWork.end();
    }
    // Checked after UnitOfWork.end, from outside the transaction, through the same route a client
    // uses.
    assertArrayEquals(nupkg, OrientStart.send("GET", "/repository/nuget-hosted/Restored.Pkg/1.0.0").body());
  }

  @Test
  public void replicationStoresAndDeletesAPackage() throws Exception {
    byte[] nupkg = OrientStart.nupkg("Replicated.Pkg", "1.0.0");
    // The blob goes straight into the default store, with its name in the blob-name header; the
    // ingester is then given only the blob id, store name and repository name.
    String blobId = bean(BlobStoreManager.class).create("default", nupkg, Map.of("BlobStore.blob-name", "Replicated.Pkg/1.0.0"));
    NugetReplicationIngester ingester = bean(NugetReplicationIngester.class);
    assertEquals("nuget", ingester.getFormat());
    // CREATED builds the package from the blob. DELETED on the same blob id then removes it, so
    // the same GET gives 404.
    ingester.ingestBlob(blobId, "default", "nuget-hosted", "CREATED");
    assertArrayEquals(nupkg, OrientStart.send("GET", "/repository/nuget-hosted/Replicated.Pkg/1.0.0").body());
    ingester.ingestBlob(blobId, "default", "nuget-hosted", "DELETED");
    assertEquals(404, OrientStart.send("GET", "/repository/nuget-hosted/Replicated.Pkg/1.0.0").statusCode());
  }

  @Test
  public void healthCheckReportsV2Repositories() throws Exception {
    NugetV2HealthCheck check = bean(NugetV2HealthCheck.class);
    // This first assertion needs no V2 repository in the launcher yet. Once the one below exists,
    // the check turns unhealthy and its message names that repository.
    assertTrue(check.execute().isHealthy());
    Map<String, Map<String, Object>> attributes = new HashMap<>();
    // A hosted recipe carrying nugetProxy.nugetVersion V2 is enough for the check to count the
    // repository as V2.
    attributes.put("nugetProxy", new HashMap<>(Map.of("nugetVersion", "V2")));
    OrientStart.launcher().create("nuget-v2-for-health", "nuget-hosted", attributes);
    HealthCheck.Result result = check.execute();
    assertFalse(result.isHealthy());
    assertTrue(result.getMessage().contains("nuget-v2-for-health"));
  }

  @Test
  public void cleanupOffersItsCriteria() throws Exception {
    Map<String, Boolean> criteria = bean(NugetCleanupPolicyConfiguration.class).getConfiguration();
    // The cleanup policy offers last blob update, last download and regex; isPrerelease is present
    // in the map but set to false.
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
