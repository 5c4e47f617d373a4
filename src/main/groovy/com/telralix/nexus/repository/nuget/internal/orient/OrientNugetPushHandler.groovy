/*
 * Stores a pushed package in the hosted repository. The payload is first spooled to a temp blob
 * and its nuspec metadata read. The caller's permission is then checked against the package's own
 * path, and only after that does the gallery facet receive the blob. The temp blob is closed when
 * the closure ends, whether put succeeds or throws.
 */
package com.telralix.nexus.repository.nuget.internal.orient

import com.telralix.nexus.repository.nuget.NugetPackageException
import com.telralix.nexus.repository.nuget.internal.AbstractNugetPushHandler
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils
import com.telralix.nexus.repository.nuget.v2.NugetGalleryFacet

import javax.inject.Named
import javax.inject.Singleton

import org.sonatype.nexus.repository.Repository
import org.sonatype.nexus.repository.security.SecurityFacet
import org.sonatype.nexus.repository.storage.StorageFacet
import org.sonatype.nexus.repository.storage.TempBlob
import org.sonatype.nexus.repository.view.Context
import org.sonatype.nexus.repository.view.Payload
import org.sonatype.nexus.repository.view.Request

import static com.google.common.base.Preconditions.checkNotNull

/**
 * The push handler of the Orient-style hosted repository: stores the package through its gallery facet.
 */
@Named
@Singleton
class OrientNugetPushHandler
    extends AbstractNugetPushHandler
{
  @Override
  protected void storePayload(final Context context, final Payload payload) throws IOException, NugetPackageException {
    Repository repository = context.repository
    // If metadata parsing or the permission check fails, the closure still closes the temp blob
    // and nothing reaches the gallery facet.
    repository.facet(StorageFacet).createTempBlob(payload, NugetPackageUtils.HASH_ALGORITHMS).withCloseable { TempBlob blob ->
      Map<String, String> metadata = blob.get().withCloseable { InputStream content ->
        NugetPackageUtils.packageMetadata(content)
      }
      // The check has to come after parsing because the id and version it needs come only from the
      // package itself.
      ensurePermissions(context, metadata.ID, metadata.VERSION)
      repository.facet(NugetGalleryFacet).put(metadata, blob)
    }
  }

  private void ensurePermissions(final Context context, final String id, final String version) {
    checkNotNull(id)
    checkNotNull(version)
    // This copies the original request with its path replaced by the package's, for example
    // /Pushed.Package/1.0.0, so the security facet judges the push as access to that path. The
    // checkNotNull calls above throw when the nuspec lacks an ID or VERSION.
    Request request = new Request.Builder().copy(context.request).path(String.format('/%s/%s', id, version)).build()
    context.repository.facet(SecurityFacet).ensurePermitted(request)
  }
}
