// Stand-in for the host's API: the storage form of an ingested body.
package org.sonatype.nexus.repository.storage;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;

import com.google.common.hash.HashCode;

public class TempBlob
    extends org.sonatype.nexus.repository.view.payloads.TempBlob
{
  public TempBlob(final Blob blob, final Map<HashAlgorithm, HashCode> hashes, @Nullable final String contentType) {
    super(blob, hashes, contentType);
  }
}
