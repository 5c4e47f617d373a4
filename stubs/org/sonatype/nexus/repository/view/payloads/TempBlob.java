// Stand-in for the host's API: an ingested body kept as a blob, with its hashes.
package org.sonatype.nexus.repository.view.payloads;

import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.view.Payload;

import com.google.common.hash.HashCode;

public class TempBlob
    implements Payload
{
  private final Blob blob;

  private final Map<HashAlgorithm, HashCode> hashes;

  private final String contentType;

  public TempBlob(final Blob blob, final Map<HashAlgorithm, HashCode> hashes, @Nullable final String contentType) {
    this.blob = blob;
    this.hashes = hashes;
    this.contentType = contentType;
  }

  public Blob getBlob() {
    return blob;
  }

  public InputStream get() {
    return blob.getInputStream();
  }

  public Map<HashAlgorithm, HashCode> getHashes() {
    return hashes;
  }

  @Override
  public InputStream openInputStream() {
    return blob.getInputStream();
  }

  @Override
  public long getSize() {
    return blob.getSize();
  }

  @Nullable
  @Override
  public String getContentType() {
    return contentType;
  }

  /**
   * Nothing to release: the bytes are in memory.
   */
  @Override
  public void close() {
  }
}
