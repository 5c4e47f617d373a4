// Stand-in for the host's API: the in-memory database behind every repository's storage.
package org.sonatype.nexus.repository.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;

@Named
@Singleton
public class StorageDatabase
{
  public final Map<String, Component> components = new ConcurrentHashMap<>();

  public final Map<String, Asset> assets = new ConcurrentHashMap<>();

  final Map<BlobRef, Blob> blobs = new ConcurrentHashMap<>();

  private final AtomicLong ids = new AtomicLong();

  String nextId() {
    return Long.toString(ids.incrementAndGet());
  }

  Blob storeBlob(final byte[] bytes, final Map<String, String> headers) {
    BlobRef ref = new BlobRef("blob-" + nextId());
    Blob blob = new Blob(ref, bytes, headers);
    blobs.put(ref, blob);
    return blob;
  }
}
