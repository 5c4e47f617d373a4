// Stand-in for the host's API: takes a body into the blob store, hashed.
package org.sonatype.nexus.repository.content.fluent;

import java.io.InputStream;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public interface FluentBlobs
{
  TempBlob ingest(Payload payload, Iterable<HashAlgorithm> hashAlgorithms);

  TempBlob ingest(InputStream in, @Nullable String contentType, Iterable<HashAlgorithm> hashAlgorithms);
}
