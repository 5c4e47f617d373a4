/*
 * Base class for NuGet upload handlers that keeps the permission checker and variable resolver
 * passed in at construction and exposes them to subclasses and callers. It builds the "nuget"
 * upload definition on first request and caches it. Package metadata is read by opening a stream
 * on either a temporary upload blob or a stored asset blob and passing it to NugetPackageUtils.
 * Package coordinates can be turned into a plain id/version map.
 */
package com.telralix.nexus.repository.nuget.internal;

import com.telralix.nexus.repository.nuget.NugetPackageCoords;
import com.telralix.nexus.repository.nuget.NugetPackageException;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.rest.UploadDefinitionExtension;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.repository.upload.UploadDefinition;
import org.sonatype.nexus.repository.upload.UploadHandlerSupport;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public abstract class NugetUploadHandlerSupport
    extends UploadHandlerSupport
{
  protected final ContentPermissionChecker contentPermissionChecker;

  protected final VariableResolverAdapter variableResolverAdapter;

  /**
   * Null until the first getDefinition() call fills it, after which the same instance is returned.
   */
  protected UploadDefinition definition;

  protected NugetUploadHandlerSupport(final ContentPermissionChecker contentPermissionCheckerr,
                                      final VariableResolverAdapter variableResolverAdapter,
                                      final Set<UploadDefinitionExtension> uploadDefinitionExtensions)
  {
    super(uploadDefinitionExtensions);
    this.contentPermissionChecker = contentPermissionCheckerr;
    this.variableResolverAdapter = variableResolverAdapter;
  }

  @Override
  public UploadDefinition getDefinition() {
    // The definition is built only once; every later call returns the cached object instead of
    // asking the superclass again.
    if (definition == null) {
      definition = getDefinition("nuget", false);
    }
    return definition;
  }

  public VariableResolverAdapter getVariableResolverAdapter() {
    return variableResolverAdapter;
  }

  public ContentPermissionChecker contentPermissionChecker() {
    return contentPermissionChecker;
  }

  protected Map<String, String> getMetadata(final TempBlob tempBlob) throws IOException, NugetPackageException {
    // Try-with-resources closes the blob stream even when parsing fails, and IOException or
    // NugetPackageException is passed to the caller.
    try (InputStream in = tempBlob.get()) {
      return NugetPackageUtils.packageMetadata(in);
    }
  }

  /**
   * Same parsing as the TempBlob overload, but reads from a blob already held in the blob store.
   */
  protected Map<String, String> getMetadata(final Blob assetBlob) throws IOException, NugetPackageException {
    try (InputStream in = assetBlob.getInputStream()) {
      return NugetPackageUtils.packageMetadata(in);
    }
  }

  /**
   * Returns a new mutable map on each call with exactly the keys "id" and "version", for example
   * {id=Foo, version=1.0.0}.
   */
  protected Map<String, String> toMap(final NugetPackageCoords coords) {
    Map<String, String> map = new HashMap<>();
    map.put("id", coords.getId());
    map.put("version", coords.getVersion());
    return map;
  }
}
