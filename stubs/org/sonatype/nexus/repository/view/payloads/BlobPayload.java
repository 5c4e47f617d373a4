// Stand-in for the host's API: a body read from a stored blob.
package org.sonatype.nexus.repository.view.payloads;

import java.io.InputStream;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.view.Payload;

public class BlobPayload
    implements Payload
{
  private final Blob blob;

  private final String contentType;

  public BlobPayload(final Blob blob, @Nullable final String contentType) {
    this.blob = blob;
    this.contentType = contentType;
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
}
