/*
 * Stores a pushed NuGet package in a hosted repository. The upload is copied into a temporary blob
 * and the package metadata is read from that blob. The caller's permission is then checked against
 * the package's id and version path, and only after that is the blob handed to the hosted facet.
 */
package com.telralix.nexus.repository.nuget.datastore.internal;

import com.google.common.base.Preconditions;
import com.telralix.nexus.repository.nuget.NugetPackageException;
import com.telralix.nexus.repository.nuget.datastore.internal.v3.ContentNugetV3HostedFacet;
import com.telralix.nexus.repository.nuget.internal.AbstractNugetPushHandler;
import com.telralix.nexus.repository.nuget.odata.NugetPackageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import lombok.SneakyThrows;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.security.SecurityFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Push handler storing packages through the content hosted facet.
 */
@Component
@Scope("prototype")
public class NugetPushHandler
    extends AbstractNugetPushHandler
{
  @SneakyThrows
  @Override
  protected void storePayload(final Context context, final Payload payload)
      throws IOException, NugetPackageException
  {
    Repository repository = context.getRepository();
    ContentNugetV3HostedFacet hostedFacet = repository.facet(ContentNugetV3HostedFacet.class);
    ContentFacet contentFacet = repository.facet(ContentFacet.class);

    // The blob is ingested as "application/zip" with the package hash algorithms. It stays open
    // until put returns, because this try block closes it only afterwards.
    try (InputStream inputStream = payload.openInputStream();
        TempBlob blob = contentFacet.blobs()
            .ingest(inputStream, "application/zip", NugetPackageUtils.HASH_ALGORITHMS)) {

      Map<String, String> payloadMetadata;
      // Metadata is read from a new stream on the blob, not from the payload, because the
      // payload's stream was already passed to ingest.
      try (InputStream content = blob.get()) {
        payloadMetadata = NugetPackageUtils.packageMetadata(content);
      }

      // The permission check runs before put, so a denied push stores nothing beyond the temporary
      // blob.
      ensurePermissions(context, payloadMetadata.get("ID"), payloadMetadata.get("VERSION"));

      hostedFacet.put(payloadMetadata, blob);
    }
  }

  /**
   * Checks the caller as if they were requesting "/{id}/{version}". With ID "Foo" and VERSION
   * "1.0.0", the copied request gets the path "/Foo/1.0.0" and keeps the original request's other
   * fields. A missing ID or VERSION fails with a NullPointerException before any check.
   */
  private void ensurePermissions(final Context context, final String id, final String version) {
    Preconditions.checkNotNull(id);
    Preconditions.checkNotNull(version);

    final String path = String.format("/%s/%s", id, version);

    final Request request = new Request.Builder().copy(context.getRequest()).path(path).build();
    context.getRepository().facet(SecurityFacet.class).ensurePermitted(request);
  }
}
