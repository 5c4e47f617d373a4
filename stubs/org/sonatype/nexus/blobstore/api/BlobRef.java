// Stand-in for the host's API: a reference to a stored blob.
package org.sonatype.nexus.blobstore.api;

public class BlobRef
{
  private final String blobId;

  public BlobRef(final String blobId) {
    this.blobId = blobId;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof BlobRef && blobId.equals(((BlobRef) o).blobId);
  }

  @Override
  public int hashCode() {
    return blobId.hashCode();
  }

  @Override
  public String toString() {
    return blobId;
  }
}
