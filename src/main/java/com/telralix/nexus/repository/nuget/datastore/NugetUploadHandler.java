/*
 * Accepts NuGet package uploads and file imports for a hosted repository and stores each package
 * through the V3 hosted facet. Uploads and plain imports follow the same path: ingest the bytes
 * into a temporary blob, read the package metadata from it, check permission on the package's
 * /id/version path, then put the blob together with that metadata. Imports of V3 metadata files
 * are skipped and return null. Imports with hard linking enabled compute checksums from the file
 * and link it into the blob store instead of copying it. The File-and-path overload only wraps its
 * arguments in an ImportFileConfiguration.
 */
package com.telralix.nexus.repository.nuget.datastore;

import com.google.common.hash.HashCode;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.NugetPackageException;
import com.telralix.nexus.repository.nuget.datastore.internal.v3.ContentNugetV3HostedFacet;
import com.telralix.nexus.repository.nuget.internal.NugetUploadHandlerSupport;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.hash.HashAlgorithmHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.utils.HardLinkHelper;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.rest.UploadDefinitionExtension;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.repository.upload.ComponentUpload;
import org.sonatype.nexus.repository.upload.UploadResponse;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Collections.singletonList;
import static org.sonatype.nexus.common.hash.HashAlgorithm.SHA1;

