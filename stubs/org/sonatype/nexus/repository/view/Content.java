// Stand-in for the host's API: a payload with attributes (last modified, etag, hashes, cache info).
package org.sonatype.nexus.repository.view;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.repository.storage.Asset;
import org.joda.time.DateTime;

public class Content
    implements Payload
{
  public static final String CONTENT_LAST_MODIFIED = "last_modified";

  public static final String CONTENT_ETAG = "etag";

  public static final String CONTENT_HASH_CODES_MAP = "hash_codes";

  private final Payload payload;

  private final AttributesMap attributes;

  public Content(final Payload payload) {
    this(payload, new AttributesMap());
  }

  protected Content(final Payload payload, final AttributesMap attributes) {
    this.payload = payload;
    this.attributes = attributes;
  }

  @Override
  public InputStream openInputStream() throws IOException {
    return payload.openInputStream();
  }

  @Override
  public long getSize() {
    return payload.getSize();
  }

  @Nullable
  @Override
  public String getContentType() {
    return payload.getContentType();
  }

  @Override
  public void close() throws IOException {
    payload.close();
  }

  public AttributesMap getAttributes() {
    return attributes;
  }

  /**
   * Keeps the asset's last-modified time, or now when it has none, in the given (or new) attributes.
   */
  public static AttributesMap maintainLastModified(final Asset asset, @Nullable final AttributesMap contentAttributes) {
    AttributesMap attributes = contentAttributes == null ? new AttributesMap() : contentAttributes;
    if (!attributes.contains(CONTENT_LAST_MODIFIED)) {
      Date lastModified = asset.attributes().child("content").get(CONTENT_LAST_MODIFIED, Date.class);
      attributes.set(CONTENT_LAST_MODIFIED, lastModified == null ? DateTime.now() : new DateTime(lastModified));
    }
    return attributes;
  }

  /**
   * Stores the content attributes (last modified, etag) on the asset.
   */
  public static void applyToAsset(final Asset asset, final AttributesMap contentAttributes) {
    DateTime lastModified = contentAttributes.get(CONTENT_LAST_MODIFIED, DateTime.class);
    if (lastModified != null) {
      asset.attributes().child("content").set(CONTENT_LAST_MODIFIED, lastModified.toDate());
    }
    String etag = contentAttributes.get(CONTENT_ETAG, String.class);
    if (etag != null) {
      asset.attributes().child("content").set(CONTENT_ETAG, etag);
    }
  }

  /**
   * Reads the content attributes (last modified, etag, hashes) back from the asset.
   */
  public static void extractFromAsset(final Asset asset, final Iterable<?> hashAlgorithms, final AttributesMap contentAttributes) {
    Date lastModified = asset.attributes().child("content").get(CONTENT_LAST_MODIFIED, Date.class);
    if (lastModified != null) {
      contentAttributes.set(CONTENT_LAST_MODIFIED, new DateTime(lastModified));
    }
    String etag = asset.attributes().child("content").get(CONTENT_ETAG, String.class);
    if (etag != null) {
      contentAttributes.set(CONTENT_ETAG, etag);
    }
    // Unlike the host's Content, which also stores the asset's cache info here, this stub sets
    // only the last-modified time, the etag and the hash codes.
    contentAttributes.set(CONTENT_HASH_CODES_MAP, asset.getChecksums(hashAlgorithms));
  }
}
