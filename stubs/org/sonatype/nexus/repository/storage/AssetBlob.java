// Stand-in for the host's API: a blob about to be, or already, attached to an asset.
package org.sonatype.nexus.repository.storage;

import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.hash.HashAlgorithm;

import com.google.common.hash.HashCode;

public class AssetBlob
{
  private final Blob blob;

  private final Map<HashAlgorithm, HashCode> hashes;

  private final String contentType;

  public AssetBlob(final Blob blob, final Map<HashAlgorithm, HashCode> hashes, @Nullable final String contentType) {
    this.blob = blob;
    this.hashes = hashes;
    this.contentType = contentType;
  }

  public Blob getBlob() {
    return blob;
  }

  public BlobRef getBlobRef() {
    return blob.getId();
  }

  public Map<HashAlgorithm, HashCode> getHashes() {
    return hashes;
  }

  public long getSize() {
    return blob.getSize();
  }

  @Nullable
  public String getContentType() {
    return contentType;
  }
}