@Component
@Qualifier("nuget")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class NugetUploadHandler extends NugetUploadHandlerSupport {

  /**
   * Used only by hard-link imports, to link the source file into the blob store by its SHA1
   * instead of copying its bytes.
   */
  private final HardLinkHelper hardLinkHelper;

  /**
   * Computes the file's checksums up front for hard-link imports, since no streaming ingest
   * happens on that path to produce them.
   */
  private  final HashAlgorithmHelper hashAlgorithmHelper;

  @Autowired
  public NugetUploadHandler(
      final ContentPermissionChecker contentPermissionCheckerr,
      @Qualifier("simple") final VariableResolverAdapter variableResolverAdapter,
      final Set<UploadDefinitionExtension> uploadDefinitionExtensions,
      final HardLinkHelper hardLinkHelper,
      final HashAlgorithmHelper hashAlgorithmHelper)
  {
    super(contentPermissionCheckerr, variableResolverAdapter, uploadDefinitionExtensions);
    this.hardLinkHelper = checkNotNull(hardLinkHelper);
    this.hashAlgorithmHelper = checkNotNull(hashAlgorithmHelper);
  }

  @Override
  public UploadResponse handle(final Repository repository, final ComponentUpload componentUpload) throws IOException {
    checkNotNull(repository);
    checkNotNull(componentUpload);

    // Only the first asset upload is read. If the asset list is empty, get(0) throws
    // IndexOutOfBoundsException.
    Payload payload = componentUpload.getAssetUploads().get(0).getPayload();
    ContentFacet contentFacet = repository.facet(ContentFacet.class);

    // Ingesting with HASH_ALGORITHMS computes every listed hash while streaming.
    // Try-with-resources closes the temporary blob after the put, whether or not the put succeeds.
    try (TempBlob tempBlob = contentFacet.blobs().ingest(payload, NugetPackageUtils.HASH_ALGORITHMS)) {
      // pull version and package from the nupsec
      Map<String, String> metadata = getMetadata(tempBlob);
      // This runs before the put, so the permission check on the package path happens before
      // anything is stored.
      NugetPackageCoords nugetPackageCoords = getNugetPackageCoords(repository, metadata);

      //placing the asset nupkg in storage
      final Content content = repository.facet(ContentNugetV3HostedFacet.class).put(metadata, tempBlob);
      log.debug("Added nuget component {}", nugetPackageCoords);
      return new UploadResponse(content, singletonList(nugetPackageCoords.toString()));
    }
    catch (NugetPackageException e) {
      // Metadata parsing failures are rethrown as IOException, the only checked exception this
      // method declares.
      throw new IOException("Unable to get valid component from supplied file", e);
    }
  }

  @Override
  public Content handle(final Repository repository, final File content, final String path) throws IOException {
    checkNotNull(repository);
    checkNotNull(content);
    checkNotNull(path);

    return handle(new ImportFileConfiguration(repository, content, path));
  }

  @Override
  public Content handle(final ImportFileConfiguration configuration) throws IOException {
    checkNotNull(configuration);

    // The decision rests on the file name alone, so V3 metadata files in an import directory are
    // never read.
    if (NugetPackageUtils.isV3Metadata(configuration.getFile().getName())) {
      log.trace("Skipping {} as we only care about NuGet packages.", configuration.getFile().getName());
      // Null tells the caller that nothing was imported for this file.
      return null;
    }

    if (configuration.isHardLinkingEnabled()) {
      return handleHardlinkImport(configuration);
    }

    return handleImport(configuration);
  }

  private Content handleHardlinkImport(final ImportFileConfiguration configuration) throws IOException {
    Repository repository = configuration.getRepository();
    File file = configuration.getFile();

    ContentNugetV3HostedFacet hostedFacet = repository.facet(ContentNugetV3HostedFacet.class);

    Map<HashAlgorithm, HashCode> checksums = hashAlgorithmHelper.calculateChecksums(file, NugetPackageUtils.HASH_ALGORITHMS);

    // Only the SHA1 entry is given to the hard-link helper. It is null if HASH_ALGORITHMS does not
    // include SHA1.
    HashCode hashCode = checksums.get(SHA1);

    Blob res = hardLinkHelper.ingestHardLink(repository, file, hashCode);

    try {
      Map<String, String> metadata = getMetadata(res);
      // The full checksum map is passed along because the hard-linked blob was not hashed during
      // ingest.
      return hostedFacet.hardLinkPut(metadata, res, checksums);
    } catch (NugetPackageException e) {
      throw new IOException("Unable to get valid component from supplied file", e);
    }
  }

  private Content handleImport(final ImportFileConfiguration configuration) throws IOException {
    Repository repository = configuration.getRepository();
    File file = configuration.getFile();

    NugetContentFacet contentFacet = repository.facet(NugetContentFacet.class);

    // The content type is passed as null. The same hash algorithms are computed here as in the
    // upload path, so both paths store equivalent blobs.
    try (TempBlob tempBlob = contentFacet.blobs().ingest(Files.newInputStream(file.toPath()), null, NugetPackageUtils.HASH_ALGORITHMS)) {
      // pull version and package from the nupsec
      Map<String, String> metadata = getMetadata(tempBlob);
      NugetPackageCoords nugetPackageCoords = getNugetPackageCoords(repository, metadata);

      //placing the asset nupkg in storage
      Content content = repository.facet(ContentNugetV3HostedFacet.class).put(metadata, tempBlob);
      log.debug("Added nuget component {}", nugetPackageCoords);
      return content;
    }
    catch (NugetPackageException e) {
      throw new IOException("Unable to get valid component from supplied file", e);
    }
  }

  @Override
  public boolean supportsExportImport() {
    // Returning true lets import tasks route files to the ImportFileConfiguration handler above.
    return true;
  }

  private NugetPackageCoords getNugetPackageCoords(final Repository repository, final Map<String, String> metadata) {
    // Metadata keys are upper case. For example, ID "Foo" with VERSION "1.2.0" gives the path
    // "/Foo/1.2.0".
    NugetPackageCoords nugetPackageCoords = new NugetPackageCoords(metadata.get("ID"), metadata.get("VERSION"));
    String path = "/" + nugetPackageCoords.getId()+ "/" + nugetPackageCoords.getVersion();
    // The check uses the repository name, the "nuget" format, that path and the coordinates
    // converted by toMap.
    ensurePermitted(repository.getName(), "nuget", path, toMap(nugetPackageCoords));
    return nugetPackageCoords;
  }

}
