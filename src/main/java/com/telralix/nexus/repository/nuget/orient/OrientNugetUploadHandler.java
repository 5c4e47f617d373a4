/*
 * Takes NuGet packages from the upload API and from file imports into an Orient repository, by
 * REST upload, copied import or hard-linked import. Each way reads the package metadata, checks
 * that the caller may write the id/version path, and then stores the package through
 * NugetGalleryFacet. Only the REST upload opens its own unit of work, while the hard-link import
 * reads the current thread's transaction. Files whose name marks them as V3 metadata are skipped
 * with a null result.
 */
package com.telralix.nexus.repository.nuget.orient;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.NugetPackageException;
import com.telralix.nexus.repository.nuget.internal.NugetUploadHandlerSupport;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;
import com.telralix.nexus.repository.nuget.v2.NugetGalleryFacet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.hash.HashAlgorithmHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.rest.UploadDefinitionExtension;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.repository.storage.OrientHardLinkHelper;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.upload.AssetUpload;
import org.sonatype.nexus.repository.upload.ComponentUpload;
import org.sonatype.nexus.repository.upload.UploadResponse;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named("nuget")
@Singleton
public class OrientNugetUploadHandler
    extends NugetUploadHandlerSupport
{
  private final OrientHardLinkHelper hardLinkHelper;

  /**
   * Used only by hard-link imports, where checksums must come from the file itself.
   */
  private final HashAlgorithmHelper hashAlgorithmHelper;

  @Inject
  public OrientNugetUploadHandler(
      final ContentPermissionChecker contentPermissionCheckerr,
      @Named("simple") final VariableResolverAdapter variableResolverAdapter,
      final Set<UploadDefinitionExtension> uploadDefinitionExtensions,
      final OrientHardLinkHelper hardLinkHelper,
      final HashAlgorithmHelper hashAlgorithmHelper)
  {
    super(contentPermissionCheckerr, variableResolverAdapter, uploadDefinitionExtensions);
    this.hardLinkHelper = Preconditions.checkNotNull(hardLinkHelper);
    this.hashAlgorithmHelper = Preconditions.checkNotNull(hashAlgorithmHelper);
  }

  @Override
  public UploadResponse handle(final Repository repository, final ComponentUpload upload) throws IOException {
    Preconditions.checkNotNull(repository);
    Preconditions.checkNotNull(upload);

    return doUpload(repository, upload);
  }

  /**
   * Wraps the arguments so they go through the same dispatch as configured imports.
   */
  @Override
  public Content handle(final Repository repository, final File content, final String path) throws IOException {
    Preconditions.checkNotNull(repository);
    Preconditions.checkNotNull(content);
    Preconditions.checkNotNull(path);

    return this.handle(new ImportFileConfiguration(repository, content, path));
  }

  @Override
  public Content handle(final ImportFileConfiguration fileConfiguration) throws IOException {
    Preconditions.checkNotNull(fileConfiguration);

    // The test looks only at the file name.
    if (NugetPackageUtils.isV3Metadata(fileConfiguration.getFile().getName())) {
      log.trace("Skipping {} as we only care about NuGet packages.", fileConfiguration.getFile().getName());
      // A null result means nothing was imported.
      return null;
    }
    else if (fileConfiguration.isHardLinkingEnabled()) {
      return handleHardLinkImport(fileConfiguration);
    }

    return handleImport(fileConfiguration);
  }

  private Content handleHardLinkImport(final ImportFileConfiguration fileConfiguration) throws IOException {
    Preconditions.checkNotNull(fileConfiguration);

    Repository repository = fileConfiguration.getRepository();
    NugetGalleryFacet galleryFacet = repository.facet(NugetGalleryFacet.class);

    File file = fileConfiguration.getFile();
    Map<HashAlgorithm, HashCode> hashAlgorithmHashCodeMap =
        hashAlgorithmHelper.calculateChecksums(file, NugetPackageUtils.HASH_ALGORITHMS);

    // Uses the transaction of the unit of work already open on this thread, since this method
    // opens none.
    StorageTx tx = UnitOfWork.currentTx();

    // The blob is ingested before metadata is read, because the metadata comes from the stored
    // blob.
    AssetBlob assetBlob = hardLinkHelper.ingestHardLink(tx, file, hashAlgorithmHashCodeMap);

    Map<String, String> metadata;
    try {
      metadata = getMetadata(assetBlob.getBlob());
    }
    catch (NugetPackageException e) {
      // A metadata failure is raised here as IOException, while handleImport raises
      // IllegalStateException for the same case.
      throw new IOException("Unable to get valid component from supplied file", e);
    }

    // The coordinates come from the "ID" and "VERSION" entries of the metadata map.
    NugetPackageCoords nugetPackageCoords = new NugetPackageCoords(metadata.get("ID"), metadata.get("VERSION"));

    // For example, id "Foo" and version "1.2.0" give "Foo/1.2.0", which is checked under the
    // "nuget" format.
    String path = nugetPackageCoords.getId() + "/" + nugetPackageCoords.getVersion();
    ensurePermitted(repository.getName(), "nuget", path, toMap(nugetPackageCoords));

    Content content = galleryFacet.putHardlink(metadata, assetBlob);

    log.debug("Added NuGet component {}", nugetPackageCoords);

    return content;
  }

  /**
   * Copies the file into a temp blob hashed with the NuGet algorithms. The temp blob stays open
   * through the put and closes when the block exits.
   */
  private Content handleImport(final ImportFileConfiguration fileConfiguration) throws IOException {
    Repository repository = fileConfiguration.getRepository();
    NugetGalleryFacet galleryFacet = repository.facet(NugetGalleryFacet.class);
    StorageFacet storageFacet = repository.facet(StorageFacet.class);

    File file = fileConfiguration.getFile();

    try (TempBlob tempBlob = storageFacet.createTempBlob(Files.newInputStream(file.toPath()), NugetPackageUtils.HASH_ALGORITHMS)) {
      Map<String, String> metadata = getMetadata(tempBlob);

      NugetPackageCoords nugetPackageCoords = new NugetPackageCoords(metadata.get("ID"), metadata.get("VERSION"));

      String path = nugetPackageCoords.getId() + "/" + nugetPackageCoords.getVersion();
      ensurePermitted(repository.getName(), "nuget", path, toMap(nugetPackageCoords));

      Content content = galleryFacet.put(metadata, tempBlob);

      log.debug("Added NuGet component {}", nugetPackageCoords);

      return content;
    }
    catch (NugetPackageException e) {
      throw new IllegalStateException("Unable to get valid component from supplied file", e);
    }
  }

  /**
   * Only the first asset upload is used, so an upload with no assets fails at get(0) with
   * IndexOutOfBoundsException.
   */
  private UploadResponse doUpload(final Repository repository, final ComponentUpload component) throws IOException {
    NugetGalleryFacet galleryFacet = repository.facet(NugetGalleryFacet.class);
    StorageFacet storageFacet = repository.facet(StorageFacet.class);

    AssetUpload assetUpload = component.getAssetUploads().get(0);
    Payload payload = assetUpload.getPayload();

    try (TempBlob tempBlob = storageFacet.createTempBlob(payload, NugetPackageUtils.HASH_ALGORITHMS)) {
      Map<String, String> metadata = getMetadata(tempBlob);

      NugetPackageCoords nugetPackageCoords = new NugetPackageCoords(metadata.get("ID"), metadata.get("VERSION"));

      String path = nugetPackageCoords.getId() + "/" + nugetPackageCoords.getVersion();
      // Permission is checked before any unit of work begins, so a denied upload never opens a
      // transaction.
      ensurePermitted(repository.getName(), "nuget", path, toMap(nugetPackageCoords));

      Content content;
      // Gives put a transaction for this thread, and the finally ends it even when put throws.
      UnitOfWork.begin(storageFacet.txSupplier());
      try {
        content = galleryFacet.put(metadata, tempBlob);
      }
      finally {
        UnitOfWork.end();
      }

      log.debug("Added nuget component {}", nugetPackageCoords);
      // The response names the package by the coords' string form.
      return new UploadResponse(content, Collections.singletonList(nugetPackageCoords.toString()));
    }
    catch (NugetPackageException e) {
      throw new IOException("Unable to get valid component from supplied file", e);
    }
  }

  /**
   * Always true, so this handler takes part in export and import.
   */
  @Override
  public boolean supportsExportImport() {
    return true;
  }
}
