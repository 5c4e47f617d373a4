// Stand-in for the host's API: a stored asset, optionally of a component, with its blob.
package org.sonatype.nexus.repository.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.joda.time.DateTime;

public class Asset
    extends MetadataNode<Asset>
{
  private String componentId;

  private BlobRef blobRef;

  private String contentType;

  private Long size;

  private DateTime lastDownloaded;

  @Nullable
  public String componentId() {
    return componentId;
  }

  public Asset componentId(final String componentId) {
    this.componentId = componentId;
    return this;
  }

  @Nullable
  public BlobRef blobRef() {
    return blobRef;
  }

  public Asset blobRef(final BlobRef blobRef) {
    this.blobRef = blobRef;
    return this;
  }

  public BlobRef requireBlobRef() {
    if (blobRef == null) {
      throw new IllegalStateException("Missing blob reference: " + name());
    }
    return blobRef;
  }

  @Nullable
  public String contentType() {
    return contentType;
  }

  public Asset contentType(final String contentType) {
    this.contentType = contentType;
    return this;
  }

  @Nullable
  public Long size() {
    return size;
  }

  public Asset size(final Long size) {
    this.size = size;
    return this;
  }

  @Nullable
  public DateTime lastDownloaded() {
    return lastDownloaded;
  }

  /**
   * Always stamps the current time and returns true, whereas the host's asset updates the time,
   * and returns true, only when the last download is older than its interval.
   */
  public boolean markAsDownloaded() {
    lastDownloaded = DateTime.now();
    return true;
  }

  /**
   * The checksums stored for the given algorithms, by algorithm name.
   */
  public Map<String, String> getChecksums(final Iterable<?> hashAlgorithms) {
    Map<String, String> checksums = new LinkedHashMap<>();
    for (Object algorithm : hashAlgorithms) {
      String name = algorithm instanceof HashAlgorithm ? ((HashAlgorithm) algorithm).name() : algorithm.toString();
      String value = attributes().child("checksum").get(name, String.class);
      if (value != null) {
        checksums.put(name, value);
      }
    }
    return checksums;
  }
}
