// Stand-in for the host's API: stored bytes, held in memory here.
package org.sonatype.nexus.blobstore.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * A class here; in Nexus, Blob is an interface whose getId returns BlobId.
 */
public class Blob
{
  private final BlobRef ref;

  private final byte[] bytes;

  private final Map<String, String> headers;

  public Blob(final BlobRef ref, final byte[] bytes, final Map<String, String> headers) {
    this.ref = ref;
    this.bytes = bytes;
    this.headers = headers;
  }

  public BlobRef getId() {
    return ref;
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(bytes);
  }

  public long getSize() {
    return bytes.length;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public byte[] getBytes() {
    return bytes;
  }
}
